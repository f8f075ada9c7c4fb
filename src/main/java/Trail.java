/*
 * Keeps a fixed-length chain of points in which point 0 is set to a given position and each later
 * point eases toward the point before it, giving a lagging trail. draw renders consecutive points
 * as segments of alternating colour, offset from point 0. visible and updating are static, so
 * show, hide, freeze and unfreeze apply to every Trail at once.
 */
import javax.microedition.lcdui.Graphics;

public final class Trail {

    private int[][] points;
    private static boolean visible = false;
    private static boolean updating = true;

    public Trail(final int length) {
        this.points = new int[length][2];
    }

    public final boolean isVisible() {
        return Trail.visible;
    }

    public final void hide() {
        Trail.visible = false;
    }

    public final void show() {
        Trail.visible = true;
    }

    public final void freeze() {
        Trail.updating = false;
    }

    public final void unfreeze() {
        Trail.updating = true;
    }

    /**
     * Moves every point to one spot so the next draw shows no streak.
     */
    public final void reset(final int x, final int y) {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = x;
            this.points[i][1] = y;
        }
    }

    public final void update(final int x, final int y, final int unused) {
        if (!Trail.updating) {
            return;
        }
        this.points[0][0] = x;
        this.points[0][1] = y;
        // Indices run from length-2 down to 1, so each point steps toward its predecessor's
        // previous position, and the last point is never moved. x closes a quarter of the gap,
        // shifted toward negative infinity. y does the same and also drifts by +1. For example,
        // x=20 and y=8 behind (0, 0) become (15, 7).
        for (int i = this.points.length - 2; i > 0; --i) {
            this.points[i][0] -= this.points[i][0] - this.points[i - 1][0] >> 2;
            this.points[i][1] -= (this.points[i][1] - this.points[i - 1][1] >> 2) - 1;
        }
    }

    /**
     * Coordinates are taken relative to point 0 and then placed at (x, y), so the trail hangs off
     * the given anchor.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        if (Trail.visible) {
            int i = this.points.length - 2;
            while (i > 0) {
                graphics.setColor((i % 2 == 0) ? 16492034 : 0);
                graphics.drawLine(x + this.points[i][0] - this.points[0][0], y + this.points[i][1] - this.points[0][1], x + this.points[i - 1][0] - this.points[0][0], y + this.points[i - 1][1] - this.points[0][1]);
                --i;
            }
        }
    }
}
