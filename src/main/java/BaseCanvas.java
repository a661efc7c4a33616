import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameView: a full-screen canvas with its update and paint loop,
 * the key state, the records, the data resources and stage maps, the texts and the
 * bitmap font.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    public MIDlet midlet;

    /** The read cursor shared by records and data resources. */
    public static byte[] inStream;
    public static int readPos;
    /** The write cursor of the records. */
    public static byte[] outBuffer;
    public static int writePos;

    /**
     * Both rates start at 40 ms. Mode 3 keeps the loop from running until event 0 sets mode 0.
     */
    private int updateRate = 40;
    private int paintRate = 40;
    private long lastUpdate;
    private long lastPaint;
    private int mode = 3;
    private boolean hidden;
    /** Held by a frame's update, its paint and the key events, so that none of them overlaps another. */
    private final Object frameLock = new Object();

    /** Keys held down, and keys pressed since the last frame, one bit per key index. */
    private int keysHeld;
    private int keysPressed;

    private String[] texts = new String[0];
    private Sprite[] fontSet;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Advances the game by one frame. */
    public abstract void update();

    /** Draws the current frame. */
    public abstract void drawScene(Graphics g);

    public abstract void setMapInfo(int unusedA, int unusedB, int imageId, int tileW, int tileH, int unusedC, int unusedD);

    public abstract void setMapSize(int cols, int rows);

    public abstract void setTile(int col, int row, int tile);

    public abstract void countObject(int type, int count);

    public abstract void placeObject(int type, int x, int y);

    /** Life-cycle events: 0 started, 1 hidden or paused, 2 shown again, 3 destroyed, 5 resumed. */
    public void onKeyEvent(int event) {
        // Event 0 starts a loop thread, which runs until the mode becomes 3. Every other event
        // leaves the loop alone.
        if (event == 0) {
            mode = 0;
            lastUpdate = System.currentTimeMillis();
            new Thread(this).start();
        } else if (event == 3) {
            mode = 3;
        }
    }

    /** Mode 3 leaves the MIDlet. */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 3) {
            // Mode 3 also ends the loop at its next pass.
            midlet.notifyDestroyed();
        }
    }

    public void run() {
        while (mode != 3) {
            long now = System.currentTimeMillis();
            // Only takeElapsed and event 0 move lastUpdate. The update rate therefore holds only
            // while update calls takeElapsed; otherwise update runs on every pass.
            if (now - lastUpdate >= updateRate) {
                synchronized (frameLock) {
                    update();
                }
            }
            if (now - lastPaint >= paintRate) {
                lastPaint = now;
                // serviceRepaints waits for paint, and paint takes frameLock, so this call must
                // stay outside the synchronized block.
                repaint();
                serviceRepaints();
            }
            try {
                // A 5 ms nap keeps the loop from spinning, so both rates are kept to within about
                // 5 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (frameLock) {
            drawScene(g);
        }
    }

    protected void hideNotify() {
        hidden = true;
        onKeyEvent(1);
    }

    protected void showNotify() {
        // Only a show that follows a hide reports event 2; the first show reports nothing.
        if (hidden) {
            hidden = false;
            onKeyEvent(2);
        }
    }

    public void setUpdateRate(int ms) {
        updateRate = ms;
    }

    public void setPaintRate(int ms) {
        paintRate = ms;
    }

    /** Milliseconds since the previous call. */
    public int takeElapsed() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastUpdate);
        lastUpdate = now;
        return elapsed;
    }

    /** Ends the frame's key presses; held keys stay down. */
    public void flushFrame() {
        keysPressed = 0;
    }

    /** A new view: every key must be pressed anew; repaints. */
    public void resetScreen() {
        keysHeld = 0;
        keysPressed = 0;
        repaint();
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public void platformRequest(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    // ---- keys: MIDP game actions 1..12, '*' 10, digits 16..25, CLEAR 3, soft keys 27 and 29

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (frameLock) {
            if (key >= 0) {
                // The pressed bit lasts until flushFrame, so a key pressed and released between
                // two frames is still seen for one frame.
                keysHeld |= 1 << key;
                keysPressed |= 1 << key;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (frameLock) {
            if (key >= 0) {
                keysHeld &= ~(1 << key);
            }
        }
    }

    int keyIndex(int keyCode) {
        // Digits are matched before game actions, so a digit key never reports the game action a
        // handset maps to it. KEY_NUM9 gives 25, and every index stays below 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case -6:
                return 27;
            case -7:
                return 29;
            case -8:
                return 3;
            default:
                // Game actions keep their own value as index. 0 means no action, and -1 makes the
                // key ignored.
                int action = getGameAction(keyCode);
                return action != 0 ? action : -1;
        }
    }

    public boolean isKeyDown(byte key) {
        // A key counts as down if it is held or was pressed this frame. Shifting binds tighter
        // than the &.
        return ((keysHeld | keysPressed) & 1 << key) != 0;
    }

    /** Non-zero while any key is down. */
    public int pollKeys() {
        return keysHeld | keysPressed;
    }

    /** The keys pressed in this frame as a bit mask (bit 16 + n for digit n). */
    public int getKeyCode() {
        return keysPressed;
    }

    // ---- records

    /** The saved block of a record, or null when there is none. */
    public byte[] openStream(int record) {
        try {
            // false means the store is not created, so a missing store throws and reads as null.
            RecordStore store = RecordStore.openRecordStore("mars" + record, false);
            // Each store keeps its block in record 1 only.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Saves the first writePos bytes of a block as a record. */
    public void saveBlock(int record, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("mars" + record, true);
            try {
                if (store.getNumRecords() == 0) {
                    // Only the first writePos bytes are stored, so the block must be filled with
                    // the write calls first, and writePos must not exceed data.length. Any failure
                    // is swallowed, and the previous record stays.
                    store.addRecord(data, 0, writePos);
                } else {
                    store.setRecord(1, data, 0, writePos);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public void clearSaves(int record) {
        try {
            // Deleting a store that does not exist throws; that is ignored.
            RecordStore.deleteRecordStore("mars" + record);
        } catch (Exception e) {
        }
    }

    public static short readShort() {
        // High byte first. The first byte stays signed, so the result sign-extends: bytes 0xFF,
        // 0x38 give -200.
        return (short) ((inStream[readPos++] << 8) | (inStream[readPos++] & 0xff));
    }

    public static byte readByte() {
        return inStream[readPos++];
    }

    public static byte readSignedByte() {
        return inStream[readPos++];
    }

    public static boolean readBool() {
        return inStream[readPos++] != 0;
    }

    public static String readString() {
        // One readShort per UTF-16 unit, after a 16-bit length.
        int length = readShort();
        StringBuffer text = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            text.append((char) readShort());
        }
        return text.toString();
    }

    /** Reads a field of the given width in bits (whole bytes, high byte first). */
    public static int readBits(int bits) {
        int value = 0;
        for (int i = 0; i < bits; i += 8) {
            // Widths round up to whole bytes: readBits(12) reads two bytes. readBits(16) is
            // unsigned (0..65535), unlike readShort. A width of 0 or less reads nothing and gives
            // 0.
            value = value << 8 | inStream[readPos++] & 0xff;
        }
        return value;
    }

    public static void writeShort(int value) {
        // Only the low 16 bits are kept, high byte first, to match readShort.
        outBuffer[writePos++] = (byte) (value >> 8);
        outBuffer[writePos++] = (byte) value;
    }

    public static void writeByte(int value) {
        outBuffer[writePos++] = (byte) value;
    }

    /** Written as wide as readByte reads it back. */
    public static void writeInt(int value) {
        // Only the low 8 bits survive and come back signed: 300 reads back as 44, and 200 as -56.
        writeByte(value);
    }

    public static void writeBool(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public static void writeString(String text) {
        // The length must fit in a short, or readString reads it back negative.
        writeShort(text.length());
        for (int i = 0; i < text.length(); i++) {
            writeShort(text.charAt(i));
        }
    }

    // ---- data resources: whitespace-separated numbers, '#' starts a comment

    /** Reads a data resource as 16-bit values for the read cursor. */
    public byte[] openDataSet(int id) {
        String text = readResource(id);
        // Each number takes at least one character and yields two bytes, so twice the text length
        // bounds the output.
        byte[] data = new byte[text.length() * 2];
        int size = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                // The newline itself is skipped by the last branch.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '-' || c >= '0' && c <= '9') {
                int start = i++;
                while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                    i++;
                }
                int value = Integer.parseInt(text.substring(start, i));
                // Only the low 16 bits are kept: 40000 reads back as -25536.
                data[size++] = (byte) (value >> 8);
                data[size++] = (byte) value;
            } else {
                i++;
            }
        }
        byte[] values = new byte[size];
        System.arraycopy(data, 0, values, 0, size);
        return values;
    }

    /**
     * Reads a stage map: its tile set and size, the tiles row by row, the object
     * counts by type, then each object's type and position; placeObject reads the
     * object's own fields that follow.
     */
    public void loadMap(int id) {
        // The map takes over the shared read cursor, so no record may be mid-read.
        inStream = openDataSet(id);
        readPos = 0;
        // Java evaluates arguments left to right, so the seven values are read in file order.
        setMapInfo(readShort(), readShort(), readShort(), readShort(), readShort(), readShort(), readShort());
        int cols = readShort();
        int rows = readShort();
        setMapSize(cols, rows);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                setTile(col, row, readShort());
            }
        }
        // The count is read once, before the loop.
        for (int i = readShort(); i > 0; i--) {
            countObject(readShort(), readShort());
        }
        for (int i = readShort(); i > 0; i--) {
            placeObject(readShort(), readShort(), readShort());
        }
        inStream = null;
    }

    static String readResource(int id) {
        try {
            // A missing resource fails here and surfaces as a RuntimeException naming the id. The
            // reader is closed only when reading succeeds.
            InputStream in = BaseCanvas.class.getResourceAsStream("/res/" + id + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                text.append((char) c);
            }
            reader.close();
            return text.toString();
        } catch (Exception e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    // ---- texts: one line per text, its id, a space, the text

    public void loadTextResource(int id) {
        String text = readResource(id);
        // Ids must lie in 0..255, and a non-numeric id throws. When an id appears twice, the later
        // line wins.
        String[] table = new String[256];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF lines and any leading spaces of the text.
            String line = text.substring(start, end).trim();
            int space = line.indexOf(' ');
            // A line with no space after its id is skipped.
            if (space > 0 && line.charAt(0) != '#') {
                table[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
            start = end + 1;
        }
        // The whole table is replaced, so a text missing from the new file reads as "".
        texts = table;
    }

    public String getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    public String getMenuLabel(int id) {
        return getText(id);
    }

    public void clearText() {
        texts = new String[0];
    }

    // ---- bitmap font: glyph sprites indexed by character code - 32

    public void setFontSet(Sprite[] glyphs) {
        fontSet = glyphs;
    }

    private Sprite glyph(char c) {
        int index = c - 32;
        // Control characters, unknown characters and gaps in the set all draw glyph 0. The font
        // must be set and non-empty before any text call.
        if (index >= 0 && index < fontSet.length && fontSet[index] != null) {
            return fontSet[index];
        }
        return fontSet[0];
    }

    public int charWidth(char c) {
        // Each glyph is followed by a 1 px gap.
        return glyph(c).getWidth() + 1;
    }

    public int getBaseline() {
        return fontSet[0].getHeight();
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // The width includes the trailing gap. With glyphs 5 and 6 wide, "AB" is 13 px, and
            // centring moves x left by 6.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        // BASELINE and BOTTOM both raise the text by the height of glyph 0.
        if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) != 0) {
            y -= getBaseline();
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            glyph(c).draw(g, x, y, 0);
            x += charWidth(c);
        }
    }

    // ---- drawing helpers

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawRectOutline(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public static void fillBox(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /** Fills a box in the current colour at the given opacity (0..255). */
    public void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int alpha) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            // Alpha goes in the top byte. For example, 128 over red gives 0x80FF0000. Only 0..255
            // fits there; 256 shifts out to 0.
            row[i] = alpha << 24 | g.getColor() & 0xffffff;
        }
        for (int j = 0; j < height; j++) {
            // One row per call, with alpha processing on.
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }
}
