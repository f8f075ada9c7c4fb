/*
 * Keeps one shared list of loaded images, each with its name and pixel size, so a PNG is decoded
 * once and then found by name. get is the entry point: findImage scans the list, and on a miss get
 * loads "<name>.png", counts the attempt in Game.loadProgress and adds the entry. release and
 * clear drop entries, and initCache, run from the static block, makes the list. Instances draw
 * their image, or a region of it, only when it overlaps the screen, and count each draw in
 * MainCanvas.drawCount.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {

    /**
     * Static, so every caller shares the same entries; all lookups walk it in insertion order.
     */
    public static Vector cache;
    public int width;
    public int height;
    public Image image;
    public String name;

    static {
        initCache();
    }

    private ImageCache(String name, int width, int height, Image image) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public static final void initCache() {
        ImageCache.cache = new Vector();
    }

    public static final void clear() {
        ImageCache.cache.removeAllElements();
    }

    public static final void release(final String obj) {
        ImageCache.cache.removeElement(findImage(obj));
    }

    /**
     * Linear scan with an exact, case-sensitive name match; the first match wins, and null is
     * returned when nothing matches.
     */
    public static final ImageCache findImage(final String s) {
        final Enumeration elements = ImageCache.cache.elements();
        while (elements.hasMoreElements()) {
            final ImageCache entry = (ImageCache) elements.nextElement();
            if (entry.name.compareTo(s) == 0) {
                return entry;
            }
        }
        return null;
    }

    public static final Image getImage(final String s) {
        return get(s).image;
    }

    public static final ImageCache get(final String s) {
        ImageCache entry = findImage(s);
        if (entry == null) {
            try {
                // Counted before the load is tried, so the count rises even when the file is
                // missing.
                Game.loadProgress++;
                Image createImage = Image.createImage(s + ".png");
                final int width = createImage.getWidth();
                final int height = createImage.getHeight();
                entry = new ImageCache(s, width, height, createImage);
                ImageCache.cache.addElement(entry);
            } catch (Exception ex) {
            }
        }
        return entry;
    }

    public final void drawRegion(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        // The translate terms cancel, so this tests the region in screen space: a region n3 by n4
        // with its corner at (n6, n7) is drawn unless it lies wholly off screen; a 16-wide region
        // at x = -20 ends at -4 and is skipped.
        if (n6 + n3 - translateX >= -translateX && n7 + n4 - translateY >= -translateY && n7 - translateY <= Game.screenHeight - translateY && n6 - translateX <= Game.screenWidth - translateX) {
            graphics.drawRegion(this.image, n, n2, n3, n4, n5, n6, n7, n8);
            ++MainCanvas.drawCount;
        }
    }

    public final void draw(final Graphics graphics, final int n, final int n2) {
        this.drawRegion(graphics, 0, 0, this.width, this.height, Sprite.TRANS_NONE, n, n2, Graphics.TOP | Graphics.LEFT);
    }
}
