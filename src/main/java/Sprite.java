import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One image of a sprite set: a part of painter frames, a glyph or an icon. */
public class Sprite {

    private final Image image;

    public Sprite(Image image) {
        this.image = image;
    }

    /** Draws the top-left corner at x, y; flags is a MIDP transform (0 = none). */
    public void draw(Graphics g, int x, int y, int flags) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flags, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
