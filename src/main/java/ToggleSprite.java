import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An arrow that can be switched off; a disabled one is not painted.
 */
public final class ToggleSprite extends AnimatedSprite {

    public boolean enabled = true;

    public ToggleSprite(final Image image, final int frameWidth, final int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public final void paint(final Graphics graphics) {
        if (this.enabled) {
            super.paint(graphics);
        }
    }
}
