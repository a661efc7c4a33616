/*
 * Plays the game through a simulated phone, walking the player right to each gate and checking the
 * stage kind, stage number and screen reached. Each test starts its own phone, which stop shuts
 * after the test, and reach and nextStage chain each walk with the wait for the following stage.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Job 8, the tyrant of job 6 and the end of the demo (job 21). */
public class ProgressTest {

    Phone phone;
    GameView game;

    @After
    public void stop() {
        phone.stop();
    }

    /** Puts the player a little before a place and walks right until the condition holds. */
    void reach(int x, BooleanSupplier until) {
        // The shift multiplies by 256, so 1420 is stored as 363520; every position written below
        // is scaled the same way.
        game.playerX = x << 8;
        game.keyPressed(Phone.RIGHT);
        phone.waitFor(until, 15000);
        game.keyReleased(Phone.RIGHT);
        Phone.sleep(100);
    }

    void nextStage(int stage) {
        phone.waitForScreen(12, 15000);
        assertEquals(stage, game.stage);
        // Waiting for player mode 0 makes the next reach start walking only once the player is
        // back in that mode.
        phone.waitFor(() -> game.playerMode == 0, 3000);
    }

    @Test
    public void playsThroughTheFourStagesAndTheTyrant() throws Exception {
        phone = Phone.startAnew();
        game = phone.game;
        phone.toMainMenu();
        phone.newGame();
        reach(1420, () -> game.state.SCREEN == 36);
        assertEquals(2, game.stageKind);
        phone.press(Phone.LSK);
        nextStage(2);
        assertEquals(169, game.state.messageId);
        reach(1240, () -> game.state.SCREEN == 36);
        assertEquals(3, game.stageKind);
        phone.press(Phone.LSK);
        phone.waitForScreen(12, 2000);
        reach(1560, () -> game.state.SCREEN == 11);
        phone.waitForScreen(36, 15000);
        assertEquals(4, game.stageKind);
        phone.press(Phone.LSK);
        nextStage(3);
        reach(1660, () -> game.state.SCREEN == 36);
        assertEquals(5, game.stageKind);
        phone.press(Phone.LSK);
        nextStage(4);
        reach(1250, () -> game.state.SCREEN == 36);
        assertTrue(game.stageLocked);
        assertEquals(1150, game.cameraMinX);
        assertEquals(6, game.stageKind);
        phone.press(Phone.LSK);
        phone.waitForScreen(12, 2000);
        short[] tyrant = game.world.entities[2];
        assertEquals(3, tyrant[0]);
        // the tyrant throws shells and, when its dice say so, vanishes to appear elsewhere; the player is kept alive
        int x = tyrant[4];
        // Each poll resets health to 100, and since 100 > 0 the wait ends only when the tyrant's x
        // has moved away from where it started.
        phone.waitFor(() -> (game.health = 100) > 0 && tyrant[4] != x, 60000);
        phone.waitFor(() -> (game.health = 100) > 0
                && java.util.Arrays.stream(game.world.effects).anyMatch(effect -> effect[0] == 3), 20000);
        game.health = 100;
        // Index 7 is the entity's health, as the damage rules elsewhere show, so one point left
        // lets a single strike end it; the loop then waits for state 10 or 11, dying or dead.
        tyrant[7] = 1;
        long end = System.currentTimeMillis() + 60000;
        while (tyrant[6] != 10 && tyrant[6] != 11) {
            assertTrue("the tyrant stands", System.currentTimeMillis() < end);
            // Each pass places the player 60 to the left of the tyrant at its height before
            // firing, since the tyrant may have moved since the last pass.
            game.playerX = (tyrant[4] - 60) << 8;
            game.playerY = tyrant[5] << 8;
            game.facing = 1;
            phone.hold(Phone.FIRE, 100);
            Phone.sleep(400);
            game.health = 100;
        }
        phone.waitForScreen(36, 5000);
        assertEquals(7, game.stageKind);
        // After the last stage no saved game is kept.
        assertFalse(game.state.hasSavedGame);
        phone.press(Phone.LSK);
        assertEquals(4, game.state.SCREEN);
    }

    /** Job 21: in the demo, the gate at the end of stage 1 leads to the demo screen. */
    @Test
    public void theDemoEndsAfterStageOne() throws Exception {
        phone = Phone.startAnew("Demo: demo");
        game = phone.game;
        phone.toMainMenu();
        phone.newGame();
        reach(1420, () -> game.state.SCREEN == 36);
        phone.press(Phone.LSK);
        assertEquals(23, game.state.SCREEN);
        assertEquals(1, game.stage);
        // Stream 0 cannot be opened in the demo.
        assertNull(game.openStream(0));
    }
}
