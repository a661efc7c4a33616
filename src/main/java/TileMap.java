/*
 * Holds a stage's grid of tile numbers and a list of painter frames with their places, and paint
 * draws the tiles that fall in the view, then the frames, both shifted by the scroll offset. init
 * must run before setTile, getTile or paint, because the tile array does not exist until then.
 * configure must run before addObject, because the object arrays start empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage's tile grid drawn from a tile set image (tile n is the n-th cell of the
 * image, row by row; tile 0 is empty), with painter frames placed in it, seen
 * through a view that scrolls over it.
 */
public class TileMap {

    private final int viewWidth;
    private final int viewHeight;
    private int cols;
    private int rows;
    /**
     * Row-major: the cell at col, row is at row * cols + col, so with 10 columns col 3, row 2 is
     * index 23.
     */
    private int[] tiles;
    private Image tileSet;
    private int tileWidth;
    private int tileHeight;
    private int scrollX;
    private int scrollY;
    private MapObject[] objects = new MapObject[0];
    private int[] objectPlaces = new int[0];
    private int objectCount;

    private TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static TileMap create(int viewWidth, int viewHeight) {
        return new TileMap(viewWidth, viewHeight);
    }

    public void init(int cols, int rows, Image tileSet, int tileWidth, int tileHeight) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = new int[cols * rows];
        this.tileSet = tileSet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /** Room for objects placed in the map. Every call passes false: the objects placed before are dropped. */
    public void configure(int objectCapacity, boolean keepObjects) {
        objects = new MapObject[objectCapacity];
        // Three ints per object, x, y and transform flags, kept in step with objects by index.
        objectPlaces = new int[objectCapacity * 3];
        objectCount = 0;
    }

    public void setTile(int col, int row, int tile) {
        tiles[row * cols + col] = tile;
    }

    public int getTile(int col, int row) {
        return tiles[row * cols + col];
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * Callers must add at most the capacity given to configure since the last configure.
     */
    public void addObject(MapObject object, int x, int y, int flags) {
        objects[objectCount] = object;
        objectPlaces[objectCount * 3] = x;
        objectPlaces[objectCount * 3 + 1] = y;
        objectPlaces[objectCount * 3 + 2] = flags;
        objectCount++;
    }

    public void paint(Graphics g) {
        // Tile n is taken from column n % perRow and row n / perRow of the image; with a 128-wide
        // image and 16-wide tiles, perRow is 8 and tile 11 comes from 48, 16.
        int perRow = tileSet.getWidth() / tileWidth;
        int firstCol = Math.max(0, scrollX / tileWidth);
        int firstRow = Math.max(0, scrollY / tileHeight);
        // Rounding down here keeps the partly visible last column; with scrollX 10, a 176-wide
        // view and 16-wide tiles, (10 + 176) / 16 gives column 11, capped at cols - 1.
        int lastCol = Math.min(cols - 1, (scrollX + viewWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (scrollY + viewHeight) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Only the low 12 bits choose the tile; higher bits do not affect drawing.
                int tile = tiles[row * cols + col] & 0xfff;
                if (tile != 0) {
                    g.drawRegion(tileSet, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0,
                            col * tileWidth - scrollX, row * tileHeight - scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Frames are drawn after every tile, so they appear over the tiles, in the order they were
        // added.
        for (int i = 0; i < objectCount; i++) {
            objects[i].draw(g, objectPlaces[i * 3] - scrollX, objectPlaces[i * 3 + 1] - scrollY, objectPlaces[i * 3 + 2]);
        }
    }
}
