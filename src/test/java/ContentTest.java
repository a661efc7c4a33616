/*
 * Checks, for each language and each stage, that the content the game asks for is there. One
 * GameView, started once with no saved records, is shared by both tests, so each test puts back
 * what it changes: the language test ends on English and the map test resets the entity and item
 * tables before each load. The language test walks every id in SHOWN through getText and the
 * language's font; the map test loads each of the four stage maps and checks the objects and start
 * position they place.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The content the screens and stages ask for, in every language and every stage. */
public class ContentTest {

    /** The texts the screens show (getText, getLocalizedText, getMenuLabel and the ids they add up). */
    static final int[] SHOWN = {6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 40, 42, 46, 47, 48, 49, 50, 53, 66, 67, 75, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
        90, 92, 93, 94, 95, 96, 98, 99, 100, 101, 103, 104, 106, 107, 108, 109, 110, 111, 114, 115, 116, 117, 118, 119,
        121, 122, 123, 124, 125, 127, 128, 129, 130, 131, 133, 134, 135, 136, 137, 139, 140, 142, 146, 147, 148, 152,
        153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 174, 175};

    /**
     * Shared by every test in the class and set up once by start.
     */
    static Phone phone;
    static GameView game;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startAnew();
        game = phone.game;
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void everyLanguageHasEveryTextInItsFont() {
        for (int i = 0; i < game.languageCount; i++) {
            // The language and its font are switched together, because fontSprites holds only the
            // font last loaded.
            game.setLanguage(game.languages[i]);
            game.loadFontSprites(game.languages[i]);
            for (int id : SHOWN) {
                String text = game.getText(id);
                assertTrue(game.languages[i] + " " + id, text.length() > 0);
                // only Controls (screen 8) puts the version in place of '#'; About (9) shows 46 as it is
                assertTrue(game.languages[i] + " " + id + " keeps '#'", id != 46 || text.indexOf('#') < 0);
                for (char c : (text + text.toUpperCase()).toCharArray()) {
                    Sprite[] font = game.state.fontSprites[0];
                    // Glyphs are indexed from the space character, so 'A' (65) looks at font[33];
                    // a character past the table's end fails instead of throwing.
                    assertTrue(game.languages[i] + " " + id + " " + c, c - 32 < font.length && font[c - 32] != null);
                }
            }
        }
        // Put English back so that the other tests see English texts.
        game.setLanguage("en");
        game.loadFontSprites("en");
    }

    @Test
    public void eachStageMapLoadsWithItsObjects() {
        int[] ends = {1500, 1600, 1700, 1150};
        for (int stage = 1; stage <= 4; stage++) {
            game.stage = (byte) stage;
            // Fresh tables before each load, so that objects left from the stage before are not
            // counted.
            game.sprites = new AnimationPlayer[14][];
            game.loadStageAssets();
            game.world.entities = new short[50][];
            game.clearItems();
            game.entityCount = 0;
            game.entityIndex = 0;
            game.mapReady = 1;
            game.loadMap(game.mapIds[stage - 1]);
            assertEquals(3, game.entityCount);
            assertEquals(game.entityCount, game.entityIndex);
            assertEquals(3, game.itemCount);
            // Positions are fixed-point with 8 fraction bits, so shifting by 8 gives pixels.
            assertEquals(32, game.playerX >> 8);
            assertEquals(240, game.playerY >> 8);
            assertEquals(stage == 4, game.world.entities[2][0] == 3);
            // Stage 1 ends at a door, stage 4 at the boss room, the others at a plain stage end.
            assertEquals(ends[stage - 1], stage == 1 ? game.enterDoorX : stage == 4 ? game.bossRoomX : game.stageEndX);
        }
    }
}
