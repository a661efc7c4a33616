import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 4-7, 9-12 and 17: playing stage 1, dying, continuing, pausing and deploying. */
public class PlayTest {

    Phone phone;
    GameView game;

    @After
    public void stop() {
        phone.stop();
    }

    void play() throws Exception {
        phone = Phone.startAnew();
        game = phone.game;
        phone.toMainMenu();
        phone.newGame();
        // Input is sent only once the player stands idle in mode 0.
        phone.waitFor(() -> game.playerMode == 0, 3000);
    }

    /** Walks until the condition holds. */
    void walk(int key, java.util.function.BooleanSupplier until) {
        // If the condition times out, the AssertionError leaves the key pressed.
        game.keyPressed(key);
        phone.waitFor(until, 15000);
        game.keyReleased(key);
    }

    /** Job 4: a new game shows the stage-1 story, then the hints, then play. */
    @Test
    public void newGameShowsTheStoryThenPlay() throws Exception {
        phone = Phone.startAnew();
        game = phone.game;
        phone.toMainMenu();
        phone.press(Phone.LSK);
        assertEquals(11, game.state.SCREEN);
        phone.waitForScreen(36, 12000);
        assertNotNull(game.stageImage);
        assertEquals(24, game.textStart);
        assertEquals(1, game.stage);
        phone.press(Phone.LSK);
        assertEquals(29, game.state.SCREEN);
        assertEquals(31, game.state.hintTextId);
        phone.press(Phone.LSK);
        phone.press(Phone.LSK);
        phone.press(Phone.LSK);
        assertEquals(12, game.state.SCREEN);
        assertEquals(0, game.audio.track);
    }

