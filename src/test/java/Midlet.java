import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the packed MIDlet in headless MicroEmulator, as the README's start command does, presses
 * keys through the host's display (which hands them to Game's key handlers) and reads the game's
 * own fields. The game's classes live in the MIDlet class loader, so they are reached by name.
 */
final class Midlet {

    /**
     * Negative codes are the navigation, select and soft keys; digits and '*' are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    final MIDlet midlet;
    final ClassLoader loader;

    private Midlet(MIDlet midlet) {
        this.midlet = midlet;
        // Game classes must be loaded through the MIDlet's loader to reach the running copies.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet; with fresh, the saved record store is wiped first. */
    static Midlet start(boolean fresh) {
        if (fresh) {
            // The file record store lives here; deleting it clears the saved progress and the
            // phone choice.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // Cleared so the wait below sees only the MIDlet started now.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath", System.getProperty("midlet.jar"),
                "--propertiesjad", System.getProperty("midlet.jad"), "PrinceOfPersia" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        Midlet run = new Midlet(MIDletBridge.getCurrentMIDlet());
        // Up to 20 s for the game to leave state 0.
        waitFor(() -> run.i("Game", "gameState") >= 1, 20000);
        return run;
    }

    /** A fresh start up to the title, with the phone of the given row (0 to 5) chosen. */
    static Midlet toTitle(int row) {
        Midlet run = start(true);
        // The phone list is a menu, kind 2, over state 2; the title proper is state 2 with no menu
        // open.
        run.waitFor("gameState", 2, 4000);
        waitFor(() -> run.b("Game", "menuOpen") && run.i("Game", "menuKind") == 2, 4000);
        for (int k = 0; k < row; k++) {
            run.tap(DOWN);
        }
        run.tap(SELECT);
        waitFor(() -> run.i("Game", "gameState") == 2 && !run.b("Game", "menuOpen"), 4000);
        return run;
    }

    /** From the title: any key opens the main menu. */
    void openMainMenu() {
        tap('5');
        waitFor(() -> b("Game", "menuOpen") && i("Game", "menuKind") == 0, 2000);
    }

    /** Moves down the open menu to the entry with the given action code and selects it. */
    void choose(int action) {
        int kind = i("Game", "menuKind");
        // At most 9 Downs visit all 8 entries, so an action that is missing fails the assertion
        // below instead of looping.
        for (int k = 0; k < 9 && ((int[][]) get("Game", "menuActions"))[kind][i("Game", "menuIndex")] != action; k++) {
            tap(DOWN);
        }
        assertTrue(((int[][]) get("Game", "menuActions"))[kind][i("Game", "menuIndex")] == action);
        tap(SELECT);
    }

    /** From the title: New Game, the story skipped with select, until level 1 plays. */
    void newGame() {
        openMainMenu();
        choose(9);
        waitFor("gameState", 3, 2000);
        tap(SELECT);
        waitForPlay();
    }

    void waitForPlay() {
        waitFor(() -> i("Game", "gameState") == 4 && !b("Game", "introActive") && !b("Game", "menuOpen"), 5000);
    }

    /** Waits until the text page on screen has been drawn, so that a key turns it. */
    void pageDrawn() {
        waitFor(() -> i("Game", "textEnd") > i("Game", "textPos"), 1000);
    }

    void waitFor(String gameField, int value, long timeout) {
        waitFor(() -> i("Game", gameField) == value, timeout);
    }

    /** Ends the run loop the way the game's Exit does, so the MIDlet releases and destroys itself. */
    void stop() {
        set("Game", "exitRequested", true);
        // The MIDlet has stopped once it drops its game.
        waitFor(() -> get("PrinceOfPersia", "game") == null, 10000);
    }

    Object get(String cls, String name) {
        try {
            // Static fields are read with no instance; Game's instance fields come from the
            // running game in PrinceOfPersia.game.
            return field(cls, name).get(cls.equals("Game") && !isStatic(cls, name) ? get("PrinceOfPersia", "game") : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object of the game, such as Game.player's posX. */
    static Object get(Object of, String name) {
        try {
            return fieldOf(of, name).get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The named field of the object's class or of the nearest superclass that declares it. */
    private static Field fieldOf(Object of, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so superclasses are searched in turn.
        for (Class<?> c = of.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(cls.equals("Game") && !isStatic(cls, name) ? get("PrinceOfPersia", "game") : null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player, Game.player. */
    Object player() {
        return get("Game", "player");
    }

    int player(String name) {
        return ((Number) get(player(), name)).intValue();
    }

    /** Puts the player, standing, at a point of the level: a test's starting place. */
    void place(int x, int y, int facing) {
        // Moved only while standing, state 0; three frames then let the game act on the new place.
        waitFor(() -> player("state") == 0, 3000);
        Object p = player();
        setField(p, "posX", x);
        setField(p, "posY", y);
        setField(p, "facing", facing);
        frames(3);
    }

    static void setField(Object of, String name, Object value) {
        try {
            fieldOf(of, name).set(of, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of the game by name, for the host's calls such as hideNotify. */
    Object call(Object of, String name) {
        try {
            Method m = of.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** What the phone's screen shows now: 176 x 208 pixels, 0xRRGGBB. */
    int[] screen() {
        Image shown = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[176 * 208];
        shown.getRGB(px, 0, 176, 0, 0, 176, 208);
        for (int k = 0; k < px.length; k++) {
            // Alpha is dropped so that colours compare as 0xRRGGBB.
            px[k] &= 0xffffff;
        }
        return px;
    }

    /** How many pixels of the colour the screen shows in a rectangle. */
    int count(int colour, int x, int y, int w, int h) {
        int[] px = screen();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Row-major, 176 wide; the rectangle must lie within 176 x 208.
                n += px[j * 176 + i] == colour ? 1 : 0;
            }
        }
        return n;
    }

    void press(int key) {
        display().keyPressed(key);
        // 40 ms after each event gives the game thread time to see it.
        pause(40);
    }

    void release(int key) {
        display().keyReleased(key);
        pause(40);
    }

    void tap(int key) {
        press(key);
        release(key);
    }

    /** A key pressed in play: held for two frames, so the game's update sees it. */
    void push(int key) {
        // 140 ms is two 70 ms frames.
        hold(key, 140);
    }

    /** Holds a key for the given time. */
    void hold(int key, long millis) {
        press(key);
        pause(millis);
        release(key);
    }

    /** Holds a key until the condition holds. */
    void holdUntil(int key, BooleanSupplier done, long timeout) {
        press(key);
        try {
            waitFor(done, timeout);
        } finally {
            // Released even on a timeout, so the key is not left held for the next step.
            release(key);
        }
    }

    /** Frames run at 70 ms each. */
    void frames(int count) {
        // Wall-clock time only; nothing here counts the game's frames.
        pause(70L * count);
    }

    private Field field(String cls, String name) throws ReflectiveOperationException {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private boolean isStatic(String cls, String name) throws ReflectiveOperationException {
        return java.lang.reflect.Modifier.isStatic(field(cls, name).getModifiers());
    }

    static void waitFor(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that holds on the last check
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeout + " ms");
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing directory; children go first, since
        // only an empty directory can be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
