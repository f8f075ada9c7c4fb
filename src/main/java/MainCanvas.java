/*
 * Runs a full-screen canvas that owns the Game engine and drives it from its own thread. Each loop
 * pass updates the engine, delivers deferred show and hide notices, repaints and waits for the
 * paint to finish, then sleeps to pad the frame to 83 ms. showNotify and hideNotify only set flags
 * in Main, so onResume and onPause run on the loop thread between updates. Key events are remapped
 * and forwarded to the engine. Setting quit ends the loop and exits the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    public static boolean quit = false;
    private Game engine;
    public static int drawCount = 0;
    public static boolean hidden = false;
    private int frameCount;
    private long lastFpsTime;
    private final StringBuffer fpsText = new StringBuffer(16);
    public static int frameTime;

    public MainCanvas() {
        super(false);
        this.setFullScreenMode(true);
        Game.screenWidth = this.getWidth();
        // The height is fixed at 208 whatever the real canvas reports. With a width of 176, for
        // example, the centre is (88, 104).
        Game.screenHeight = 208;
        Game.centerX = Game.screenWidth / 2;
        Game.centerY = Game.screenHeight / 2;
        System.out.println(".....................................");
        System.out.println("Canvas size: " + Game.screenWidth + "x" + Game.screenHeight);
        this.engine = new Game(0);
        new Thread(this).start();
        this.engine.changeState(-2);
    }

    public final void run() {
        while (!MainCanvas.quit) {
            final long frameStart = System.currentTimeMillis();
            ++this.frameCount;
            // Every half second, the frames counted in that window are doubled into a per-second
            // figure, so 6 frames become "FPS: 12".
            if (frameStart - this.lastFpsTime > 500L) {
                this.lastFpsTime = frameStart;
                this.fpsText.delete(0, this.fpsText.length());
                this.fpsText.append("FPS: ");
                this.fpsText.append(this.frameCount << 1);
                this.frameCount = 0;
            }
            try {
                this.engine.update();
                // Each notice is cleared only after its handler returns. If the handler throws,
                // the flag stays set and the handler runs again on the next frame.
                if (Main.fireShowNotify) {
                    this.engine.onResume();
                    Main.fireShowNotify = false;
                }
                if (Main.fireHideNotify) {
                    this.engine.onPause();
                    Main.fireHideNotify = false;
                }
            } catch (Exception ex) {
                System.out.println("globalny blad w think() klasa MainCanvas, przechwycony jako: " + ex);
                ex.printStackTrace();
            }
            Game.frameCounter += 1L;
            this.repaint();
            // serviceRepaints blocks until paint returns, so the measured time covers both update
            // and render.
            this.serviceRepaints();
            // A frame over 500 ms is reported as 83, and a frame from 84 to 500 ms is reported as
            // its real length.
            int n = (int) (System.currentTimeMillis() - frameStart);

            // a very long frame is counted as one normal frame
            if( n > 500 )
                MainCanvas.frameTime = 83;
            else
                MainCanvas.frameTime = n;

            // n becomes the time left in the 83 ms budget. For example, 30 ms of work gives a 53
            // ms sleep, and frameTime reads 83.
            if ((n = 83 - n) > 0) {
                MainCanvas.frameTime = 83;
                try {
                    Thread.sleep(n);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Main.main.exitMidlet();
    }

    public final void paint(final Graphics graphics) {
        // The clip is a fixed 176x208 area, shifted by the translation so it starts at the screen
        // top.
        graphics.setClip(0, 0 - graphics.getTranslateY(), 176, 208);
        graphics.setColor(0);
        if (!MainCanvas.hidden) {
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        }
        // drawCount is reset on every paint, including hidden ones, which skip both the clear and
        // the render.
        MainCanvas.drawCount = 0;
        try {
            if (!MainCanvas.hidden) {
                this.engine.render(graphics);
            }
        } catch (Exception ex) {
            System.out.println("globalny blag w paint(g) klasa MainCanvas, przechwycony jako: " + ex);
            ex.printStackTrace();
        }
    }

    public final void keyPressed(final int n) {
        this.handleKey(n, true);
    }

    public final void keyReleased(final int n) {
        this.handleKey(n, false);
    }

    public final void showNotify() {
        Main.fireShowNotify = true;
    }

    public final void hideNotify() {
        Main.fireHideNotify = true;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    private void handleKey(int keyCode, boolean pressed) {
    	// Math.abs folds negative key codes into positive ones. Codes 1 to 7, except 6's
    	// neighbours left as they are, are remapped to 15..21: 5 becomes 21 and 6 becomes 19.
    	switch( Math.abs(keyCode) )
    	{
    		case -123456789:
    		case 5: keyCode = 21; break;
    		case 1: keyCode = 15; break;
    		case 2: keyCode = 17; break;
    		case 3: keyCode = 18; break;
    		case 4: keyCode = 16; break;
    		case 6: keyCode = 19; break;
    		case 7: keyCode = 20; break;
    		default: break;
    	}

        // Only values 0..127 reach the engine. For example, -6 becomes 19, while 53 passes through
        // unchanged.
        if( (Math.abs(keyCode) >= 0) && (Math.abs(keyCode) <= 127) )
        {
        	if( pressed )
        		this.engine.keyPressed( Math.abs(keyCode) );
        	else
        		this.engine.keyReleased( Math.abs(keyCode) );
        }
    }
}
