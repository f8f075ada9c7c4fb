/*
 * Sets up the MIDlet. It applies the Vibration and Sound-Volume-Percentage application properties
 * on every start. On the first start only, it loads strings and sounds, restores or seeds the
 * saved settings in record slots 0 to 5 through Game, preloads two images, and builds the display
 * and canvas. Later calls only put the canvas back on screen. initStrings fills Game.texts from a
 * resource that holds an int count followed by that many UTF strings.
 */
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
            // "on" in any letter case sets both flags, and any other value clears both. On a later
            // first-start pass that is not the first run, the saved record still overwrites
            // vibrationEnabled.
            Game.useExtendedMenu = Game.vibrationEnabled = s1.toLowerCase().compareTo("on") == 0;
        }
        String s2 = getAppProperty("Sound-Volume-Percentage");
        if (s2 != null) {
            try {
                int n = Integer.parseInt(s2.toLowerCase());
                // Clamps the volume to 10..90. For example, "5" becomes 10 and "95" becomes 90,
                // while a non-number such as "abc" fails to parse and falls back to 50.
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
        // startApp runs again when the app resumes from pause, so all setup is guarded and only
        // the setCurrent call repeats.
        if (!this.initialized) {
            Main.main = this;
            try {
                // A failed load is swallowed and Game.texts keeps whatever it held before.
                Main.initStrings("/strings.mas");
            } catch (Exception ex2) {
            }
            Game.loadSounds();
            // Levels 0 and 1 start unlocked. On a non-first run the saved flags overwrite these
            // entries by index.
            Game.unlockedLevels[0] = true;
            Game.unlockedLevels[1] = true;
            // The first run seeds the defaults: slots 0 and 1 hold settings, slot 2 holds unlocks
            // through saveUnlocks, slot 3 holds scores, slot 4 holds the total and slot 5 holds
            // "false".
            if (Game.isFirstRun()) {
                Game.writeRecord(String.valueOf(Game.soundEnabled), 0);
                Game.writeRecord(String.valueOf(Game.vibrationEnabled), 1);
                Game.saveUnlocks();
                Game.writeRecord(Game.scores, 3);
                Game.writeRecord(Game.totalScore + "", 4);
                Game.writeRecord("false", 5);
            } else {
                Game.soundEnabled = Game.readRecord(0).startsWith("true");
                Game.vibrationEnabled = Game.readRecord(1).startsWith("true");
                String unlocks = Game.readRecord(2);
                Game.scores = Game.readRecord(3);
                String score = Game.readRecord(4);
                // The saved unlocks are '|'-separated, and entry i sets unlockedLevels[i].
                Vector levels = Game.splitString(unlocks, "|");
                for (int i = 0; i < levels.size(); ++i) {
                    Game.unlockedLevels[i] = ((String) levels.elementAt(i)).startsWith("true");
                }
                // An unparsable saved total leaves totalScore unchanged.
                try {
                    Game.totalScore = Integer.parseInt(score);
                } catch (Exception ex3) {
                }
            }
            ImageCache.get(
                Game.resourcePath("splash")
            );
            ImageCache.get(Game.basePath() + "/playerx");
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
            // s.getClass() is String, so the leading slash makes the path absolute on the
            // classpath. Any failure is rethrown, so the method returns only after a full read.
            resourceAsStream = s.getClass().getResourceAsStream(s);
            dataInputStream = new DataInputStream(resourceAsStream);
            length = dataInputStream.readInt();
            Game.texts = new String[length];
            for (int i = 0; i < length; ++i) {
                Game.texts[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            throw ex;
        }
        return length;
    }

    /**
     * The flag is ignored and the MIDlet is always told it is destroyed.
     */
    public void destroyApp(final boolean b) {
        this.notifyDestroyed();
    }

    public void exitMidlet() {
        this.destroyApp(true);
    }
}
