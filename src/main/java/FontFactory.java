import javax.microedition.lcdui.Font;

/** A phone font of a style (MIDP Font.STYLE_* bits) with the colour to write in. */
public class FontFactory {

    private final Font font;
    final int colour;

    public FontFactory() {
        this(Font.STYLE_PLAIN, 0);
    }

    private FontFactory(int style, int colour) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        this.colour = colour;
    }

    public static FontFactory createFont(int style, int colour) {
        return new FontFactory(style, colour);
    }

    public int getBaselinePosition() {
        return font.getBaselinePosition();
    }
}
