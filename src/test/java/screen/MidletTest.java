/*
 * Drives the MIDlet from its main menu through Phone's simulated key presses and checks the jobs
 * that need no server. It checks the screens shown after start, the settings toggles and how they
 * survive an exit and restart, and the help and about pages. Phone.start runs a single MIDlet that
 * all tests share, and @Before brings every test back to the main menu first.
 */
package screen;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet's local jobs, through its keys as ScreenHost joins the items */
public class MidletTest {

    @Before
    public void mainMenu() throws Exception {
        Phone.start();
        Phone.mainMenu();
    }

    @Test
    public void startShowsSplashThenMainMenuOverTheChat() throws Exception {
        // Phone.start waited for the splash and then the main menu
        assertEquals(1, Phone.top().kind);
        assertEquals(Phone.midlet.strings[72], Phone.top().title);
        Vector background = Phone.host.backgroundItems;
        // The chat pane and status line are added in the background after the menu appears, so the
        // test waits for both.
        Phone.await("the chat behind", () -> background.size() == 2);
        // the chat pane, and the status line painted over it
        assertEquals(30, ((MenuItem) background.elementAt(0)).kind);
        assertEquals(32, ((MenuItem) background.elementAt(1)).kind);
    }

    @Test
    public void settingsSwitchAndAreKeptAcrossExitAndStart() throws Exception {
        MenuItem settings = Phone.open(1);
        assertEquals(-3, settings.id);
        boolean sound = Phone.midlet.soundEnabled;
        boolean buffer = Phone.midlet.bufferEnabled;
        int size = Phone.midlet.fontSize;
        int face = Phone.midlet.fontFace;

        // Rows 0, 1, 2 and 4 are each switched once with fire; row 3, which opens the languages,
        // is skipped.
        Phone.choose(0);
        Phone.fire();
        Phone.choose(1);
        Phone.fire();
        Phone.choose(2);
        Phone.fire();
        Phone.choose(4);
        Phone.fire();
        assertEquals(!sound, Phone.midlet.soundEnabled);
        // Font size and face cycle through three values, so a size of 2 becomes (2 + 1) % 3 = 0.
        assertEquals((size + 1) % 3, Phone.midlet.fontSize);
        assertEquals((face + 1) % 3, Phone.midlet.fontFace);
        assertEquals(!buffer, Phone.midlet.bufferEnabled);
        // The host keeps a screen buffer only while buffering is enabled.
        assertEquals(!buffer, Phone.host.buffer != null);

        Phone.press('0'); // closes the settings
        Phone.restart();
        assertEquals(!sound, Phone.midlet.soundEnabled);
        assertEquals((size + 1) % 3, Phone.midlet.fontSize);
        assertEquals((face + 1) % 3, Phone.midlet.fontFace);
        assertEquals(!buffer, Phone.midlet.bufferEnabled);
    }

    @Test
    public void helpShowsTheKeysWithAMoreButton() throws Exception {
        ListItem help = (ListItem) Phone.open(2);
        assertEquals(Phone.midlet.strings[69], help.title);
        assertEquals(Phone.midlet.strings[103], help.lines[0]);
        assertEquals(Phone.midlet.strings[74], help.secondaryText);
        assertEquals(-41, help.cancelCode);
        Phone.press('0');
    }

    @Test
    public void aboutShowsVersionAndUserNumber() throws Exception {
        Phone.midlet.paramStore.put("_user", "4711");
        ListItem about = (ListItem) Phone.open(3);
        assertEquals(Phone.midlet.strings[70], about.title);
        assertTrue(about.lines[0].indexOf(" v" + Phone.midlet.version) > 0);
        assertTrue(about.lines[0].endsWith(Phone.midlet.strings[102] + "4711"));
        Phone.press('0');
        Phone.midlet.paramStore.put("_user", "0");
    }
}
