/** A box of a frame (body, weapon, push-out), placed in the world by its owner. */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /** True when both boxes have an area and overlap. */
    public boolean intersects(Rect other) {
        return width > 0 && height > 0 && other.width > 0 && other.height > 0
                && x < other.x + other.width && other.x < x + width
                && y < other.y + other.height && other.y < y + height;
    }
}
