package screen;

import static org.junit.Assert.*;
import static screen.Phone.BACKUP;
import static screen.Phone.PRIMARY;

import common.CommonUtil;
import common.ParamStore;
import httpConnect.HttpClient;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online jobs, with the chat server stand-in on loopback */
public class ChatTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    @After
    public void serversUp() {
        Phone.serversUp();
        // An alert left by one test would hide the canvas from the next, and server marks persist
        // in the shared MIDlet.
        Display display = Display.getDisplay(Phone.midlet);
        if (display.getCurrent() instanceof Alert) {
            display.setCurrent(Phone.host.canvas);
        }
        if (Phone.midlet.httpClient != null) {
            java.util.Arrays.fill(Phone.midlet.httpClient.serverAvailable, true);
        }
    }

    /** Another user, who talks to the server through its own HttpClient and record store */
    static HttpClient otherUser(String store) {
        // Its own record store makes it register as a separate user.
        HttpClient other = new HttpClient(new ParamStore(store), Phone.midlet, 1, Phone.midlet.strings, 8, 1);
        other.setServers("http://" + PRIMARY, "1");
        assertEquals(102, other.sendClientInfo("", "1", new StringBuffer(), "2", true));
        return other;
    }

    /** Writes a message to everyone through the pane, the message menu and the text box */
    static void write(String text) throws Exception {
        Phone.fire(); // the message menu
        // 82 is the message menu's id.
        Phone.await("the message menu", () -> Phone.top() != null && Phone.top().id == 82);
        ChoiceItem input = (ChoiceItem) Phone.select(0);
        // Row 0 must be the text input, kind 12, whose text box takes the message.
        assertEquals(12, input.kind);
        input.textBox.setString(text);
        // OK is given straight to the text box's command, not through keys.
        input.commandAction(input.okCommand, input.textBox);
        Phone.await("the message in the pane", () -> Phone.paneText().contains(text));
    }

    @Test
    public void connectShowsTheChatWithItsStatusLine() throws Exception {
        PanelItem pane = Phone.chat();
        assertTrue(Phone.paneText().contains("entered the chat"));
        // Connecting stores a user number longer than two characters, the test Phone.start uses to
        // connect at once.
        assertTrue(Phone.midlet.paramStore.get("_user", "0").length() > 2);
        // The status line is the second background item, painted over the pane.
        MenuItem status = (MenuItem) Phone.host.backgroundItems.elementAt(1);
        assertEquals(32, status.kind);
        assertTrue(Integer.parseInt(CommonUtil.split(status.data, '^')[0]) >= 1);
        assertTrue(pane.pinned);
    }

    @Test
    public void writtenMessageReachesAnotherUserAndBack() throws Exception {
        Phone.chat();
        write("Hello from one");

        HttpClient other = otherUser("OtherUser");
        StringBuffer buffer = new StringBuffer("1|176=208");
        assertEquals(111, other.request(11, buffer));
        // Messages travel hex-encoded, so the other user's answer holds the encoded text.
        assertTrue(buffer.toString().contains(CommonUtil.encode("Hello from one", '~')));
        buffer = new StringBuffer("21|" + CommonUtil.encode("Hi from two", '~') + "=0");
        assertEquals(111, other.request(11, buffer));

        // With no item on top, '0' goes to the chat.
        Phone.press('0'); // refresh
        Phone.await("the other's message", () -> Phone.paneText().contains("Hi from two"));
    }

    @Test
    public void leftAndRightOpenTheTopAndLineMenus() throws Exception {
        Phone.chat();
        Phone.game(Canvas.LEFT);
        assertEquals(31, Phone.top().kind);
        int selected = Phone.top().selectedIndex;
        Phone.game(Canvas.RIGHT);
        // RIGHT moves the top menu's selection one row on, wrapping at itemCount.
        assertEquals((selected + 1) % Phone.top().itemCount, Phone.top().selectedIndex);
        Phone.press('0');
        assertNull(Phone.top());
        // With no menu open, RIGHT opens the line menu, id 85.
        Phone.game(Canvas.RIGHT);
        assertEquals(85, Phone.top().id);
        assertEquals(1, Phone.top().kind);
    }

    /** Opens a row of the top menu, then a row of the menu that it brings */
    static MenuItem page(int topRow, int row) throws Exception {
        Phone.chat();
        Phone.game(Canvas.LEFT);
        MenuItem menu = Phone.select(topRow);
        // A negative row returns the top menu itself.
        return row < 0 ? menu : Phone.select(row);
    }

    /** The item drawn on an image of the phone's screen size */
    static Image drawn(MenuItem item) {
        // Drawing on an off-screen image of the host's size lets pixels be checked without the
        // display.
        Image screen = Image.createImage(Phone.host.width, Phone.host.height);
        item.draw(screen.getGraphics());
        return screen;
    }

    /** Whether the item, drawn on a screen of the phone's size, shows the colour */
    static boolean shows(MenuItem item, int colour) {
        Image screen = drawn(item);
        int[] pixels = new int[Phone.host.width * Phone.host.height];
        screen.getRGB(pixels, 0, Phone.host.width, 0, 0, Phone.host.width, Phone.host.height);
        for (int i = 0; i < pixels.length; i++) {
            // getRGB gives ARGB, so alpha is masked off before comparing with the RGB colour.
            if ((pixels[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagesShowEachItemTypeThatAnswersItsKeys() throws Exception {
        // the user's profile: a text input, a list, colour levels, a date, an image
        assertEquals(12, page(2, 0).kind);
        assertEquals(1, page(2, 1).kind);
        ListItem colour = (ListItem) page(2, 2);
        assertEquals(6, colour.kind);
        String before = colour.getValue();
        // LEFT picks the blue level and UP raises it.
        Phone.game(Canvas.LEFT); // the blue level
        Phone.game(Canvas.UP);
        assertNotEquals(before, colour.getValue());
        Phone.fire();
        Phone.await("the new colour in the profile", () -> Phone.top() != null && Phone.top().kind == 1
                && Phone.top().data.contains(CommonUtil.encode("#" + colour.getValue().toUpperCase(), '~')));
        assertEquals(13, page(2, 3).kind);
        ListItem picture = (ListItem) page(2, 4);
        assertEquals(15, picture.kind);
        assertNotNull(picture.image);

        // the users online: a table that scrolls to its last row; fire shows the selected user's card
        for (int i = 0; i < 8; i++) {
            // Eight more users give the online table rows to scroll through.
            otherUser("OtherUser" + i);
        }
        ListItem online = (ListItem) page(1, -1);
        assertEquals(11, online.kind);
        Phone.choose(online.itemCount - 1);
        // The selected fill colour on screen shows the scroll brought the last row into view.
        assertTrue(shows(online, online.selectedFillColors[online.paletteIndex]));
        assertEquals(2, Phone.select(online.selectedIndex).kind);

        // private messages: a message list that comes to rest with its newest line at its bottom
        HttpClient other = otherUser("OtherUser");
        // Twelve messages addressed to this phone's user number.
        for (int i = 0; i < 12; i++) {
            other.request(11, new StringBuffer("21|" + CommonUtil.encode("psst " + i, '~') + "="
                    + Phone.midlet.paramStore.get("_user", "0")));
        }
        ListItem lines = (ListItem) page(0, -1);
        assertEquals(5, lines.kind);
        Phone.await("the newest line at the bottom", () -> {
            // Waits until the top offset plus the visible height reaches the content height, so
            // the last line is at the bottom.
            drawn(lines); // each drawing moves the list on
            return lines.scrollSteps[0] + lines.listHeight == lines.contentHeight;
        });

        // services: sound, a reminder that becomes a timer, a link, status, fallbacks
        Phone.midlet.soundEnabled = true;
        MenuItem services = page(3, -1);
        Phone.choose(0);
        Phone.fire();
        Phone.await("the sound", () -> !Phone.host.paused && Phone.top() == services);
        // The player is private, so reflection reads it.
        java.lang.reflect.Field player = Phone.midlet.getClass().getDeclaredField("player");
        player.setAccessible(true);
        assertTrue(player.get(Phone.midlet) instanceof multimedia.JavaMediaPlayer);
        assertEquals(13, page(3, 2).kind);
        ChoiceItem reminder = (ChoiceItem) Phone.top();
        // OK on the date form turns the reminder into a timer line, kind 24.
        reminder.commandAction(reminder.okCommand, reminder.dateForm);
        Phone.await("the timer line", () -> Phone.top() != null && Phone.top().kind == 24);
        DialogItem link = (DialogItem) page(3, 3);
        assertEquals(17, link.kind);
        Phone.await("the link's answer", () -> Phone.top() != link);
        assertEquals(2, page(3, 6).kind); // 104
        assertEquals("0", Phone.midlet.paramStore.get("_Status", ""));
        Phone.press('0'); // back to the services, not through the main menu, which sets status 1
        Phone.select(5); // 111
        assertEquals(1, Phone.midlet.status);
        assertEquals(-114, page(3, 7).id); // 14 without its optional class
        assertEquals(2, page(3, 8).kind); // 16 shown as text
        assertEquals(-114, page(3, 9).id); // 19 without its optional class
    }

    @Test
    public void helpMoreIsKeptInTheCache() throws Exception {
        Phone.mainMenu();
        for (int time = 0; time < 2; time++) {
            if (time == 1) { // the second time comes from the cache, with no server up
                Phone.server.setDown(PRIMARY, true);
                Phone.server.setDown(BACKUP, true);
            }
            Phone.open(2);
            // Two RIGHTs reach the help's More button.
            Phone.game(Canvas.RIGHT);
            Phone.game(Canvas.RIGHT);
            Phone.fire(); // More
            Phone.await("the help page", () -> Phone.top() != null && Phone.top().id == 511);
            // One '0' closes the page and one the help.
            Phone.press('0');
            Phone.press('0');
        }
    }

    @Test
    public void languageChangeShowsTheOtherDictionaryAfterRestart() throws Exception {
        Phone.mainMenu();
        Phone.open(1);
        MenuItem languages = Phone.select(3);
        assertEquals(-56, languages.id);
        Phone.select(1); // English
        Phone.await("the main menu in English", () -> "Main menu".equals(Phone.top().title));
        // A restart checks the dictionary loaded at start, not just the one in memory.
        Phone.restart();
        assertEquals("Main menu", Phone.mainMenu().title);
        assertEquals("English", CommonUtil.decode(Phone.midlet.languageName.toString(), '~'));

        Phone.open(1);
        Phone.select(3);
        Phone.select(0); // back to Russian
        Phone.await("the main menu in Russian", () -> "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e".equals(Phone.top().title));
    }

    @Test
    public void serverListTurnsTheFirstServerOff() throws Exception {
        Phone.mainMenu();
        Phone.open(1);
        MenuItem servers = Phone.select(5);
        assertEquals(-17, servers.id);
        // Selecting row 0 toggles the first server's flag in httpUseState.
        Phone.select(0); // the first server off
        assertEquals("0|1", Phone.midlet.httpUseState.toString());

        // with the second server down, the first one, though up, is not asked
        Phone.server.setDown(BACKUP, true);
        Phone.mainMenu();
        Phone.open(0);
        Phone.await("the error", () -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Alert);
        // Called directly to clear the alert before the main menu is needed again.
        serversUp();

        Phone.mainMenu();
        Phone.open(1);
        Phone.select(5);
        Phone.select(0); // the first server on again
        assertEquals("1|1", Phone.midlet.httpUseState.toString());
    }

    @Test
    public void noServerReachableShowsTheError() throws Exception {
        Phone.server.setDown(PRIMARY, true);
        Phone.server.setDown(BACKUP, true);
        Phone.mainMenu();
        Phone.open(0);
        Phone.await("the error", () -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(Phone.midlet).getCurrent();
        // The alert shows string 63, the same code a request gives when no server remains.
        assertEquals(Phone.midlet.strings[63], alert.getString());
    }
}
