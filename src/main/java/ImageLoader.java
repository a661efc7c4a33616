import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's art by resource id from the text files /res/{id}.txt (the art is
 * blank placeholders: boxes of one colour; colours are hex RRGGBB or AARRGGBB):
 * <ul>
 * <li>an image: "width height colour", then "x y width height colour" boxes on it;</li>
 * <li>a sprite set: one sprite a line, "width height colour"; or a font:
 * "font set colour" and the line of its characters (the space is always there), drawn
 * with the phone's font in cells as wide as GameConstants.charWidths gives;</li>
 * <li>a painter: "use id" takes another painter's frames and animations;
 * "f frame sprite x y ..." the parts of a frame; "b frame kind x y width height" a box
 * of a frame; "a animation loops frame ms dx dy ..." an animation's steps.</li>
 * </ul>
 */
public class ImageLoader {

    private static Hashtable cache = new Hashtable();

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null) {
            String[][] lines = lines(id);
            int width = Integer.parseInt(lines[0][0]);
            int height = Integer.parseInt(lines[0][1]);
            int[] pixels = new int[width * height];
            fill(pixels, width, 0, 0, width, height, colour(lines[0][2]));
            for (int i = 1; i < lines.length; i++) {
                fill(pixels, width, Integer.parseInt(lines[i][0]), Integer.parseInt(lines[i][1]),
                        Integer.parseInt(lines[i][2]), Integer.parseInt(lines[i][3]), colour(lines[i][4]));
            }
            image = Image.createRGBImage(pixels, width, height, true);
            cache.put(key, image);
        }
        return image;
    }

    public static Sprite[] loadSprites(int id) {
        String[][] lines = lines(id);
        if (lines[0][0].equals("font")) {
            return loadGlyphs(Integer.parseInt(lines[0][1]), colour(lines[0][2]), " " + join(lines[1]));
        }
        Sprite[] sprites = new Sprite[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int width = Integer.parseInt(lines[i][0]);
            int height = Integer.parseInt(lines[i][1]);
            int[] pixels = new int[width * height];
            fill(pixels, width, 0, 0, width, height, colour(lines[i][2]));
            sprites[i] = new Sprite(Image.createRGBImage(pixels, width, height, true));
        }
        return sprites;
    }

    public static Painter createPainter(int id) {
        Painter painter = new Painter();
        read(painter, id);
        return painter;
    }

    public static LanguageFont loadFont(int id) {
        return new LanguageFont();
    }

    /** Drops the images kept for reuse: the one of a key, or all for null. */
    public static void release(Object key) {
        if (key == null) {
            cache.clear();
        } else {
            cache.remove(key);
        }
    }

    private static void read(Painter painter, int id) {
        String[][] lines = lines(id);
        for (int i = 0; i < lines.length; i++) {
            String[] line = lines[i];
            if (line[0].equals("use")) {
                read(painter, Integer.parseInt(line[1]));
                continue;
            }
            int[] values = new int[line.length - 1];
            for (int j = 0; j < values.length; j++) {
                values[j] = Integer.parseInt(line[j + 1]);
            }
            int index = values[0];
            if (line[0].equals("a")) {
                painter.animations = (int[][]) grow(painter.animations, new int[index + 1][], index);
                int[] steps = new int[values.length - 1];
                System.arraycopy(values, 1, steps, 0, steps.length);
                painter.animations[index] = steps;
                continue;
            }
            painter.frames = (MapObject[]) grow(painter.frames, new MapObject[index + 1], index);
            if (painter.frames[index] == null) {
                painter.frames[index] = new MapObject(painter);
            }
            MapObject frame = painter.frames[index];
            if (line[0].equals("f")) {
                frame.parts = new int[values.length - 1];
                System.arraycopy(values, 1, frame.parts, 0, frame.parts.length);
            } else {
                int[] boxes = new int[frame.boxes.length + 5];
                System.arraycopy(frame.boxes, 0, boxes, 0, frame.boxes.length);
                System.arraycopy(values, 1, boxes, frame.boxes.length, 5);
                frame.boxes = boxes;
            }
        }
    }

    /** The array itself if it has the index, else the larger one with its items copied over. */
    private static Object[] grow(Object[] items, Object[] larger, int index) {
        if (index < items.length) {
            return items;
        }
        System.arraycopy(items, 0, larger, 0, items.length);
        return larger;
    }

    /** Glyphs indexed by character code - 32, in cells of the font set's width. */
    private static Sprite[] loadGlyphs(int set, int colour, String chars) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, set == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                set == 1 ? Font.SIZE_SMALL : set == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        int width = GameConstants.charWidths[set][0];
        int height = font.getHeight();
        int last = 32;
        for (int i = 0; i < chars.length(); i++) {
            last = Math.max(last, chars.charAt(i));
        }
        Sprite[] glyphs = new Sprite[last - 31];
        Image cell = Image.createImage(width, height);
        Graphics g = cell.getGraphics();
        g.setFont(font);
        int[] pixels = new int[width * height];
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.drawChar(c, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
            cell.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = (pixels[p] & 0xff) << 24 | colour & 0xffffff;
            }
            glyphs[c - 32] = new Sprite(Image.createRGBImage(pixels, width, height, true));
        }
        return glyphs;
    }

    private static void fill(int[] pixels, int scan, int x, int y, int width, int height, int colour) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                pixels[row * scan + col] = colour;
            }
        }
    }

    private static int colour(String hex) {
        int value = (int) Long.parseLong(hex, 16);
        return hex.length() > 6 ? value : 0xff000000 | value;
    }

    private static String join(String[] words) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            text.append(words[i]);
        }
        return text.toString();
    }

    /** The resource's lines that are not blank nor comments, split into words. */
    private static String[][] lines(int id) {
        String text = BaseCanvas.readResource(id);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            Vector words = new Vector();
            int i = start;
            while (i < end) {
                while (i < end && text.charAt(i) <= ' ') {
                    i++;
                }
                int from = i;
                while (i < end && text.charAt(i) > ' ') {
                    i++;
                }
                if (i > from) {
                    words.addElement(text.substring(from, i));
                }
            }
            if (words.size() > 0 && !((String) words.elementAt(0)).startsWith("#")) {
                String[] line = new String[words.size()];
                words.copyInto(line);
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[][] result = new String[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
