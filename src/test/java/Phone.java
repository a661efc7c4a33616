import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator (headless, 240x320) starts GameMIDlet
 * with the properties of mars.jad, records are kept in files, and keys reach GameView
 * as key events. URLs handed to the phone are recorded.
 */
class Phone {

    /**
     * Soft and direction keys use the negative codes MicroEmulator sends; STAR is 42, the
     * character code of '*'.
     */
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;
    static final List<String> requests = new ArrayList<>();
    static final Path RECORDS = Paths.get(System.getProperty("user.home"), ".microemulator");

    GameView game;

    /** Starts the MIDlet; overrides are descriptor lines such as "Demo: demo" ("portalURL:" drops one). */
    static Phone start(String... overrides) throws Exception {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("mars.jad"))) {
            boolean replaced = false;
            for (String override : overrides) {
                // The prefix runs up to and including the colon, so every override needs a colon:
                // without one the prefix is empty and every line of mars.jad is dropped.
                replaced |= line.startsWith(override.substring(0, override.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.add(line);
            }
        }
        for (String override : overrides) {
            // An override ending in ':' only removes that key from the descriptor.
            if (!override.endsWith(":")) {
                jad.add(override);
            }
        }
        File file = new File("target/test.jad");
        try (FileWriter out = new FileWriter(file)) {
            out.write(String.join("\n", jad) + "\n");
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "GameMIDlet"});
        Phone phone = new Phone();
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView, 5000);
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // A later start in the same JVM finds the proxy already in place, so it is never wrapped
        // twice.
        if (!Proxy.isProxyClass(emulator.getClass())) {
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            // In MIDP, returning false means the MIDlet need not exit before the
                            // request is served, so the game keeps running while the URL is
                            // recorded.
                            requests.add((String) args[0]);
                            return false;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        phone.game = (GameView) Display.getDisplay(midlet).getCurrent();
        phone.waitFor(() -> phone.game.returnScreen != -1, 5000);
        return phone;
    }

    /** Starts with no saved records. */
    static Phone startAnew(String... overrides) throws Exception {
        if (Files.exists(RECORDS)) {
            // Deepest paths come first, so files are deleted before the folders that hold them.
            Files.walk(RECORDS).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        return start(overrides);
    }

    /** Ends the MIDlet the way the phone does. */
    void stop() {
        game.onKeyEvent(3);
    }

    /** A short press: the game sees it in one frame. */
    void press(int key) {
        game.keyPressed(key);
        sleep(10);
        game.keyReleased(key);
        // This pause lets the game handle the press and the release before the caller reads its
        // state.
        sleep(120);
    }

    void hold(int key, int ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
    }

    void waitFor(BooleanSupplier condition, int ms) {
        // The condition is tested before the deadline, so one that holds at the deadline still
        // passes; polling is every 20 ms.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** Waits for a screen, and for the frame that opened it to end. */
    void waitForScreen(int screen, int ms) {
        waitFor(() -> game.state.SCREEN == screen, ms);
        sleep(100);
    }

    /** Moves a menu's cursor with LEFT or RIGHT and waits for its panel to settle. */
    void move(int key) {
        press(key);
        waitFor(() -> game.menuAnimState == 0, 1000);
    }

    /** Moves right to a menu's option and selects it. */
    void select(int option) {
        select(RIGHT, option);
    }

    /** Moves with LEFT or RIGHT to a menu's option and selects it. */
    void select(int key, int option) {
        // More than 20 moves means the option is not in this menu.
        for (int moves = 0; game.state.selectedOption != option; moves++) {
            if (moves > 20) {
                throw new AssertionError("no option " + option);
            }
            move(key);
        }
        press(LSK);
    }

    /** From the splash with music on to the main menu. */
    void toMainMenu() {
        press(LSK);
        waitForScreen(3, 5000);
        press(FIRE);
        waitForScreen(4, 2000);
    }

    /** From the main menu, without a saved game, into play at the start of stage 1. */
    void newGame() {
        press(LSK);
        // The stage takes a while to load, hence the long wait.
        waitForScreen(36, 12000);
        press(LSK);
        waitForScreen(29, 2000);
        press(LSK);
        // These three presses step through the hints into play, as PlayTest shows.
        press(LSK);
        press(LSK);
        waitForScreen(12, 2000);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
