/*
 * Checks the rules behind the game's jobs by calling its helpers and classes directly. One host is
 * started at the menu and shared by the whole class. make builds a game object from a public
 * constructor chosen by argument count, and call invokes a named method on any object through
 * GameHost, so no key presses are needed. Since every test shares the host's fields, each sets the
 * ones it relies on, such as scores and levelIndex, before asserting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the headless host. */
public class GameRulesTest {

    private static GameHost host;

    @BeforeClass
    public static void start() {
        host = GameHost.start();
        host.toMenu();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    private static Object make(final String type, final Object... args) {
        try {
            final Class<?> c = host.type(type);
            // Takes the first public constructor whose parameter count matches. Parameter types
            // are not compared, so overloads of equal arity depend on the order getConstructors
            // returns, which is unspecified.
            for (java.lang.reflect.Constructor<?> constructor : c.getConstructors()) {
                if (constructor.getParameterCount() == args.length) {
                    return constructor.newInstance(args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached when no public constructor takes that many arguments.
        throw new AssertionError("no constructor");
    }

    private static Object call(final Object target, final String name, final Object... args) {
        // The method is looked up on the target's runtime class.
        return GameHost.call(target.getClass(), target, name, args);
    }

    private static int intField(final Object target, final String name) {
        return (Integer) GameHost.get(target, name);
    }

    @Test
    public void highScoresKeepTheTopFiveInOrder() {
        // saveScore inserts into the descending table and keeps five entries. 40 lands between 50
        // and 30 and pushes out the last 0. Then 5 takes the place of the remaining 0, and 60 goes
        // first and pushes 5 out.
        host.set("scores", "50|30|10|0|0|");
        host.call("saveScore", 40);
        assertEquals("50|40|30|10|0|", host.get("scores"));
        host.call("saveScore", 5);
        host.call("saveScore", 60);
        assertEquals("60|50|40|30|10|", host.get("scores"));
        assertEquals("60|50|40|30|10|", host.record(3));
        // A shorter table keeps its length: "x" counts as 0, so 20, 10 and 0 are sorted and only
        // two entries are kept.
        host.set("scores", "x|20|");
        host.call("saveScore", 10);
        assertEquals("entries that do not parse count as 0", "20|10|", host.get("scores"));
    }

    @Test
    public void splitStringAndReplaceFirst() {
        // A trailing separator adds no empty piece, and a final piece without a separator after it
        // is still kept. A string with no separator at all, empty or not, yields an empty Vector.
        assertEquals(new Vector<>(java.util.Arrays.asList("10", "20")), host.call("splitString", "10|20|", "|"));
        assertEquals(new Vector<>(java.util.Arrays.asList("10", "20")), host.call("splitString", "10|20", "|"));
        assertEquals(new Vector<>(), host.call("splitString", "", "|"));
        assertEquals(new Vector<>(), host.call("splitString", "abc", "|"));
        // Only the first match is replaced, and text without a match comes back unchanged.
        assertEquals("7 b 1234", host.call("replaceFirst", "1234 b 1234", "1234", "7"));
        assertEquals("none here", host.call("replaceFirst", "none here", "1234", "7"));
    }

    @Test
    public void wrapTextKeepsLinesNarrowerThanTheWidth() {
        final Font font = (Font) host.get("font");
        final String text = "one two three four five six seven eight nine ten\nnext";
        // At width 60 each line must measure under 60 pixels in the game's font and must not start
        // with a space. Rejoined with single spaces, the lines must give back the text with its
        // newline as a space, and the newline ends a line.
        final String[] lines = (String[]) host.call("wrapText", text, 60);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) < 60);
            assertFalse(line, line.startsWith(" "));
        }
        assertEquals("the newline ends a line", "next", lines[lines.length - 1]);
        assertEquals(text.replace("\n", " "), String.join(" ", lines));
        // A word wider than the width is cut across lines with no letters lost. Empty text gives
        // one empty line.
        final String[] cut = (String[]) host.call("wrapText", "abcdefghijklmnopqrstuvwxyz", 30);
        assertTrue(cut.length > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", cut));
        assertArrayEquals(new String[] {""}, (String[]) host.call("wrapText", "", 30));
    }

    @Test
    public void menuScrollsToKeepTheSelectionInView() {
        final String[] items = new String[11];
        for (int i = 0; i < items.length; ++i) {
            items[i] = "Level item " + i;
        }
        // Eleven items are painted four lines high. moveUp at the first item and moveDown at the
        // last one stay put, and after each step scrollTop keeps the selection i within top to top
        // + 3.
        final Object menu = make("Menu", host.game(), items, true, false);
        assertEquals(11, intField(menu, "lineTotal"));
        final javax.microedition.lcdui.Graphics g = Image.createImage(176, 208).getGraphics();
        final int lineHeight = intField(menu, "lineHeight");
        // paint sets the host's canScrollUp and canScrollDown flags for the current view.
        call(menu, "paint", g, 0, 0, lineHeight * 4, 4);
        assertFalse("no arrow up at the first item", (Boolean) host.get("canScrollUp"));
        assertTrue((Boolean) host.get("canScrollDown"));
        call(menu, "moveUp");
        assertEquals(0, intField(menu, "selected"));
        for (int i = 1; i < items.length; ++i) {
            call(menu, "moveDown");
            call(menu, "paint", g, 0, 0, lineHeight * 4, 4);
            final int top = intField(menu, "scrollTop");
            assertEquals(i, intField(menu, "selected"));
            assertTrue("item " + i + " in view from " + top, top <= i && i < top + 4);
        }
        call(menu, "moveDown");
        assertEquals(10, intField(menu, "selected"));
        assertFalse("no arrow down at the last item", (Boolean) host.get("canScrollDown"));
        for (int i = 9; i >= 0; --i) {
            call(menu, "moveUp");
            final int top = intField(menu, "scrollTop");
            assertTrue("item " + i + " in view from " + top, top <= i && i < top + 4);
        }
        // The long item is numbered "1: " and must wrap exactly as wrapText does at width 121,
        // even though every word in it repeats.
        final String repeated = "canyon canyon canyon canyon canyon canyon canyon canyon canyon";
        final String[][] lines = (String[][]) GameHost.get(make("Menu", host.game(), new String[] {repeated, "x"}, true, false), "lines");
        assertArrayEquals("a line that ends as the item does closes it only at its end", (String[]) host.call("wrapText", "1: " + repeated, 121), lines[0]);
        assertArrayEquals(new String[] {"2: x"}, lines[1]);
    }

    @Test
    public void playerCollisionsEnergyAndPoints() {
        final Object player = make("Player");
        final Class<?> type = player.getClass();
        // Each row gives a tile and the velX and velY expected after setCollision when both start
        // at 100. Across all nine rows energy falls from 50 by 7 and by 5, to 38.
        final int[][] tileVelXVelY = {{1, 103, -25}, {2, 103, 100}, {9, 103, 25}, {11, 100, -78}, {12, 100, 50}, {13, -103, -25}, {14, -103, 100}, {21, -103, 25}, {3, 100, 100}};
        for (int[] row : tileVelXVelY) {
            setStatic(type, "velX", 100);
            setStatic(type, "velY", 100);
            call(player, "setCollision", row[0]);
            assertEquals("velX after tile " + row[0], row[1], GameHost.get(type, null, "velX"));
            assertEquals("velY after tile " + row[0], row[2], GameHost.get(type, null, "velY"));
        }
        assertEquals("1 a push, 5 the throw back", 50 - 7 - 5, intField(player, "energy"));
        // collect of 30 raises energy from 38 to 48. Five collects of 27 then bring it down,
        // stopping at 0.
        call(player, "collect", 30);
        assertEquals(48, intField(player, "energy"));
        call(player, "collect", 27);
        call(player, "collect", 27);
        call(player, "collect", 27);
        call(player, "collect", 27);
        call(player, "collect", 27);
        assertEquals("energy stops at 0", 0, intField(player, "energy"));
        // pointsFor depends on the static phase. In phase 2 tile 27 scores nothing and tile 33
        // gives 1000. In phase 1 tile 27 gives 50, so score becomes 1050 and cooldown is set to
        // 10.
        setStatic(type, "phase", 2);
        assertEquals("only the ladder scores in a glide", 0, call(player, "pointsFor", 27));
        assertEquals(1000, call(player, "pointsFor", 33));
        setStatic(type, "phase", 1);
        assertEquals(50, call(player, "pointsFor", 27));
        assertEquals(1050, intField(player, "score"));
        assertEquals(10, intField(player, "cooldown"));
        // The outcome of crash depends on levelIndex and velY. On level 9 a velY of 100 sets bonus
        // instead, 200 crashes, and a second call returns false. On level 1 even a velY of 10
        // crashes.
        host.set("levelIndex", 9);
        setStatic(type, "velY", 100);
        assertFalse("a slow landing on level 9 is the bonus", (Boolean) call(player, "crash"));
        assertTrue((Boolean) GameHost.get(player, "bonus"));
        call(player, "reset");
        setStatic(type, "velY", 200);
        assertTrue((Boolean) call(player, "crash"));
        assertFalse("a crash reports once", (Boolean) call(player, "crash"));
        call(player, "reset");
        host.set("levelIndex", 1);
        setStatic(type, "velY", 10);
        assertTrue((Boolean) call(player, "crash"));
        assertTrue((Boolean) GameHost.get(player, "crashed"));
        // reset brings back energy 50, score 0 and the static phase 4.
        call(player, "reset");
        assertEquals(50, intField(player, "energy"));
        assertEquals(0, intField(player, "score"));
        assertEquals(4, GameHost.get(type, null, "phase"));
    }

    /**
     * getField finds public fields only, and the null target works because the field is static.
     */
    private static void setStatic(final Class<?> type, final String name, final int value) {
        try {
            type.getField(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trailFollowsItsHeadUntilFrozen() {
        // A trail of five points: reset puts every point at 10,10, and update moves the head to
        // 30,10. Point 1 eases a quarter of the way from 10 toward 30, to 15, and sinks to y 11,
        // while point 3 only sinks to 10,11.
        final Object trail = make("Trail", 5);
        call(trail, "show");
        assertTrue((Boolean) call(trail, "isVisible"));
        call(trail, "reset", 10, 10);
        call(trail, "update", 30, 10, 0);
        final int[][] points = (int[][]) GameHost.get(trail, "points");
        assertArrayEquals(new int[] {30, 10}, points[0]);
        assertArrayEquals("a point eases a quarter of the way and sinks a pixel", new int[] {15, 11}, points[1]);
        assertArrayEquals(new int[] {10, 11}, points[3]);
        // While frozen, update leaves the head where it was. After unfreeze the head moves
        // straight to the given 90,90.
        call(trail, "freeze");
        call(trail, "update", 90, 90, 0);
        assertArrayEquals("a frozen trail stays", new int[] {30, 10}, points[0]);
        call(trail, "unfreeze");
        call(trail, "update", 90, 90, 0);
        assertArrayEquals(new int[] {90, 90}, points[0]);
        call(trail, "hide");
        assertFalse((Boolean) call(trail, "isVisible"));
    }
}
