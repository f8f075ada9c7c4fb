import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Trail {

    private int[][] points;
    private static boolean visible = false;
    private static boolean updating = true;

    public Trail(final int n) {
        final Random random = new Random();
        this.points = new int[n][2];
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

    public final void reset(final int n, final int n2) {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = n;
            this.points[i][1] = n2;
        }
    }

    public final void update(int n, int i, int n2) {
        if (!Trail.updating) {
            return;
        }
        this.points[0][0] = n;
        this.points[0][1] = i;
        for (i = this.points.length - 2; i > 0; --i) {
            this.points[i][0] -= this.points[i][0] - this.points[i - 1][0] >> (n2 = 2);
            this.points[i][1] -= ((this.points[i][1] - this.points[i - 1][1] >> n2) - 1);
        }
    }

    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (Trail.visible) {
            int i = this.points.length - 2;
            while (i > 0) {
                graphics.setColor((i % 2 == 0) ? 16492034 : 0);
                graphics.drawLine(n + this.points[i][0] - this.points[0][0], n2 + this.points[i][1] - this.points[0][1], n + this.points[i - 1][0] - this.points[0][0], n2 + this.points[i - 1][1] - this.points[0][1]);
                --i;
            }
        }
    }
}
