import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PowerBar {

    private int[][] points;
    private static boolean visible = false;
    private static boolean updating = true;

    public PowerBar(final int n) {
        final Random random = new Random();
        this.points = new int[n][2];
    }

    public final boolean isActive() {
        return PowerBar.visible;
    }

    public final void reset() {
        PowerBar.visible = false;
    }

    public final void start() {
        PowerBar.visible = true;
    }

    public final void release() {
        PowerBar.updating = false;
    }

    public final void clear() {
        PowerBar.updating = true;
    }

    public final void setOrigin(final int n, final int n2) {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = n;
            this.points[i][1] = n2;
        }
    }

    public final void update(int n, int i, int n2) {
        if (!PowerBar.updating) {
            return;
        }
        this.points[0][0] = n;
        this.points[0][1] = i;
        for (i = this.points.length - 2; i > 0; --i) {
            this.points[i][0] -= this.points[i][0] - this.points[i - 1][0] >> (n2 = 2);
            this.points[i][1] -= ((this.points[i][1] - this.points[i - 1][1] >> n2) - 1);
        }
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        if (PowerBar.visible) {
            int i = this.points.length - 2;
            while (i > 0) {
                graphics.setColor((i % 2 == 0) ? 16492034 : 0);
                graphics.drawLine(n + this.points[i][0] - this.points[0][0], n2 + this.points[i][1] - this.points[0][1], n + this.points[i - 1][0] - this.points[0][0], n2 + this.points[i - 1][1] - this.points[0][1]);
                --i;
            }
        }
    }
}
