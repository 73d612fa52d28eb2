package screen;

import java.lang.reflect.Field;

import chat.ChatServer;
import ixteza.IxtezaMidlet;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet running in MicroEmulator without a window, shared by the tests. */
public final class Phone {

    /**
     * One MIDlet for every test; start launches another only after restart clears this.
     */
    public static IxtezaMidlet midlet;
    static ScreenHost host;
    public static final String PRIMARY = "www.primary-host.example";
    public static final String BACKUP = "www.backup-host.example";

    /** The chat server stand-in, which the phone reaches through its HTTP proxy setting */
    public static ChatServer server;
    /**
     * Once set, the properties and the server stand for the rest of the run, so a restart reads
     * the same record stores.
     */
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
                server = ChatServer.start(0);
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", "" + server.port());
            }
            Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "ixteza.IxtezaMidlet"});
            midlet = (IxtezaMidlet) MIDletBridge.getCurrentMIDlet();
            // The screen field is private, so reflection reads it.
            Field screen = IxtezaMidlet.class.getDeclaredField("screen");
            screen.setAccessible(true);
            host = (ScreenHost) screen.get(midlet);
            // Kind 25 is the splash.
            await("the splash", () -> top() != null && top().kind == 25);
            if (midlet.paramStore.get("_user", "0").length() > 2) { // a registered user connects at once
                await("the chat", () -> top() == null && !host.paused && paneText().contains("entered the chat"));
            } else {
                await("the main menu", () -> top() != null && top().id == -1);
            }
        }
    }

    /** Waits up to ten seconds for the condition */
    static void await(String what, Condition condition) throws Exception {
        // 200 × 50 ms gives the ten seconds.
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        // Checked once more so a condition met during the last sleep still passes.
        if (!condition.met()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static MenuItem top() {
        return host.activeItems.isEmpty() ? null : (MenuItem) host.activeItems.lastElement();
    }

    /** Presses a game key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) */
    static void game(int action) throws Exception {
        press(host.canvas.getKeyCode(action));
    }

    static void press(int key) throws Exception {
        Field processing = ScreenHost.class.getDeclaredField("processing");
        processing.setAccessible(true);
        // A key goes in only when the host is neither paused nor processing, so each press acts on
        // the state the last one left.
        await("the screen to take keys", () -> {
            try {
                return !host.paused && !processing.getBoolean(host);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        host.keyPressed(key);
    }

    static void fire() throws Exception {
        game(Canvas.FIRE);
    }

    /** Moves the top item's selection to the row */
    static void choose(int row) throws Exception {
        // The row must exist in the top item, or the loop never ends.
        while (top().selectedIndex != row) {
            game(top().selectedIndex < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Chooses a row of the main menu, which must be on top, and selects it */
    static MenuItem open(int row) throws Exception {
        await("the main menu", () -> top() != null && top().id == -1);
        choose(row);
        fire();
        return top();
    }

    /** Brings both servers of the stand-in up again */
    public static void serversUp() {
        server.setDown(PRIMARY, false);
        server.setDown(BACKUP, false);
    }

    /** Closes the open items with '0' and opens the main menu */
    static MenuItem mainMenu() throws Exception {
        // '0' closes items until the main menu, id -1, is on top; with nothing on top, '*' opens
        // it.
        while (top() != null && top().id != -1) {
            press('0');
        }
        if (top() == null) {
            press('*');
        }
        return top();
    }

    /** Connects from the main menu; the chat then stands alone on the screen */
    static PanelItem chat() throws Exception {
        mainMenu();
        open(0);
        await("the chat", () -> top() == null && !host.paused && paneText().contains("entered the chat"));
        return pane();
    }

    static PanelItem pane() {
        for (int i = 0; i < host.backgroundItems.size(); i++) {
            if (((MenuItem) host.backgroundItems.elementAt(i)).kind == 30) {
                return (PanelItem) host.backgroundItems.elementAt(i);
            }
        }
        return null;
    }

    /** The text of the chat pane's rows */
    static String paneText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pane().items.size(); i++) {
            // Each pane row is a Vector whose third element is its text.
            text.append(((java.util.Vector) pane().items.elementAt(i)).elementAt(2)).append('\n');
        }
        return text.toString();
    }

    /** Selects the top item's row and waits for what the selection brings on top */
    static MenuItem select(int row) throws Exception {
        MenuItem before = top();
        choose(row);
        fire();
        // A selection that leaves the same item on top times out here.
        await("a new item", () -> top() != before && !host.paused);
        return top();
    }

    /** Exits through the main menu's secondary button and starts anew */
    static void restart() throws Exception {
        mainMenu();
        // Two RIGHTs reach the Exit button.
        game(Canvas.RIGHT);
        game(Canvas.RIGHT);
        fire();
        await("the exit", () -> !host.running);
        // Clearing midlet lets start launch again.
        midlet = null;
        start();
    }
}
