package screen;

import java.lang.reflect.Field;

import ixteza.IxtezaMidlet;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet running in MicroEmulator without a window, shared by the tests. */
public final class Phone {

    static IxtezaMidlet midlet;
    static ScreenHost host;
    private static String home;

    private Phone() {
    }

    interface Condition {
        boolean met();
    }

    public static synchronized void start() throws Exception {
        if (midlet == null) {
            if (home == null) {
                // the record stores go to files in a folder of the tests' own
                home = java.nio.file.Files.createTempDirectory("phone").toString();
                System.setProperty("user.home", home);
            }
            Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "ixteza.IxtezaMidlet"});
            midlet = (IxtezaMidlet) MIDletBridge.getCurrentMIDlet();
            Field screen = IxtezaMidlet.class.getDeclaredField("screen");
            screen.setAccessible(true);
            host = (ScreenHost) screen.get(midlet);
            await("the splash", () -> top() != null && top().kind == 25);
            await("the main menu", () -> top() != null && top().id == -1);
        }
    }

    /** Waits up to ten seconds for the condition */
    static void await(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        if (!condition.met()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static MenuItem top() {
        return host.activeItems.isEmpty() ? null : (MenuItem) host.activeItems.lastElement();
    }

    /** Presses a game key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) */
    static void game(int action) throws InterruptedException {
        press(host.canvas.getKeyCode(action));
    }

    static void press(int key) throws InterruptedException {
        await("the screen to take keys", () -> !host.paused);
        host.keyPressed(key);
    }

    static void fire() throws InterruptedException {
        game(Canvas.FIRE);
    }

    /** Moves the top item's selection to the row */
    static void choose(int row) throws InterruptedException {
        while (top().selectedIndex != row) {
            game(top().selectedIndex < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Chooses a row of the main menu, which must be on top, and selects it */
    static MenuItem open(int row) throws InterruptedException {
        await("the main menu", () -> top() != null && top().id == -1);
        choose(row);
        fire();
        return top();
    }

    /** Exits through the main menu's secondary button and starts anew */
    static void restart() throws Exception {
        await("the main menu", () -> top() != null && top().id == -1);
        game(Canvas.RIGHT);
        game(Canvas.RIGHT);
        fire();
        await("the exit", () -> !host.running);
        midlet = null;
        start();
    }
}
