import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-3, 13-15, 19, 21 and 22: the splash, the intro and the menus. */
public class MenuTest {

    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Job 1. */
    @Test
    public void splashAsksAboutSound() throws Exception {
        phone = Phone.startAnew();
        // A fresh start opens on the splash screen, 1.
        assertEquals(1, phone.game.state.SCREEN);
        assertNotNull(phone.game.splashImage);
        assertEquals("Music", phone.game.getText(35));
    }

    /** Job 2: LSK plays with music, the logo leads to the title, a key to the main menu. */
    @Test
    public void musicOnPlaysTheTitleTrack() throws Exception {
        phone = Phone.startAnew();
        phone.press(Phone.LSK);
        assertTrue(phone.game.musicOn);
        assertEquals(2, phone.game.state.SCREEN);
        phone.waitForScreen(3, 5000);
        assertNotNull(phone.game.dialogImage);
        assertEquals(3, phone.game.audio.track);
        // Any key on the title leads to the main menu, 4, and stops the title track.
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 2000);
        assertEquals(-1, phone.game.audio.track);
    }

    /** Job 2: RSK plays without music. */
    @Test
    public void musicOffPlaysNothing() throws Exception {
        phone = Phone.startAnew();
        phone.press(Phone.RSK);
        assertFalse(phone.game.musicOn);
        phone.waitForScreen(3, 5000);
        assertEquals(-1, phone.game.audio.track);
    }

    /** Job 3: options with no URL, no demo and no saved game are skipped; select opens the option. */
    @Test
    public void mainMenuCyclesThroughTheOptionsThatExist() throws Exception {
        // An empty portal URL and a full version leave the portal and demo options out.
        phone = Phone.startAnew("portalURL:", "Demo: full");
        phone.toMainMenu();
        List<Integer> options = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // The cursor animation is reset so that each move shows its frame 6.
            GameView.cursorAnims[2].setFrame(0);
            phone.move(Phone.RIGHT);
            assertEquals(6, GameView.cursorAnims[2].getFrameIndex());
            options.add((int) phone.game.state.selectedOption);
        }
        // help, more games, (portal, demo skipped), options, upgrades, shop, exit, new game
        assertEquals("[1, 2, 5, 6, 7, 8, 0, 1]", options.toString());
        // Moving left from help wraps to new game, 0; moving right again lands on help, which
        // opens screen 17.
        phone.move(Phone.LEFT);
        assertEquals(0, phone.game.state.selectedOption);
        phone.move(Phone.RIGHT);
        phone.press(Phone.LSK);
        assertEquals(17, phone.game.state.SCREEN);
    }

    /** Job 13: the options are saved and come back at the next start. */
    @Test
    public void optionsSurviveARestart() throws Exception {
        phone = Phone.startAnew();
        phone.toMainMenu();
        phone.select(5);
        assertEquals(7, phone.game.state.SCREEN);
        // Moving right from the top of the options selects sound; LSK turns it off.
        phone.move(Phone.RIGHT);
        phone.press(Phone.LSK);
        assertFalse(phone.game.state.soundEnabled);
        phone.stop();
        // start keeps the records that startAnew clears, so the option must come back from the
        // saved state.
        phone = Phone.start();
        assertFalse(phone.game.state.soundEnabled);
    }

    /** Job 14: choosing a language switches the texts and the font, and is kept. */
    @Test
    public void languageSwitchesTextsAndFont() throws Exception {
        phone = Phone.startAnew();
        phone.toMainMenu();
        phone.select(5);
        // Moving left from the top of the options selects language, screen 33.
        phone.move(Phone.LEFT);
        phone.press(Phone.LSK);
        assertEquals(33, phone.game.state.SCREEN);
        assertEquals(4, phone.game.languageCount);
        // Three presses of DOWN reach index 3, the last of the four languages.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(3, phone.game.state.selectedIndex);
        phone.press(Phone.LSK);
        assertEquals(7, phone.game.state.SCREEN);
        assertEquals("Новая игра", phone.game.getText(82));
        // The Cyrillic glyphs come with the language's font.
        assertNotNull(phone.game.state.fontSprites[0]['Ж' - 32]);
        phone.stop();
        phone = Phone.start();
        assertEquals("ru", phone.game.language);
        assertEquals("Новая игра", phone.game.getText(82));
    }

    /** Job 15: three help pages whose text scrolls. */
    @Test
    public void helpPagesScroll() throws Exception {
        phone = Phone.startAnew();
        phone.toMainMenu();
        phone.select(1);
        assertEquals(17, phone.game.state.SCREEN);
        phone.press(Phone.LSK);
        assertEquals(6, phone.game.state.SCREEN);
        // The page gets time to lay out its lines before maxLine is read.
        Phone.sleep(100);
        assertTrue(phone.game.state.maxLine > 8);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.game.state.selectedIndex);
        phone.press(Phone.UP);
        assertEquals(1, phone.game.state.selectedIndex);
        phone.press(Phone.RSK);
        assertEquals(17, phone.game.state.SCREEN);
        // The help menu's first and second entries open their own screens, 8 and 9.
        for (int option = 1; option <= 2; option++) {
            for (int i = 0; i < option; i++) {
                phone.move(Phone.RIGHT);
            }
            phone.press(Phone.LSK);
            assertEquals(7 + option, phone.game.state.SCREEN);
            phone.press(Phone.RSK);
        }
    }

    /** Job 19: RSK goes back, LSK ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.startAnew();
        phone.toMainMenu();
        phone.select(8);
        assertEquals(19, phone.game.state.SCREEN);
        phone.press(Phone.RSK);
        assertEquals(4, phone.game.state.SCREEN);
        // From the main menu, LSK reopens the exit screen, since exit is still selected.
        phone.press(Phone.LSK);
        assertEquals(19, phone.game.state.SCREEN);
        phone.press(Phone.LSK);
        // The MIDlet has ended once the display no longer shows the game view.
        phone.waitFor(() -> !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView), 2000);
    }

    /** Jobs 21 and 22: the demo screen shows its message and hands the buy link to the phone. */
    @Test
    public void demoScreenHandsOnTheBuyLink() throws Exception {
        phone = Phone.startAnew("Demo: demo");
        phone.toMainMenu();
        assertTrue(phone.game.isDemo);
        phone.select(4);
        assertEquals(23, phone.game.state.SCREEN);
        assertEquals(phone.game.getText(98), phone.game.demoMessage);
        // The list is cleared so that only this press's request is counted.
        Phone.requests.clear();
        phone.press(Phone.LSK);
        assertEquals("[http://store.example.com/mars?lang=en]", Phone.requests.toString());
    }

    /** Job 22: the publisher and portal options hand their URLs to the phone. */
    @Test
    public void linksAreHandedToThePhone() throws Exception {
        phone = Phone.startAnew();
        phone.toMainMenu();
        Phone.requests.clear();
        // Each option hands over its link as it is selected, in that order.
        phone.select(2);
        phone.select(3);
        assertEquals("[http://games.example.com/more, http://portal.example.com/mars]", Phone.requests.toString());
    }
}