    /** Job 5: walk, jump, duck and strike; the camera follows; a pit is deadly. */
    @Test
    public void playerMovesAndFallsIntoThePit() throws Exception {
        play();
        int x = game.playerX;
        // Positions are fixed point with 8 fraction bits: 150 << 8 is 38400, that is 150 pixels.
        walk(Phone.RIGHT, () -> game.playerX > x + (150 << 8));
        assertTrue(game.cameraX > 0);
        phone.hold(Phone.UP, 150);
        phone.waitFor(() -> game.playerMode == 3, 500);
        phone.waitFor(() -> game.jumpHeight > 30, 1000);
        phone.waitFor(() -> game.playerMode == 0, 2000);
        // After the jump the player is back on the ground at y 240.
        assertEquals(240, game.playerY >> 8);
        game.keyPressed(Phone.DOWN);
        phone.waitFor(() -> game.playerMode == 2, 500);
        game.keyReleased(Phone.DOWN);
        phone.waitFor(() -> game.playerMode == 0, 1000);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> game.playerMode == 4, 500);
        phone.waitFor(() -> game.playerMode == 0, 2000);
        // This puts the player just before the pit, so the walk ends in it.
        game.playerX = 560 << 8;
        walk(Phone.RIGHT, () -> game.playerMode == 8);
        phone.waitFor(() -> game.playerMode == 7, 3000);
        assertEquals(0, game.health);
        phone.waitForScreen(26, 3000);
    }

    /** Job 6: an enemy notices the player, strikes, is struck, dies and drops an item. */
    @Test
    public void enemyFightsAndDies() throws Exception {
        play();
        short[] banth = game.world.entities[0];
        // The wait ends once the banth is in state 4, after it has noticed the player.
        walk(Phone.RIGHT, () -> banth[6] == 4);
        phone.waitFor(() -> game.health < 100, 8000);
        long end = System.currentTimeMillis() + 60000;
        while (banth[6] != 11) {
            assertTrue("the banth stands", System.currentTimeMillis() < end);
            phone.press(Phone.FIRE);
            Phone.sleep(500);
            // The player is healed below 40 so the fight lasts until the banth dies, not the
            // player.
            if (game.health < 40) {
                game.health = 100;
            }
        }
        // Index 7 holds the enemy's health, as RulesTest shows.
        assertEquals(0, banth[7]);
        phone.waitFor(() -> game.itemPlayers[0][0].getFrameIndex() == 4, 2000);
    }

    /** Job 7: herbs heal up to the maximum, radium pays, a checkpoint saves. */
    @Test
    public void pickupsHealPayAndSave() throws Exception {
        play();
        game.health = 90;
        walk(Phone.RIGHT, () -> game.playerX > 300 << 8);
        phone.waitFor(() -> game.health == 100, 1000);
        // A null stream means no checkpoint has been saved yet.
        assertNull(game.openStream(0));
        game.playerX = 700 << 8;
        // Index 16 set to 1 takes the first banth out of the way, as it is after death in
        // RulesTest.
        game.world.entities[0][16] = 1;
        // The game starts with 100 coins, so 110 means one radium worth 10 was taken.
        walk(Phone.RIGHT, () -> game.coins == 110);
        walk(Phone.RIGHT, () -> game.openStream(0) != null);
        assertTrue(game.state.hasSavedGame);
    }

    /** Job 9: after death the result panel continues for 50 coins, or goes to the main menu. */
    @Test
    public void deathLeadsToTheResultPanel() throws Exception {
        play();
        game.health = 0;
        game.setPlayerMode((byte) 7, game.facing, 0);
        phone.waitForScreen(26, 3000);
        assertEquals(100, game.coins);
        phone.press(Phone.LSK);
        assertEquals(11, game.state.SCREEN);
        // Continuing costs 50: 100 becomes 50.
        assertEquals(50, game.coins);
        phone.waitForScreen(12, 12000);
        assertEquals(100, game.health);
        game.health = 0;
        game.setPlayerMode((byte) 7, game.facing, 0);
        phone.waitForScreen(26, 3000);
        phone.press(Phone.RSK);
        assertEquals(4, game.state.SCREEN);
    }

    /** Job 10: Continue resumes the stage at the checkpoint with its coins and pickups. */
    @Test
    public void continueResumesAtTheCheckpoint() throws Exception {
        play();
        game.health = 90;
        walk(Phone.RIGHT, () -> game.playerX > 320 << 8);
        reachCheckpoint();
        int coins = game.coins;
        phone.stop();
        // start, unlike startAnew, keeps the record files, so the saved game is read back.
        phone = Phone.start();
        game = phone.game;
        phone.toMainMenu();
        assertTrue(game.state.hasSavedGame);
        assertEquals(0, game.state.selectedOption);
        phone.press(Phone.LSK);
        phone.waitForScreen(12, 12000);
        assertEquals(coins, game.coins);
        assertTrue(Math.abs((game.playerX >> 8) - 850) < 60);
        // -1 in slot 4 marks a pickup already taken, and it stays taken after loading.
        assertEquals(-1, game.itemData[0][4]);
        assertEquals(1, game.world.entities[0][16]);
    }

    /** Job 11: New game over a saved game asks first; LSK clears the save and starts stage 1. */
    @Test
    public void newGameOverASaveClearsIt() throws Exception {
        play();
        reachCheckpoint();
        quitToMainMenu();
        assertTrue(game.state.hasSavedGame);
        // Continue is option 0 when a save exists, so one move right reaches New game.
        phone.move(Phone.RIGHT);
        phone.press(Phone.LSK);
        assertEquals(18, game.state.SCREEN);
        phone.press(Phone.LSK);
        assertEquals(11, game.state.SCREEN);
        assertNull(game.openStream(0));
        phone.waitForScreen(36, 12000);
        assertEquals(1, game.stage);
        assertEquals(32, game.playerX >> 8);
    }

    /** Job 12: hiding the game or RSK pause it; the pause menu resumes, switches the music, quits. */
    @Test
    public void pauseMenuResumesAndQuits() throws Exception {
        play();
        // The platform's hide is called directly; it pauses the game and stops the music.
        game.hideNotify();
        assertEquals(14, game.state.SCREEN);
        assertEquals(-1, game.audio.track);
        game.showNotify();
        phone.press(Phone.LSK);
        assertEquals(12, game.state.SCREEN);
        assertEquals(0, game.audio.track);
        phone.press(Phone.RSK);
        assertEquals(14, game.state.SCREEN);
        phone.select(4);
        assertFalse(game.musicOn);
        // A second press on the same option turns the music back on.
        phone.press(Phone.LSK);
        assertTrue(game.musicOn);
        quitToMainMenu();
    }

    /** Job 17: '*' opens the deploy screen; the weapon is put away and taken again; RSK resumes. */
    @Test
    public void deployChoosesTheWeapon() throws Exception {
        play();
        phone.press(Phone.STAR);
        assertEquals(38, game.state.SCREEN);
        assertEquals(2, game.state.weaponStates[0][0]);
        phone.press(Phone.FIRE);
        assertEquals(1, game.state.weaponStates[0][0]);
        phone.press(Phone.RSK);
        assertEquals(38, game.state.SCREEN);
        phone.press(Phone.FIRE);
        assertEquals(2, game.state.weaponStates[0][0]);
        phone.press(Phone.RSK);
        assertEquals(12, game.state.SCREEN);
    }

    /** Passes the first banth, which is taken away, to the checkpoint of stage 1. */
    void reachCheckpoint() {
        game.playerX = 700 << 8;
        game.world.entities[0][16] = 1;
        walk(Phone.RIGHT, () -> game.openStream(0) != null);
    }

    void quitToMainMenu() {
        // From play, RSK opens the pause menu first.
        if (game.state.SCREEN == 12) {
            phone.press(Phone.RSK);
        }
        phone.select(Phone.LEFT, 7);
        assertEquals(25, game.state.SCREEN);
        phone.press(Phone.LSK);
        assertEquals(4, game.state.SCREEN);
    }
}
