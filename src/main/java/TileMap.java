import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A grid of tiles built on MIDP's TiledLayer, so sprites can be tested against it; the public
 * fields mirror its position and size.
 */
public final class TileMap extends TiledLayer {

    public int x;
    public int y;
    public final int width;
    public final int height;
    public final int cellWidth;
    public final int cellHeight;

    public TileMap(final int columns, final int rows, final Image image, final int tileWidth, final int tileHeight) {
        super(columns, rows, image, tileWidth, tileHeight);
        this.cellWidth = tileWidth;
        this.cellHeight = tileHeight;
        this.width = columns * tileWidth;
        this.height = rows * tileHeight;
    }

    public final void setPosition(final int x, final int y) {
        super.setPosition(x, y);
        this.x = x;
        this.y = y;
    }
}
