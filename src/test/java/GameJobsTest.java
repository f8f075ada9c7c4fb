/*
 * Drives the game end to end through a GameHost. Each test starts a fresh host, moves between
 * screens with key presses, waits on game fields read by name, and asserts on those fields, on
 * saved records and on shown texts. The helpers chain together: playLevel calls pickLevel, which
 * opens the play menu through playMenu and then picks in the level list through pickInList. Both
 * of those end in choose, which presses DOWN until the named menu's selection matches. Most menu
 * waits also check that scrollSpeed is 0, so keys are sent only once a sliding menu has settled.
 * The host field is shared between start and the @After hook, which stops whichever host a test
 * left running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** One test for each job of the game, played through the real MIDlet in the headless host. */
public class GameJobsTest {

    private GameHost host;

    @After
    public void stop() {
        // Null when a test failed before any host was started.
        if (this.host != null) {
            this.host.stop();
        }
    }

    private GameHost start() {
        this.host = GameHost.start();
        return this.host;
    }

    /**
     * Entry i tells whether level i may be played. Tests both read and write entries through this.
     */
    private boolean[] unlocked() {
        return (boolean[]) this.host.get("unlockedLevels");
    }

    /** Opens the play menu from the carousel and picks its entry. */
    private void playMenu(final int entry) {
        // Carousel item 0 opens the play menu. menuMode 2 with scrollSpeed 0 means the menu has
        // finished sliding in.
        this.host.selectItem(0);
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 2 && (Integer) this.host.get("scrollSpeed") == 0, "the play menu");
        choose("mainMenu", entry);
    }

    /** Steps down the game's menu of that field to the entry and picks it. */
    private void choose(final String menu, final int entry) {
        // The loop only presses DOWN and has no step limit, so an entry the menu never reaches
        // leaves the test hanging.
        while ((Integer) GameHost.get(this.host.get(menu), "selected") != entry) {
            this.host.key(GameHost.DOWN);
        }
        this.host.key(GameHost.FIRE);
    }

    /** Picks a level in the level list. */
    private void pickLevel(final int level) {
        // Entry 0 of the play menu leads to the level list, menuMode 3.
        playMenu(0);
        pickInList(level);
    }

    private void pickInList(final int level) {
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 3 && (Integer) this.host.get("scrollSpeed") == 0, "the level list");
        choose("menuList", level);
    }

    private void playLevel(final int level) {
        pickLevel(level);
        // Screen 3 is a level in play; the later state() checks expect 3 there too.
        this.host.waitForScreen(3);
    }

    @Test
    public void firstStartWritesTheRecordsAndALaterStartReadsThemBack() {
        // The assertion keeps the recursive delete from running unless the home directory lies
        // inside the build's target folder.
        final File store = new File(System.getProperty("user.home"), ".microemulator");
        assertTrue("the tests run with their own home", store.getPath().contains("target"));
        delete(store);
        // The file-backed host means the second host below reads what the first one wrote.
        this.host = new GameHost("file");
        assertEquals("the logo ran out before the sound question", -1, this.host.get("splashTimer"));
        assertEquals(null, GameHost.call(this.host.type("ImageCache"), null, "findImage", "/nokia_7210/playerx"));
        // A fresh store holds records 0 and 1 for the sound and vibration flags and record 2 for
        // the unlocked levels, with only the first two open. Record 3 holds the five high scores,
        // record 4 the total, and record 5 a flag that starts false.
        assertEquals("true", this.host.record(0));
        assertEquals("true", this.host.record(1));
        assertTrue(this.host.record(2).startsWith("true|true|false|"));
        assertEquals("0|0|0|0|0|", this.host.record(3));
        assertEquals("0", this.host.record(4));
        assertEquals("false", this.host.record(5));
        // The records are written directly and the game is then restarted. This checks that
        // loading maps record 0 to soundEnabled, record 2 to unlockedLevels, record 3 to scores
        // and record 4 to totalScore.
        this.host.call("writeRecord", "false", 0);
        this.host.call("writeRecord", "true|true|true|true|false|", 2);
        this.host.call("writeRecord", "900|500|0|0|0|", 3);
        this.host.call("writeRecord", "1400", 4);
        this.host.stop();
        this.host = new GameHost("file");
        assertFalse((Boolean) this.host.get("soundEnabled"));
        // Level 3 is the fourth true entry written to record 2, and level 4 is the first false
        // one.
        assertTrue(unlocked()[3]);
        assertFalse(unlocked()[4]);
        assertEquals("900|500|0|0|0|", this.host.get("scores"));
        assertEquals(1400, this.host.get("totalScore"));
    }

    /**
     * Works depth first, so each directory is empty before its own delete. listFiles returns null
     * for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void soundQuestionSetsTheSoundAndGoesOn() {
        // Sound is forced off first so that FIRE on the question can be seen turning it on.
        // RIGHT_SOFT on a second start leaves it off.
        start().set("soundEnabled", false);
        this.host.key(GameHost.FIRE);
        this.host.waitForScreen(1);
        assertTrue((Boolean) this.host.get("soundEnabled"));
        this.host.stop();
        start().key(GameHost.RIGHT_SOFT);
        this.host.waitForScreen(1);
        assertFalse((Boolean) this.host.get("soundEnabled"));
    }

    @Test
    public void anyKeyOnTheSplashOpensTheMenu() {
        start().key(GameHost.FIRE);
        this.host.waitForScreen(1);
        // LEFT shows that a key other than FIRE also leaves the splash for the carousel, menuMode
        // 0.
        this.host.key(GameHost.LEFT);
        this.host.waitForScreen(2);
        assertEquals(0, this.host.get("menuMode"));
    }

    @Test
    public void carouselStepsWrapsAndExits() {
        start().toMenu();
        // There are six items, indices 0 to 5. From 1, UP goes to 0 and then wraps to 5, and DOWN
        // wraps back to 0. Each next key waits for cursorPhase to return to 0.
        this.host.selectItem(1);
        this.host.key(GameHost.UP);
        this.host.waitFor(() -> (Integer) this.host.get("selectedIndex") == 0, "a step up");
        this.host.waitFor(() -> (Integer) this.host.get("cursorPhase") == 0, "the step to end");
        this.host.key(GameHost.UP);
        this.host.waitFor(() -> (Integer) this.host.get("selectedIndex") == 5, "the wrap to the last item");
        this.host.waitFor(() -> (Integer) this.host.get("cursorPhase") == 0, "the step to end");
        this.host.key(GameHost.DOWN);
        this.host.waitFor(() -> (Integer) this.host.get("selectedIndex") == 0, "the wrap to the first item");
        this.host.waitFor(() -> (Integer) this.host.get("cursorPhase") == 0, "the step to end");
        // RIGHT_SOFT on the carousel exits the MIDlet.
        this.host.key(GameHost.RIGHT_SOFT);
        GameHost.waitFor(() -> !this.host.running(), "the MIDlet to exit");
    }

    @Test
    public void highScoresListTheSavedScoresNumbered() {
        start().toMenu();
        // Saved scores go into the five-entry table in descending order. The view therefore shows
        // 700, then 300, then three zeros, plus a trailing empty line.
        this.host.call("saveScore", 700);
        this.host.call("saveScore", 300);
        this.host.selectItem(1);
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 1, "the score view");
        assertArrayEquals(new String[] {"1: 700", "2: 300", "3: 0", "4: 0", "5: 0", ""}, (String[]) this.host.get("lines"));
        // Waiting for visibleCount means the scroll check runs against a painted view. All six
        // lines fit, so DOWN leaves scrollIndex at 0.
        this.host.waitFor(() -> (Integer) this.host.get("visibleCount") > 0, "the view to be drawn");
        this.host.key(GameHost.DOWN);
        assertEquals("the list fits, so it does not scroll", 0, this.host.get("scrollIndex"));
        assertFalse((Boolean) this.host.get("canScrollDown"));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() {
        start().toMenu();
        // Each pair is a carousel item and the text it shows: item 2 shows text 13 and item 3
        // shows text 14. Item 2 is reused below as the help.
        final int[][] itemAndText = {{2, 13}, {3, 14}};
        for (int[] pair : itemAndText) {
            this.host.selectItem(pair[0]);
            this.host.key(GameHost.FIRE);
            this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 1 && (Integer) this.host.get("scrollSpeed") == 0, "the text view");
            assertEquals(this.host.text(pair[1]), this.host.shownText());
            // RIGHT_SOFT in the text view returns to the carousel, menuMode 0.
            this.host.key(GameHost.RIGHT_SOFT);
            this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 0, "the carousel");
        }
        this.host.selectItem(2);
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 1 && (Integer) this.host.get("visibleCount") > 0, "the help view");
        // Unlike the score list, the help text is longer than the view, so DOWN and UP each move
        // scrollIndex by one.
        this.host.key(GameHost.DOWN);
        assertEquals("the long help text scrolls", 1, this.host.get("scrollIndex"));
        this.host.key(GameHost.UP);
        assertEquals(0, this.host.get("scrollIndex"));
    }

    @Test
    public void soundAndVibrationItemsFlipRelabelAndSave() {
        start().toMenu();
        final String[] names = {"soundEnabled", "vibrationEnabled"};
        for (int i = 0; i < 2; ++i) {
            final String name = names[i];
            final boolean before = (Boolean) this.host.get(name);
            // Carousel items 4 and 5 toggle sound and vibration. Each press flips the flag and
            // saves it as record 0 or 1. It also relabels the item as its name text followed by
            // text 8 when the flag turns on, or text 9 when it turns off.
            this.host.selectItem(4 + i);
            this.host.key(GameHost.FIRE);
            assertEquals(!before, this.host.get(name));
            final String label = this.host.text(4 + i) + " " + this.host.text(before ? 9 : 8);
            assertEquals(label, ((String[]) this.host.get("menuItems"))[4 + i]);
            assertEquals(String.valueOf(!before), this.host.record(i));
        }
    }

    @Test
    public void lockedLevelShowsTheHintAndAnUnlockedOneStarts() {
        start().toMenu();
        // Level index 2 is locked on a fresh start. Its hint is text 7 with the placeholder 1234
        // replaced by the level counted from one, here 3, and the state stays at screen 2.
        pickLevel(2);
        this.host.waitFor(() -> (Integer) this.host.get("hintTimer") > 0, "the locked hint");
        assertEquals(this.host.text(7).replace("1234", "3"), this.host.get("hintText"));
        assertEquals(2, this.host.state());
        final Object list = this.host.get("menuList");
        // UP moves to level 1, which is open from the start, and FIRE plays it with a single
        // attempt.
        this.host.key(GameHost.UP);
        assertEquals(1, GameHost.get(list, "selected"));
        this.host.key(GameHost.FIRE);
        this.host.waitForScreen(3);
        assertEquals(1, this.host.get("levelIndex"));
        assertEquals(1, this.host.get("maxAttempts"));
    }

    @Test
    public void resetProgressRelocksLevelsAndClearsTheTotal() {
        start().toMenu();
        // Unlocks, a total and record 5 are planted so the reset has something to clear. Play menu
        // entry 1 asks the question shown as text 66, and FIRE confirms it.
        unlocked()[2] = true;
        unlocked()[5] = true;
        this.host.call("addScore", 800);
        this.host.call("writeRecord", "true", 5);
        playMenu(1);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 5, "the reset question");
        assertEquals(this.host.text(66), this.host.shownText());
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 3, "the level list");
        // After the reset only levels 0 and 1 stay open, the total and records 4 and 5 return to
        // their defaults, and the level list follows.
        assertTrue(unlocked()[0] && unlocked()[1]);
        assertFalse(unlocked()[2] || unlocked()[5]);
        assertEquals("false", this.host.record(5));
        assertEquals("0", this.host.record(4));
        assertEquals(0, this.host.get("totalScore"));
        assertTrue(this.host.record(2).startsWith("true|true|false|false|false|false|"));
    }

    @Test
    public void aLevelPlayedToItsGoalBanksTheScoreAndUnlocksTheNext() {
        start().toMenu();
        playLevel(1);
        // Plays until text 28 shows. That message ends with text 100, a colon and the player's
        // score.
        this.host.playUntil(this.host.text(28), 1120);
        final int score = this.host.playerInt("score");
        assertTrue(score > 0);
        assertTrue(this.host.shownText().endsWith(this.host.text(100) + ": " + score));
        // FIRE on the message banks the score. It adds the score to the total and saves it as
        // record 4, enters it first in the high scores, and unlocks level 2.
        this.host.key(GameHost.FIRE);
        this.host.waitForScreen(2);
        assertEquals(score, this.host.get("totalScore"));
        assertEquals(String.valueOf(score), this.host.record(4));
        assertEquals(score + "|0|0|0|0|", this.host.record(3));
        assertTrue(unlocked()[2]);
        assertEquals("the level list slides in", 3, this.host.get("menuMode"));
    }

    @Test
    public void touchingTheBottomCrashesAndRestartsTheLevelWithoutScore() {
        start().toMenu();
        playLevel(1);
        // Text 29 reports the crash. FIRE then brings back the level's opening text 47 on screen
        // 3, with nothing banked and level 2 still locked.
        this.host.playUntil(this.host.text(29), -1);
        assertTrue((Boolean) GameHost.get(this.host.player(), "crashed"));
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> this.host.showingMessage() && this.host.shownText().equals(this.host.text(47)), "the level to restart");
        assertEquals(3, this.host.state());
        assertEquals(0, this.host.get("totalScore"));
        assertFalse(unlocked()[2]);
    }

    @Test
    public void multiplayerTakesTurnsAndSummarisesTheBest() {
        start().toMenu();
        // Play menu entry 2 asks for the player count, and FIRE on the choice it opens with starts
        // a game of two attempts on one of the listed levels.
        playMenu(2);
        this.host.waitFor(() -> (Integer) this.host.get("menuMode") == 4, "the player count");
        this.host.key(GameHost.FIRE);
        this.host.waitForScreen(3);
        assertEquals(2, this.host.get("maxAttempts"));
        final int level = (Integer) this.host.get("levelIndex");
        assertTrue(Arrays.asList(1, 3, 4, 5, 6, 8, 9).contains(level));
        this.host.playUntil(this.host.text(92), 300);
        // There is one score per attempt. The summary lists each as "#n: score " and bestScore
        // holds the larger, while levelIndex stays the same.
        final int[] scores = (int[]) this.host.get("attemptScores");
        assertEquals(2, scores.length);
        for (int i = 0; i < 2; ++i) {
            assertTrue("a stop in a glide scores", scores[i] > 0);
            assertTrue(this.host.shownText().contains("#" + (i + 1) + ": " + scores[i] + " "));
        }
        assertEquals(Math.max(scores[0], scores[1]), this.host.get("bestScore"));
        assertEquals(level, this.host.get("levelIndex"));
        // FIRE is pressed until no message remains, after which the play menu, mode 2, slides back
        // in.
        while (this.host.showingMessage()) {
            this.host.key(GameHost.FIRE);
        }
        this.host.waitForScreen(2);
        assertEquals("the play menu slides in", 2, this.host.get("menuMode"));
    }

    @Test
    public void pauseMenuContinuesRestartsTogglesAndLeaves() {
        start().toMenu();
        playLevel(1);
        // Two FIRE presses pass the opening text, and the wait then holds until phase 0, the
        // run-up.
        this.host.waitFor(this.host::showingMessage, "the opening text");
        this.host.key(GameHost.FIRE);
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> this.host.phase() == 0, "the run-up");
        // LEFT_SOFT opens the pause menu. Entry 0 resumes with controls on, and entry 1 restarts
        // the level, bringing back text 47 with phase 4.
        this.host.key(GameHost.LEFT_SOFT);
        assertTrue((Boolean) this.host.get("showingPause"));
        choose("pauseMenu", 0);
        assertFalse((Boolean) this.host.get("showingPause"));
        assertTrue((Boolean) this.host.get("controlsEnabled"));
        this.host.key(GameHost.RIGHT_SOFT);
        choose("pauseMenu", 1);
        assertFalse((Boolean) this.host.get("showingPause"));
        this.host.waitFor(this.host::showingMessage, "the opening text again");
        assertEquals(this.host.text(47), this.host.shownText());
        assertEquals(4, this.host.phase());
        // Picking a pause entry while the opening message shows must not start play: controls stay
        // off until the message is passed.
        this.host.key(GameHost.LEFT_SOFT);
        this.host.key(GameHost.UP);
        this.host.key(GameHost.FIRE);
        assertTrue("the message still halts play", this.host.showingMessage() && !(Boolean) this.host.get("controlsEnabled"));
        this.host.key(GameHost.LEFT_SOFT);
        final String[] names = {"soundEnabled", "vibrationEnabled"};
        for (int i = 0; i < 2; ++i) {
            final boolean before = (Boolean) this.host.get(names[i]);
            // Pause entries 2 and 3 toggle sound and vibration as the carousel items do. They
            // relabel the pause menu's own items and save records 0 and 1.
            choose("pauseMenu", 2 + i);
            assertEquals(!before, this.host.get(names[i]));
            assertEquals(this.host.text(4 + i) + " " + this.host.text(before ? 9 : 8), ((String[]) GameHost.get(this.host.get("pauseMenu"), "items"))[2 + i]);
            assertEquals(String.valueOf(!before), this.host.record(i));
        }
        // Entry 4 leaves for the menu screen. Level 1 is then played again so that hiding the
        // canvas can be shown to open the pause menu with controls off.
        choose("pauseMenu", 4);
        this.host.waitForScreen(2);
        pickInList(1);
        this.host.waitForScreen(3);
        this.host.hideCanvas();
        this.host.waitFor(() -> (Boolean) this.host.get("showingPause"), "the pause menu on hiding");
        assertFalse((Boolean) this.host.get("controlsEnabled"));
    }

    @Test
    public void bankingPast7000StartsTheSecretLevel() {
        start().toMenu();
        // 6900 plus the banked score of level 1 passes 7000. Banking then moves to level index 11
        // rather than the level list, and record 5 stays false.
        this.host.set("totalScore", 6900);
        playLevel(1);
        this.host.playUntil(this.host.text(28), 1120);
        this.host.key(GameHost.FIRE);
        this.host.waitFor(() -> (Integer) this.host.get("levelIndex") == 11, "the secret level");
        this.host.waitForScreen(3);
        assertTrue((Integer) this.host.get("totalScore") > 7000);
        assertEquals("false", this.host.record(5));
    }
}
