/*
 * Wraps a MIDP Sprite so callers can read position, size and frame as plain fields instead of
 * querying the sprite. Every call that can change those values forwards to the sprite and then
 * runs sync, so the fields always match the sprite after each change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A framed image built on MIDP's Sprite; the public fields mirror the sprite's position, size and
 * frame after every change.
 */
public class AnimatedSprite {

    public int x;
    public int y;
    public int width;
    public int height;
    public int frame;
    private final Sprite sprite;

    public AnimatedSprite(final Image image) {
        this(new Sprite(image));
    }

    public AnimatedSprite(final Image image, final int frameWidth, final int frameHeight) {
        this(new Sprite(image, frameWidth, frameHeight));
    }

    private AnimatedSprite(final Sprite sprite) {
        this.sprite = sprite;
        // Syncing here makes the fields valid before any other call.
        this.sync();
    }

    private void sync() {
        this.x = this.sprite.getX();
        this.y = this.sprite.getY();
        // Width and height swap under 90-degree transforms, so both are read again each time.
        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight();
        this.frame = this.sprite.getFrame();
    }

    public final void setPosition(final int x, final int y) {
        this.sprite.setPosition(x, y);
        this.sync();
    }

    public final void move(final int dx, final int dy) {
        this.sprite.move(dx, dy);
        this.sync();
    }

    public final void setFrame(final int frame) {
        this.sprite.setFrame(frame);
        this.sync();
    }

    public final void setFrameSequence(final int[] sequence) {
        this.sprite.setFrameSequence(sequence);
        this.sync();
    }

    public final void nextFrame() {
        this.sprite.nextFrame();
        this.sync();
    }

    /** Takes the Sprite TRANS_* values; the reference point stays in place. */
    public final void setTransform(final int transform) {
        // The sprite moves x and y to keep its reference pixel in place, so the fields must be
        // refreshed.
        this.sprite.setTransform(transform);
        this.sync();
    }

    public final void setReferencePoint(final int x, final int y) {
        // No sync is needed because defining the reference pixel changes neither position, size
        // nor frame.
        this.sprite.defineReferencePixel(x, y);
    }

    public final void setCollisionBox(final int x, final int y, final int width, final int height) {
        this.sprite.defineCollisionRectangle(x, y, width, height);
    }

    public final boolean collidesWith(final TileMap tileMap, final boolean pixelLevel) {
        return this.sprite.collidesWith(tileMap, pixelLevel);
    }

    public void paint(final Graphics graphics) {
        this.sprite.paint(graphics);
    }
}
