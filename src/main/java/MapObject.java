import javax.microedition.lcdui.Graphics;

/** A frame of a painter: sprite parts at offsets from its anchor, and its boxes by kind. */
public class MapObject {

    private final Painter painter;
    /** sprite, x, y for each part */
    int[] parts = new int[0];
    /** kind, x, y, width, height for each box */
    int[] boxes = new int[0];

    public MapObject(Painter painter) {
        this.painter = painter;
    }

    public int partY(int part) {
        return parts[part * 3 + 2];
    }

    public int partHeight(int part) {
        return painter.sprites[parts[part * 3]].getHeight();
    }

    public void draw(Graphics g, int x, int y, int flags) {
        for (int i = 0; i < parts.length; i += 3) {
            painter.sprites[parts[i]].draw(g, x + parts[i + 1], y + parts[i + 2], flags);
        }
    }

    /** The box of a kind relative to the anchor, or an empty box when the frame has none. */
    void getBox(Rect box, int kind) {
        box.x = 0;
        box.y = 0;
        box.width = 0;
        box.height = 0;
        for (int i = 0; i < boxes.length; i += 5) {
            if (boxes[i] == kind) {
                box.x = boxes[i + 1];
                box.y = boxes[i + 2];
                box.width = boxes[i + 3];
                box.height = boxes[i + 4];
            }
        }
    }

    /** Left, top, right and bottom of the parts. */
    int[] bounds() {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < parts.length; i += 3) {
            Sprite s = painter.sprites[parts[i]];
            b[0] = Math.min(b[0], parts[i + 1]);
            b[1] = Math.min(b[1], parts[i + 2]);
            b[2] = Math.max(b[2], parts[i + 1] + s.getWidth());
            b[3] = Math.max(b[3], parts[i + 2] + s.getHeight());
        }
        return b;
    }
}
