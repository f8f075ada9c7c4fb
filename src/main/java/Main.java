import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static boolean systemFontOnly = false;
    public static boolean canvasHide = false;
    public static boolean fireShowNotify = false;
    public static boolean fireHideNotify = false;
    private boolean initialized = false;
    public static Display display;
    public static Main main;
    public static MainCanvas mc;

    public void startApp() {
        String s1 = getAppProperty("Vibration");
        if (s1 != null) {
            Game.fancyMenu = Game.vibrateOn = s1.toLowerCase().compareTo("on") == 0;
        }
        String s2 = getAppProperty("Sound-Volume-Percentage");
        if (s2 != null) {
            try {
                int n = Integer.parseInt(s2.toLowerCase());
                if (n <= 10) {
                    n = 10;
                } else if (n >= 90) {
                    n = 90;
                }
                Game.volume = n;
            } catch (Exception ex) {
                Game.volume = 50;
            }
        }
        if (!this.initialized) {
            Main.main = this;
            try {
                Main.initStrings("/strings.mas");
            } catch (Exception ex2) {
            }
            Game.unlockedLevels[0] = true;
            Game.unlockedLevels[1] = true;
            if (Game.isFirstRun()) {
                Game.saveRecord(String.valueOf(Game.soundOn), 0);
                Game.saveRecord(String.valueOf(Game.vibrateOn), 1);
                Game.saveUnlocks();
                Game.saveRecord(Game.highScores, 3);
                Game.saveRecord(Game.score + "", 4);
                Game.saveRecord("false", 5);
            } else {
                Game.soundOn = Game.loadRecord(0).startsWith("true");
                Game.vibrateOn = Game.loadRecord(1).startsWith("true");
                String unlocks = Game.loadRecord(2);
                Game.highScores = Game.loadRecord(3);
                String score = Game.loadRecord(4);
                Vector levels = Game.split(unlocks, "|");
                for (int i = 0; i < levels.size(); ++i) {
                    Game.unlockedLevels[i] = ((String) levels.elementAt(i)).startsWith("true");
                }
                try {
                    Game.score = Integer.parseInt(score);
                } catch (Exception ex3) {
                }
            }
            SpriteImage.loadImage(
                Game.resourcePath("splash")
            );
            SpriteImage.loadImage(Game.platformFolder() + "/playerx");
            Main.display = Display.getDisplay(this);
            Main.mc = new MainCanvas();
            this.initialized = true;
        }
        Main.display.setCurrent(Main.mc);
    }

    public void pauseApp() {
    }

    public static int initStrings(final String s) throws Exception {
        int length = -1;
        DataInputStream dataInputStream = null;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = s.getClass().getResourceAsStream(s);
            dataInputStream = new DataInputStream(resourceAsStream);
            length = dataInputStream.readInt();
            Game.strings = new String[length];
            for (int i = 0; i < length; ++i) {
                Game.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            throw ex;
        }
        return length;
    }

    public void destroyApp(final boolean b) {
        this.notifyDestroyed();
    }

    public void exitMidlet() {
        this.destroyApp(true);
    }
}
