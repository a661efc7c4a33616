import javax.microedition.lcdui.Graphics;

/**
 * A painter: frames made of sprite parts, and animations that play frames for a time
 * each, with an optional move per step. The sprites are set apart, so that one
 * painter's frames can be drawn with several sprite sets.
 */
public class Painter {

    Sprite[] sprites;
    MapObject[] frames = new MapObject[0];
    /** per animation: loops (0 or 1), then frame, ms, dx, dy for each step */
    int[][] animations = new int[0][];

    public void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        frames[frame].draw(g, x, y, flags);
    }

    public MapObject getObject(int frame) {
        return frames[frame];
    }
}
