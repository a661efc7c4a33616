/*
 * Checks the engine rules the game's jobs rest on, against one GameView started once without saved
 * records. Keys are turned into bit indices and held until a frame is flushed; records and game
 * state are written, overwritten in memory and read back; animations are played through
 * AnimationPlayer over painters loaded by ImageLoader; frame boxes are collected and tested with
 * Rect.intersects. Tests that write records or hold keys undo that at their end, because the same
 * game is shared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the jobs rest on: keys, records, animations and boxes. */
public class EngineTest {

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
    public void keysMapToTheIndicesTheGameTests() {
        assertEquals(1, game.keyIndex(Phone.UP));
        assertEquals(6, game.keyIndex(Phone.DOWN));
        assertEquals(2, game.keyIndex(Phone.LEFT));
        assertEquals(5, game.keyIndex(Phone.RIGHT));
        assertEquals(8, game.keyIndex(Phone.FIRE));
        assertEquals(16, game.keyIndex(Canvas.KEY_NUM0));
        // Digit keys take consecutive indices from 16, so KEY_NUM2 is 18, the index the tap test
        // checks.
        assertEquals(21, game.keyIndex(Canvas.KEY_NUM5));
        assertEquals(10, game.keyIndex(Canvas.KEY_STAR));
        assertEquals(27, game.keyIndex(Phone.LSK));
        assertEquals(29, game.keyIndex(Phone.RSK));
        assertEquals(3, game.keyIndex(-8));
    }

    @Test
    public void aTapLastsOneFrameAHeldKeyStaysDownANewScreenWantsANewPress() {
        game.keyPressed(Canvas.KEY_NUM2);
        game.keyReleased(Canvas.KEY_NUM2);
        assertTrue(game.isKeyDown((byte) 18));
        // getKeyCode has one bit per index: 1 << 18 is 262144.
        assertEquals(1 << 18, game.getKeyCode());
        game.flushFrame();
        // A press and a release within one frame still count as down until flushFrame, so a quick
        // tap is never lost.
        assertFalse(game.isKeyDown((byte) 18));
        assertEquals(0, game.pollKeys());
        game.keyPressed(Phone.LEFT);
        game.flushFrame();
        assertTrue(game.isKeyDown((byte) 2));
        // A new screen drops keys that are still held, so the next screen needs a fresh press.
        game.resetScreen();
        assertFalse(game.isKeyDown((byte) 2));
        // Release LEFT so that no key is left down for the other tests.
        game.keyReleased(Phone.LEFT);
    }

    @Test
    public void recordsComeBackAsTheyWereWritten() {
        game.itemCount = 1;
        game.itemData = new short[][] {{1234, 240, 1, 1, -1, 1, 2, 0, 0, 25}};
        game.entityCount = 1;
        game.world.entities = new short[][] {new short[25]};
        game.world.entities[0][11] = 960;
        game.world.entities[0][12] = 1056;
        game.world.entities[0][16] = 1;
        game.playerX = 850 << 8;
        game.stage = 3;
        // With 0 the record is written; the fields are then zeroed and the record is read back
        // with 1, so each restored value proves the round trip.
        game.state.syncRecord((byte) 0, 0, 2);
        game.itemData[0][0] = 0;
        game.world.entities[0][11] = 0;
        game.playerX = 0;
        game.stage = 1;
        game.state.syncRecord((byte) 1, 0, 0);
        assertEquals(1234, game.itemData[0][0]);
        assertEquals(-1, game.itemData[0][4]);
        assertEquals(960, game.world.entities[0][11]);
        assertEquals(1056, game.world.entities[0][12]);
        assertEquals(1, game.world.entities[0][16]);
        assertEquals(850, game.playerX >> 8);
        assertEquals(3, game.stage);
        assertTrue(game.state.hasSavedGame);
        // Remove the record so that later tests start without a saved game.
        game.clearSaves(0);
        assertNull(game.openStream(0));
    }

