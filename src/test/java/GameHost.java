import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, presses the phone's keys on the running
 * canvas and reads the game's own state. The game's classes live in the emulator's MIDlet class
 * loader, so they are reached by reflection.
 */
final class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Class<?> game;

    GameHost(final String rms) {
        Headless.main(new String[] {"--rms", rms, "Main"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.game = type("Game");
        waitFor(() -> state() == 0 && idle(), "the sound question");
    }

    static GameHost start() {
        return new GameHost("memory");
    }

    Class<?> type(final String name) {
        try {
            return Class.forName(name, true, this.midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object game() {
        return get(this.game, null, "instance");
    }

    /** A field of Game: static, or of the running instance. */
    Object get(final String name) {
        return get(this.game, game(), name);
    }

    void set(final String name, final Object value) {
        try {
            field(this.game, name).set(game(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(final Class<?> type, final Object target, final String name) {
        try {
            final Field field = field(type, name);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(final Object target, final String name) {
        return get(target.getClass(), target, name);
    }

    private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls the method of that name and arity on the target, or on the type when it is static. */
    static Object call(final Class<?> type, final Object target, final String name, final Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    Object call(final String name, final Object... args) {
        return call(this.game, game(), name, args);
    }

    String text(final int index) {
        return ((String[]) get("texts"))[index];
    }

    String record(final int slot) {
        return (String) call("readRecord", slot);
    }

    int state() {
        return (Integer) get("state");
    }

    /** No iris transition is running, so a screen change can be requested. */
    boolean idle() {
        final int step = (Integer) get("transitionStep");
        return step < 0 || step > 30;
    }

    Object player() {
        return get("player");
    }

    int playerInt(final String name) {
        return (Integer) get(player(), name);
    }

    int phase() {
        return playerInt("phase");
    }

    int depth() {
        return (Integer) call(player().getClass(), player(), "getY");
    }

    boolean showingMessage() {
        return (Boolean) get("showingMessage");
    }

    /** The lines of the text box or message on screen, joined by spaces. */
    String shownText() {
        return String.join(" ", (String[]) get("lines"));
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    void press(final int key) {
        display().keyPressed(key);
    }

    void release(final int key) {
        display().keyReleased(key);
    }

    void key(final int key) {
        press(key);
        pause(30);
        release(key);
        pause(150);
    }

    /** Shows another screen, as an incoming call would, so the canvas is hidden. */
    void hideCanvas() {
        display().setCurrent(new Form("call"));
    }

    static void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(final BooleanSupplier condition, final String what) {
        waitFor(condition, what, 20000);
    }

    static void waitFor(final BooleanSupplier condition, final String what, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    void waitForScreen(final int state) {
        waitFor(() -> state() == state && idle(), "screen " + state);
    }

    /** Answers the sound question with fire and skips the splash. */
    void toMenu() {
        key(FIRE);
        waitForScreen(1);
        key(FIRE);
        waitForScreen(2);
    }

    /** Waits for the carousel to rest, then steps it until the item is shown. */
    void selectItem(final int index) {
        waitFor(() -> (Integer) get("scrollSpeed") == 0 && (Integer) get("cursorPhase") == 0, "the carousel at rest");
        while ((Integer) get("selectedIndex") != index) {
            key(DOWN);
            waitFor(() -> (Integer) get("cursorPhase") == 0, "the carousel step");
        }
    }

    /**
     * Plays the level on screen until a message holding the text shows: dismisses the other
     * messages, starts the run-up, jumps, and launches once the fall passes the depth (never when
     * it is negative).
     */
    void playUntil(final String text, final int launchDepth) {
        waitFor(() -> {
            if (showingMessage()) {
                if (shownText().contains(text)) {
                    return true;
                }
                key(FIRE);
            } else if ((Integer) get("messageCooldown") == 0) {
                final int phase = phase();
                if (phase == 4 || phase == 0 && (Integer) call(player().getClass(), player(), "getX") < 270
                        || phase == 1 && launchDepth >= 0 && depth() >= launchDepth) {
                    key(FIRE);
                }
            }
            return false;
        }, text, 120000);
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == this.midlet;
    }

    /** Ends the canvas loop as the game's own exit does, and waits until the MIDlet is gone. */
    void stop() {
        if (running()) {
            try {
                field(type("MainCanvas"), "quit").set(null, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            waitFor(() -> !running(), "the MIDlet to end");
        }
    }
}