    @Test
    public void unitsAndCoinsAreSavedApart() {
        game.coins = 321;
        game.state.companionStates[1][0] = 2;
        game.state.deployedCompanion = 1;
        // Coins and companion states go through syncGameState, not the stage record, and are read
        // back the same way.
        game.state.syncGameState((byte) 0, 1, 2);
        game.coins = 0;
        game.state.companionStates[1][0] = 0;
        game.state.syncGameState((byte) 1, 1, 2);
        assertEquals(321, game.coins);
        assertEquals(2, game.state.companionStates[1][0]);
        assertEquals(1, game.state.deployedCompanion);
    }

    @Test
    public void aOneShotAnimationStopsAtItsEndALoopRunsOn() {
        Painter player = ImageLoader.createPainter(8192);
        player.setSprites(ImageLoader.loadSprites(8193));
        AnimationPlayer jump = new AnimationPlayer();
        jump.setPainter(player);
        jump.setFrame(72);
        assertTrue(jump.advance(300));
        assertEquals(5, jump.getStep());
        // Part 0 ends 32 px above the frame's origin at this step.
        assertEquals(32, -(jump.currentFrame().partY(0) + jump.currentFrame().partHeight(0)));
        assertFalse(jump.advance(700));
        // The one-shot's elapsed time stops at 900 although 1000 ms have passed; 40 ms more leave
        // it there on its last step, 14.
        assertEquals(900, jump.getElapsedOffset());
        assertFalse(jump.advance(40));
        assertEquals(900, jump.getElapsedOffset());
        assertEquals(14, jump.getStep());
        jump.setStep(4);
        // Setting a step sets the elapsed time to the sum of the steps before it: 240 ms for step
        // 4.
        assertEquals(240, jump.getElapsedOffset());
        jump.setFrame(12);
        assertTrue(jump.advance(1000));
        // A looping animation reports true and keeps counting past 1000 ms.
        assertEquals(1000, jump.getElapsedOffset());
        assertEquals(12, jump.getFrameIndex());
    }

    @Test
    public void enemiesMoveByTheStepsTheyComplete() {
        AnimationPlayer chase = new AnimationPlayer();
        chase.setPainter(ImageLoader.createPainter(6144));
        chase.setFrame(15);
        chase.advance(50);
        // After 50 ms no step is complete, so there is no move yet; by 310 ms the completed steps
        // add up to 24 px.
        assertEquals(0, chase.getDeltaX());
        chase.advance(260);
        assertEquals(24, chase.getDeltaX());
        chase.setFrame(6);
        chase.setStep(99);
        // A step past the end is clamped to the last step, 11 for animation 6.
        assertEquals(11, chase.getStep());
        // the tyrant moves only by vanishing: an enemy that wakes it (avoidOthers) cannot walk it out of its hall
        AnimationPlayer tyrant = new AnimationPlayer();
        tyrant.setPainter(ImageLoader.createPainter(11264));
        for (int animation : new int[] {2, 3, 4, 5, 14, 15, 26, 27}) {
            tyrant.setFrame(animation);
            tyrant.advance(1000);
            assertEquals(0, tyrant.getDeltaX());
        }
    }

    @Test
    public void framesHaveTheirBoxesByKind() {
        AnimationPlayer banth = new AnimationPlayer();
        banth.setPainter(ImageLoader.createPainter(9216));
        banth.setFrame(11);
        banth.setStep(5);
        Rect[] box = {new Rect()};
        banth.collectBounds(box, 1);
        assertEquals(60, box[0].x);
        assertEquals(44, box[0].width);
        banth.setStep(0);
        banth.collectBounds(box, 1);
        // Step 0 has an empty box, and a box without area never intersects.
        assertEquals(0, box[0].width);
        Rect player = new Rect();
        player.y = -60;
        player.width = 41;
        player.height = 60;
        assertFalse(box[0].intersects(player));
        banth.collectBounds(box, 14);
        // Kind 14 yields a box that overlaps the player's 41x60 body standing at the origin.
        assertTrue(box[0].intersects(player));
        player.x = 56;
        // With the player at x 56 they no longer overlap, so this box's right edge is at most 56.
        assertFalse(box[0].intersects(player));
    }

    @Test
    public void fixedPointHasEightFractionBits() {
        // The cast truncates toward zero: 3.142 * 256 = 804.352 gives 804, while -1.5 * 256 is
        // exactly -384.
        assertEquals(804, Numbers.parseFixed("3.142"));
        assertEquals(-384, Numbers.parseFixed("-1.5"));
    }
}
