/*
 * Drives a MIDP canvas for a scripted menu interface. On its first setSize call a background
 * thread starts; it repaints about every 140 ms and, while the idle screen is up, queues a "15|"
 * request through the midlet at a set interval. Scripts reach processScript as '&'-separated
 * records of '|'-separated fields. Each record becomes a MenuItem through createItem, which pushes
 * it on the activeItems stack, reuses an existing instance, or pins it in backgroundItems by kind.
 * Key presses become numeric event codes delivered to the top stack item, while negative codes run
 * locally in executeCommand and onResult takes answers for items and pops dialogs. The processing
 * flag, set while a script is parsed, blocks both input and repainting, and createItem needs the
 * font that initMenu creates on the third visible frame.
 */
package screen;

import java.util.Random;
import java.util.Vector;

import ixteza.IxtezaMidlet;
import common.CommonUtil;
import httpConnect.HttpClient;
import graphics.ScreenListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// All painting, input and screen state related things.
public final class ScreenHost implements Runnable {

    // Main loop flag
    public boolean running;

    /**
     * Built by CommonUtil.createCanvas; the same object is a ScreenListener bound to this host in
     * the constructor, and run compares it with the display's current screen to decide whether to
     * draw.
     */
    public Canvas canvas;
    Display display;
    /**
     * Midlet holding the shared settings read and changed here (buffer, font, sound, status, HTTP
     * state) and the request queue used for idle and menu requests.
     */
    private IxtezaMidlet config;

    /**
     * Read by fixed index; labels[16] is shown for an enabled setting and labels[17] for a
     * disabled one, and the server list compares rows against these two texts.
     */
    String[] labels; // UI text labels

    // Separators for data tokens in various strings
    char fieldSeparator = '|';
    /**
     * itemSeparator splits a script into records, and fieldSeparator splits one record into its
     * twelve fields.
     */
    char itemSeparator = '&';
    /**
     * Joins a cached record to its absolute expiry time in processScript.
     */
    char nameValueSeparator = ':';
    /**
     * Passed to CommonUtil.convertParams by command -6.
     */
    char listSeparator = '~';
    /**
     * Separates list entries inside item data, while valueSeparator separates the columns of one
     * entry, e.g. "1=<label>=<state>=sound^2=<label>=<size>=".
     */
    char groupSeparator = '^';
    char valueSeparator = '=';
    /**
     * Used only in the text of main menu choice 5.
     */
    char lineBreak = '\r';


    /**
     * Read once per frame by paintItems; while true every background and stack item is redrawn,
     * after which it is cleared. Every stack change sets it.
     */
    public boolean needsRedraw = true; // Request full screen repaint
    /**
     * Handed to each new item's init. It is set to the midlet for types 16, 17 and 18, read as a
     * byte array by type 107, and reset to null after a processScript run with doStore.
     */
    public Object attachment = null;

    /**
     * Stack of MenuItem; the last element is the visible, focused item and the only one that
     * receives keys while the stack is not empty.
     */
    Vector activeItems = new Vector();
    /**
     * Items drawn beneath the stack every frame; addPinnedItem keeps one per kind.
     */
    Vector backgroundItems = new Vector();

    /**
     * Makes setSize start the loop thread only once.
     */
    private boolean started = false;

    public boolean paused = false;
    public boolean waiting = false;
    public boolean inputLocked = false;
    public boolean errorShown = false;
    /**
     * True while the idle screen is shown; it allows the periodic idle request and gives focus to
     * background items.
     */
    boolean idle = false;

    /**
     * Canvas size from setSize, used for item layout and for the off-screen image.
     */
    int width, height;

    /**
     * Present only while config.bufferEnabled; paint draws into it and then copies it to the
     * screen.
     */
    public Image buffer;
    private Graphics bufferGraphics;

    /**
     * Null until initMenu runs; createItem reads its height, so items can be built only
     * afterwards.
     */
    Font font = null;

    /**
     * Compared with the frame start in run; a processScript call with doStore pushes it forward,
     * so the next idle request comes only after a full quiet interval.
     */
    private long nextIdleTime = 0; // Next time an idle request is sent

    /**
     * Set by item type 110, whose data is in seconds: "30" gives 30000.
     */
    private int idleTimeoutMs = 45000; // Interval between idle requests

    /**
     * Set from the data of command -20, and appended to the pending text when the result code is
     * 82.
     */
    String lastInput = ""; // Last command input

    /**
     * Replayed by command -20. While it is set, the main menu gets a close button and onResult may
     * pop screens for result code -1.
     */
    private String idleScript = null; // Script stored from type 33 items
    private String alternateScript = null; // Script stored from type 31 items


    /**
     * Last result with a type above 1. They are kept until the next processScript, which files
     * cached records under them and then clears them.
     */
    private int pendingType = 0, pendingCode = 0;
    private String pendingText = "", phoneNumber = "", accessCode = "";
    /**
     * 1 when onResult has already popped a type 12 or 13 dialog, so the pops that follow ask for
     * one item fewer.
     */
    private int dialogOffset = 0; // Item count to pop between dialogs

    /**
     * For command -321 there is one state label per server URL; for -33 each entry is a language
     * record whose '=' fields are its id and its name.
     */
    private String[] selections; // Used to track multiselect items and update item data
    private String endScript = null; // Script stored from item code 85
    private boolean awaitingResult = false; // Set while an item waits for its result
    private boolean processing = false; // Set while a script is processed

    /**
     * Four rows of {item code, selected index}, newest first, used to restore the cursor when a
     * type 1 or 11 item with that code is rebuilt.
     */
    int[][] recentActions = new int[4][2];
    /**
     * Copied from a focused type 31 item on each frame, so a rebuilt type 31 item keeps its
     * cursor.
     */
    private int lastIndex = 0; // Selected index of the type 31 item

    public ScreenHost(Display display, String[] labels, IxtezaMidlet config) {
        this.labels = labels;
        this.display = display;
        this.config = config;
        // The returned object must be both a Canvas and a ScreenListener, since both casts rely on
        // it.
        Object created = CommonUtil.createCanvas(this);
        canvas = (Canvas) created;
        ((ScreenListener) created).setScreen(this);
        display.setCurrent(canvas);
    }

    /**
     * Draws into the off-screen image when buffering is on and then copies it at the top-left
     * corner; otherwise it draws straight onto the given Graphics. Exceptions and errors are
     * dropped, so a failing item leaves the frame partly drawn instead of escaping the paint call.
     */
    public final void paint(Graphics graphics) {
        try {
            // Method is invoked many times per second!
            paintItems(config.bufferEnabled ? bufferGraphics : graphics);
            if (config.bufferEnabled) {
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        } catch (Error err) {
        }
    }

    /**
     * Draws three layers in order: background items, the stack below its top, and the top item. On
     * frames without a redraw request only the top item and focused kind 30 or 32 background items
     * are drawn again.
     */
    private void paintItems(Graphics g) {
        // Read once, so every layer in this frame uses the same decision.
        boolean redraw = needsRedraw;

        MenuItem item = null;
        boolean hasActiveItems = activeItems.size() > 0;

        for (int a = 0; a < backgroundItems.size(); a++) {
            if ((item = itemAt(backgroundItems, a)) != null) {
                int type = item.kind;
                // Kinds 30 and 32 lose focus whenever a stack item is shown; every other
                // background item, and these two kinds when the stack is empty, take their focus
                // from idle.
                if (hasActiveItems && (type == 30 || type == 32)) {
                    item.focused = false;
                } else {
                    item.focused = idle;
                }
                // Focused kind 30 and 32 items are drawn on every frame; other background items
                // are drawn only on a full redraw.
                if (redraw || (type == 30 || type == 32) && item.focused) {
                    item.draw(g);
                }
            }
        }

        //Redraw stack contents only when changing item (e.g. returning from submenu)
        if (redraw) {
            // Stops one short of the top, which is drawn below with focus.
            for (int a = 0; a < activeItems.size() - 1; a++) {
                if ((item = itemAt(activeItems, a)) != null) {
                    item.focused = false;
                    item.draw(g);
                }
            }
        }

        if ((item = topItem(activeItems)) != null) {
            item.focused = true;
            // lastIndex follows the cursor of a visible type 31 item.
            if (item.kind == 31) {
                lastIndex = item.selectedIndex;
            }
            item.draw(g);
        }

        if (redraw) {
            needsRedraw = false;
        }
    }

    /**
     * Maps a raw key to an event code: pound and fire give 105, star 115, zero 114, left, right,
     * up and down give 101 to 104, and the raw codes listed below give 110 or 111; any other key
     * gives 0. The item receives the raw key as well.
     */
    public final void keyPressed(int key) {
        // Keys are dropped while a script is being processed or while paused.
        if (!processing && !paused) {
            int event = 0;
            switch (key) {
                case Canvas.KEY_POUND:
                    event = 105;
                    break;
                case Canvas.KEY_STAR:
                    event = 115;
                    break;
                case Canvas.KEY_NUM0:
                    event = 114;
                    break;
                default:
                    switch (canvas.getGameAction(key)) {
                        case Canvas.UP:
                            event = 103;
                            break;
                        case Canvas.LEFT:
                            event = 101;
                            break;
                        case Canvas.RIGHT:
                            event = 102;
                            break;
                        case Canvas.DOWN:
                            event = 104;
                            break;
                        case Canvas.FIRE:
                            event = 105;
                            break;
                        default:
                            // These raw codes have no game action here; the first set gives 110
                            // and the second 111.
                            if (key == -6 || key == 21 || key == -21 || key == 57345 || key == -1 || key == -202) {
                                event = 110;
                            }
                            if (key == -7 || key == 22 || key == -22 || key == 57346 || key == -20 || key == -4 || key == -203) {
                                event = 111;
                            }
                            break;
                    }
                    break;
            }

            // Pass input data only to visible item - top item
            if (activeItems.size() > 0) {
                ((MenuItem) activeItems.lastElement()).keyPressed(event, key);
            } else {
                // With an empty stack only background kind 30 items get the key, each of them in
                // list order.
                for (int a = 0; a < backgroundItems.size(); a++) {
                    if (((MenuItem) backgroundItems.elementAt(a)).kind == 30) {
                        ((MenuItem) backgroundItems.elementAt(a)).keyPressed(event, key);
                    }
                }
            }
        }
    }

    /**
     * Reads the canvas size again, which starts the loop on the first call, and forces a full
     * repaint.
     */
    public final void show() {
        setSize(canvas.getWidth(), canvas.getHeight());
        needsRedraw = true;
        waiting = false;
    }


    /**
     * Only stores the size; the off-screen image is not resized here, so updateBuffer has to run
     * afterwards to match a new size.
     */
    public final void setSize(int width, int height) { // Init screen
        this.width = width;
        this.height = height;

        if (!started) { // Start the loop
            started = true;
            running = true;
            // The thread runs until running is cleared, which command -500 does.
            new Thread(this).start(); // Main loop thread
        }
    }

    /**
     * Creates the buffer and the font from the midlet settings, then the full-screen type 25 list
     * item with id -25 and event -48. The arithmetic maps settings 0, 1 and 2 to the MIDP faces 0,
     * 32 and 64 (system, monospace, proportional) and the sizes 0, 8 and 16 (medium, small,
     * large).
     */
    final void initMenu() {
        updateBuffer();

        font = Font.getFont(config.fontFace * 32, Font.STYLE_PLAIN, config.fontSize * 8);
        // The data is a single list entry of '='-separated fields, one of them labels[8].
        createItem(-25, "", 25, 1, 0, "", false, "", -48, "", 0,
                "first0" + valueSeparator + "0" + valueSeparator + "first" + valueSeparator + "ff6600"
                        + valueSeparator + valueSeparator + "0" + valueSeparator + labels[8] + valueSeparator + "0",
                0, 0, 0, 0, false, 0, false);
    }

    public final void run() {
        // Priority 7 is above Thread.NORM_PRIORITY, which is 5.
        Thread.currentThread().setPriority(7);
        int frames = 0;
        while (running) {
            long startTime = System.currentTimeMillis(); //milliseconds

            // Turn off the graphics if screen is hidden.
            if (display.getCurrent() == canvas && !processing) {
                // frames counts visible frames, so the menu is built only on the third one.
                if (frames == 2) {
                    initMenu();
                }
                frames++;

                // The timer is rescheduled at every expiry, even when the request is suppressed,
                // so the next check waits a full interval.
                if (nextIdleTime < startTime) {
                    nextIdleTime = startTime + idleTimeoutMs;
                    if (!paused && !inputLocked && idle && !waiting && !awaitingResult) {
                        // The idle request goes out only while the idle screen is up and nothing
                        // is paused, locked or waiting for a result.
                        config.enqueue("15|", null, 110, 0);
                    }
                }

                // serviceRepaints returns after the pending paint has run, so the frame time
                // measured below includes drawing.
                canvas.repaint();
                canvas.serviceRepaints();
            }

            // Aim for 7,2 FPS or better
            long timeDiff = System.currentTimeMillis() - startTime;
            // Example: a 40 ms frame sleeps 100 ms, keeping a period of 140 ms; a frame of 115 ms
            // or more still sleeps 25 ms.
            CommonUtil.sleep(timeDiff < 115 ? 140 - timeDiff : 25);
        }
    }

    /**
     * Clears the waiting flags and pops a type 12 or 13 dialog with this code, then remembers list
     * cursors and pops the screen for types 0 and 1. After that it runs a local command for
     * negative types, or hands types above 1 to the midlet's cache handler. A type 0 or 1 result
     * with code -1 and no idle script pops nothing.
     */
    public final void onResult(int code, int type, String text, Object attachment) { // Got result for some item
        awaitingResult = false;
        waiting = false;
        MenuItem item = null;
        // item keeps the match even when the kind test fails, so below it can be any active item
        // with this code.
        if ((item = findItemById(activeItems, code)) != null && (item.kind == 12 || item.kind == 13)) {
            removeItems(1);
            dialogOffset = 1;
        } else {
            dialogOffset = 0;
        }
        // Store recently selected item index for return on next refresh
        if (item != null && (item.kind == 1 || item.kind == 11)) {
            // Reuses the row that already holds this code; otherwise rows shift down and the last
            // one is dropped. Example: rows {A,B,C,D} with new code E become {E,A,B,C}, while code
            // C updates row 2 in place.
            int slot = 0;
            for (int a = 0; a < recentActions.length; a++) {
                if (recentActions[a][0] == code) {
                    slot = a;
                    break;
                }
            }
            if (slot == 0) {
                for (int a = recentActions.length - 1; a > 0; a--) {
                    recentActions[a][0] = recentActions[a - 1][0];
                    recentActions[a][1] = recentActions[a - 1][1];
                }
            }
            recentActions[slot][0] = code;
            recentActions[slot][1] = item.selectedIndex;
        }

        // Remove any non-dialog screens after
        if ((type == 1 || type == 0) && (idleScript != null || code != -1)) {
            // With dialogOffset 1 the dialog pop above already counts, so 1 - 1 pops nothing more.
            removeItems(1 - dialogOffset);
            if (code == -1) {
                // Result code -1 with an idle script present returns to the idle screen.
                idle = true;
            }
        }

        if (type < 0) {
            executeCommand(type, text);
        }
        if (type > 1) {
            pendingCode = code;
            pendingType = type;
            pendingText = text;
            // Example: with the last -20 input "abc", text "x" becomes "x|abc".
            if (code == 82) {
                pendingText += fieldSeparator + lastInput;
            } // Store input field value
            config.handleCached(code, type, pendingText, attachment);
        }
    }

    /**
     * Builds or reuses a MenuItem for the numeric type and adjusts its size, position and
     * selection per type. It then calls init and places the item: pinned items replace a
     * background item of the same kind, and the others are pushed unless reused. Several types
     * only act (pop, play sound, change settings) and build nothing.
     */
    private int createItem(int id, String title, int type, int style, int cacheMinutes, String iconName, boolean keepBelow, String label, int event,
                           String secondaryLabel, int secondaryEvent, String data, int width, int height, int x, int y, boolean fitToContent, int selected, boolean hasCloseButton) {
        //Create new display item
        MenuItem item = null;
        // Cleared only for type 5, whose existing instance is initialised again in place rather
        // than pushed a second time.
        boolean addToActionStack = true;
        int fontHeight = font.getHeight();

        // Process item content based on item type
        switch (type) {
            default:
                break;
            case 16: // Load optional item, else show the text as list item
                boolean loaded = false;
                try {
                    if (CommonUtil.optionalApisEnabled()) { //fast fail check
                        // Loaded by name only when optional APIs are enabled, and attachment gives
                        // it the midlet; any failure falls back to a list.
                        item = (MenuItem) Class.forName("screen.a").newInstance();
                        loaded = true; //check passed
                        attachment = config;
                    }
                } catch (Exception ex) {
                }
                if (!loaded) { //loading failed
                    // The fallback shows the second '=' field of the data as a type 2 list.
                    String[] segments = CommonUtil.split(data, valueSeparator);
                    data = segments[1];
                    type = 2;
                    item = new ListItem();
                }
                break;
            case 6:
            case 2:
            case 15:
            case 25:
                item = new ListItem();
                // Types 15 and 25 fill the whole screen.
                if (type == 15 || type == 25) {
                    width = this.width;
                    height = this.height;
                    x = 0;
                    y = 0;
                }
                break;
            case 5:
                if ((item = findItemByKind(activeItems, type)) == null) {
                    item = new ListItem();
                } else {
                    addToActionStack = false;
                }
                break;
            case 11:
                item = new ListItem();
                // Restores the saved cursor for this id from recentActions, or 0 when there is
                // none.
                selected = lookupSlot(id);
                break;
            case 12:
                // awaitingResult holds back idle requests until onResult arrives.
                awaitingResult = true;
                item = new ChoiceItem();
                break;
            case 13:
                awaitingResult = true;
                item = new ChoiceItem();
                break;
            case 14:
                awaitingResult = true;
                boolean videoSupported = false;
                try {
                    if (CommonUtil.optionalApisEnabled()) { //fast fail check
                        // VideoControl is looked up first, so a missing media API fails before the
                        // item class loads. On failure command -114 shows its dialog and no item
                        // is added.
                        Class.forName("javax.microedition.media.control.VideoControl");
                        item = (MenuItem) Class.forName("screen.i").newInstance();
                        videoSupported = true; //check passed
                    }
                } catch (Exception ex) {
                }
                if (!videoSupported) {
                    executeCommand(-114, null);
                }
                break;
            case 18:
            case 17:
                item = new DialogItem();
                attachment = config;
                break;
            case 104:
                // Resets the status to 0 in both the parameter store and the midlet field, then
                // shows the data as a plain list.
                config.paramStore.put("_Status", "0");
                config.status = 0;
                type = 2;
                item = new ListItem();
                break;
            case 19:
                boolean messagingSupported = false;
                try {
                    if (CommonUtil.optionalApisEnabled()) { //fast fail check
                        Class.forName("javax.wireless.messaging.MessageConnection");
                        Class.forName("javax.wireless.messaging.TextMessage");
                        item = (MenuItem) Class.forName("screen.g").newInstance();
                        messagingSupported = true; //check passed
                    }
                } catch (Exception ex) {
                }
                if (!messagingSupported) { // Send method failed
                    executeCommand(-114, null);
                }
                break;
            case 105:
                // When a Number setting exists, the data becomes text from labels 105 to 109 with
                // the code, number and price filled in, and the event becomes -81, which builds
                // the type 19 item; without it the data is shown unchanged.
                phoneNumber = CommonUtil.getSetting(config, "Number", "");
                if (phoneNumber.length() > 0) {
                    event = -81;
                    String text = labels[105];
                    accessCode = CommonUtil.getSetting(config, "Code", "");
                    if (accessCode.length() > 0) {
                        text += labels[106] + accessCode;
                    }
                    data = text + labels[107] + phoneNumber;
                    String str = CommonUtil.getSetting(config, "Price", "");
                    if (str.length() > 0) {
                        data += labels[109] + str;
                    }
                }
                type = 2;
                item = new ListItem();
                break;
            case 101:
                // Pops the number of items given in data, one fewer after onResult popped a
                // dialog: "3" then pops 2.
                removeItems(Integer.parseInt(data) - dialogOffset);
                break;
            case 102:
                config.playSound("/" + data + ".mid", "audio/midi", 1, null);
                break;
            case 107:
                // Plays the byte array in attachment, with data as the content type.
                config.playSound("", data, 1, (byte[]) this.attachment);
                break;
            case 24:
                item = new PanelItem(); // Dynamic timer
                width = this.width;
                height = fontHeight;
                x = 0;
                // A strip one font line high at the bottom: with a height of 320 and a font height
                // of 16, y is 304.
                y = this.height - fontHeight;
                fitToContent = false;
                break;
            case 30:
                // Reused when a kind 30 item already exists; addPinnedItem then removes it and
                // inserts it again at the same position.
                if ((item = findItemByKind(backgroundItems, type)) == null) {
                    item = new PanelItem();
                }
                width = this.width;
                height = this.height;
                x = 0;
                y = 0;
                break;
            case 31:
                item = new PanelItem();
                // A strip at the top: with a font height of 16 the height is 24 + 16 + 5 = 45.
                height = 24 + fontHeight + 5;
                width = this.width;
                x = 0;
                y = 0;
                // Starts at the cursor of the last type 31 item that paintItems saw.
                selected = lastIndex;
                break;
            case 110:
                // Example: data "60" gives 60000 ms.
                idleTimeoutMs = Integer.parseInt(data) * 1000;
                break; // Idle interval in seconds
            case 111:
                config.paramStore.put("_Status", data);
                config.status = Integer.parseInt(data);
                break;
            case 32:
                item = new PanelItem();
                width = this.width;
                height = fontHeight;
                x = 0;
                y = 2;
                break;
            case 33:
                // Falls through, so a type 33 record builds a type 1 text item.
                type = 1; // Convert to text item
            case 1:
                item = new TextItem(); // Text item
                selected = lookupSlot(id);
                break;
        }

        if (item != null) {
            // Passes both the screen size and the item box; init decides pinned, which is read
            // right after it.
            item.init(display, this, id, title, type, style, cacheMinutes, iconName, label, event, secondaryLabel, secondaryEvent, data, this.width, this.height, width, height, x, y,
                    font, fitToContent, selected, this.attachment, hasCloseButton);
            // keepBelow replaces the current top: it is popped before the new item is added.
            if (keepBelow) {
                removeItems(1); //Pop old instance
            }
            if (item.pinned) {
                addPinnedItem(item, type);
            } else if (addToActionStack) {
                activeItems.addElement(item); //push item to stack
            }
        }

        needsRedraw = true;
        // The index of the stack top, whatever was built; -1 when the stack is empty.
        return activeItems.size() - 1;
    }

    /**
     * Returns the saved cursor for a code, or 0 when none of the four rows holds it.
     */
    private int lookupSlot(int code) {
        // Return remembered selected item index
        int result = 0;
        for (int a = 0; a < recentActions.length; a++) {
            if (recentActions[a][0] == code) {
                result = recentActions[a][1];
                break;
            }
        }
        return result;
    }

    /**
     * Handles local negative command codes and the HttpClient progress codes. Many cases build a
     * built-in screen as a script string and pass it to processScript(false, ...), so nothing is
     * cached. Others pop stack items, change midlet settings, or start midlet requests with a
     * numeric request kind.
     */
    public final void executeCommand(int command, String data) { // Handle a local command
        switch (command) {
            case -500: // Exit
                // Stops the loop before the midlet is destroyed.
                running = false;
                config.destroyApp(false);
                break;
            case -332:
                // Pops three items, then rebuilds the main menu.
                removeItems(3);
                executeCommand(-1, "0");
                break;
            case -331: // Select language
                config.chosenLanguageId = data;
                // Finds the name whose first '=' field matches the chosen id; selections is
                // released afterwards.
                for (int a = 0; a < selections.length; a++) {
                    String[] selection = CommonUtil.split(selections[a], valueSeparator);
                    if (selection[0].compareTo(data) == 0) {
                        config.chosenLanguageName = selection[1];
                        break;
                    }
                }
                selections = null;
                config.startRequest(data, 6);
                break;
            case -322: // Swap state and return for refresh
                config.httpUseState.delete(0, config.httpUseState.length());
                // Toggles the chosen row between labels[16] and labels[17].
                selections[Integer.parseInt(data)] = (selections[Integer.parseInt(data)].compareTo(labels[16]) == 0 ? labels[17] : labels[16]);
                for (int a = 0; a < selections.length; a++) {
                    // Rebuilds the state string with 1 for labels[16] and 0 otherwise: rows on,
                    // off, on give "|1|0|1", and the leading separator is removed below.
                    config.httpUseState.append(fieldSeparator + String.valueOf(selections[a].compareTo(labels[16]) == 0 ? 1 : 0));
                }
                config.httpUseState.deleteCharAt(0);
                removeItems(1);
                executeCommand(-321, data); // Refresh screen
                break;
            case -321: // Refresh server select screen
                // Saves the current URL and state strings before the list is rebuilt.
                config.httpClient.save(config.httpUrls.toString(), config.httpUseState.toString());
                // Build and display server list
                String[] states = CommonUtil.split(config.httpUseState.toString(), fieldSeparator);
                String[] urls = CommonUtil.split(config.httpUrls.toString(), fieldSeparator);
                selections = new String[urls.length];
                for (int a = 0; a < selections.length; a++) {
                    selections[a] = labels[16];
                }
                // Rows default to on; only an explicit "0" turns one off, and rows beyond the
                // saved states stay on.
                for (int a = 0; a < Math.min(selections.length, states.length); a++) {
                    if (states[a].compareTo("0") == 0) {
                        selections[a] = labels[17];
                    }
                }
                String serverList = "";
                for (int a = 0; a < selections.length; a++) {
                    // Each row is "^index=url=state=", e.g. "^0=<url>=<label>="; the first '^' is
                    // cut off below.
                    serverList += "" + groupSeparator + a + valueSeparator + urls[a] + valueSeparator + selections[a] + valueSeparator;
                }
                serverList = serverList.substring(1);
                // The selected row comes from data, so the cursor stays on the toggled server.
                createItem(-17, labels[82], 1, 1, 0, "sicon", false, labels[77], -322, labels[1], 1, serverList, width, height, 0, 0, true, Integer.parseInt(data), true);
                break;
            case -210:
                config.enqueue("15|", null, 100, 0);
                break;
            case HttpClient.progressItem:
            case HttpClient.dataProgressItem:
                // Counts down to now plus the HTTP timeout in seconds, so 30 gives now + 30000 ms;
                // data is the message shown.
                showTimer(System.currentTimeMillis() + config.httpClient.timeout * 1000L, data);
                break;
            case -200: // Repaint display
                needsRedraw = true;
                break;
            case -113:
                // Falls through: -113 pops the top and then shows the same dialog as -114.
                removeItems(1);
            case -114:
                // Script fields: code -114, type 2, style 1, title labels[14], no expiry, no
                // keepBelow, event 1 labelled labels[20], no second action, icon "excl", text
                // labels[73].
                processScript(false, "-114|2|1|" + labels[14] + "|0|0|1|" + labels[20] + "|0||excl|" + labels[73]);
                break;
            case -116:
                // Falls through to -117 after the pop, showing data as the text.
                removeItems(1);
            case -117:
                processScript(false, "-117|2|1|" + labels[14] + "|0|0|1|" + labels[20] + "|0||excl|" + data);
                break;
            case -115:
                removeItems(1);
                processScript(false, "-115|2|1|" + labels[14] + "|0|0|1|" + labels[20] + "|0||excl|" + labels[86]);
                break;
            case -81: // Send sms
                // A type 19 item whose data is the number and the code joined by '='.
                processScript(false, "-81|19|1||0|1|-200||0|||" + phoneNumber + "=" + accessCode + "=");
                break;
            case -61:
                removeItems(1);
                executeCommand(-1, "");
                processScript(false, "-55|2|1|" + labels[71] + "|0|0|1|" + labels[1] + "|0||excl|" + data);
                break;
            case -48:
                removeItems(1);
                // A stored _user value longer than two characters leads straight to main menu
                // choice 1; otherwise the main menu is shown.
                if (config.paramStore.get("_user", "0").length() > 2) {
                    clearTopAndWait();
                    executeCommand(-3, "1");
                } else {
                    executeCommand(-1, "0");
                }
                // Then show the background items as for -50
            case -50:
                // Builds the kind 32 strip and the kind 30 full-screen panel, whose events are -20
                // and -40, so they replay the idle and end scripts.
                processScript(false, "501|32|1||0|0|0||0|||0^0");
                processScript(false, "11|30|9||0|0|-20||-40|||0^1=2EBB03=icon=" + labels[88] + "=" + labels[87]);
                break;
            case -41:
                config.startRequest("", 7);
                break;
            case -40:
                if (endScript != null) {
                    processScript(false, endScript);
                }
                break;
            case -33:
                // Show language selection list
                String languageList = "";
                // data is a '|'-separated list of language records, kept in selections for -331.
                selections = CommonUtil.split(data, fieldSeparator);
                for (int a = 0; a < selections.length; a++) {
                    languageList += "" + groupSeparator + selections[a] + valueSeparator;
                }
                languageList = languageList.substring(1);
                // The list's event is -331, which receives the chosen entry's id.
                processScript(false, "-56|1|1|" + labels[61] + "|0|0|-331|" + labels[83] + "|1|" + labels[20] + "|sicon|" + languageList);
                break;
            case -30:
                if (alternateScript != null) {
                    processScript(false, alternateScript);
                }
                break; // Menu alternate
            case -20:
                if (idleScript != null) {
                    // Stores the text for result code 82 before the idle script runs.
                    lastInput = data;
                    processScript(false, idleScript);
                }
                break;
            case -6:
                removeItems(1);
                // Drops the final character, then converts the '~'-separated params for request
                // kind 2.
                data = data.substring(0, data.length() - 1); // Strip last char
                config.startRequest(CommonUtil.convertParams(data, listSeparator), 2);
                break;
            case -5: // Preference selected
                // data is the id of the chosen row in the -4 list.
                switch (Integer.parseInt(data)) {
                    case 1: // Sound
                        removeItems(1);
                        config.soundEnabled = !config.soundEnabled;
                        // Sound cannot be switched on while the midlet reports sound as not ready.
                        if (!config.soundReady) {
                            config.soundEnabled = false;
                        }
                        executeCommand(-4, "0");
                        break;
                    case 2: // Font size
                        // Cycles 0, 1, 2, 0. The font is rebuilt, up to eight items are popped,
                        // and the main menu, the preferences with the cursor at index 1, and the
                        // background items are built again with the new font.
                        config.fontSize++;
                        if (config.fontSize > 2) {
                            config.fontSize = 0;
                        }
                        font = Font.getFont(config.fontFace * 32, Font.STYLE_PLAIN, config.fontSize * 8);
                        removeItems(8);
                        executeCommand(-1, "0");
                        executeCommand(-4, "1");
                        executeCommand(-50, "");
                        break;
                    case 3: // Font face
                        config.fontFace++;
                        if (config.fontFace > 2) {
                            config.fontFace = 0;
                        }
                        font = Font.getFont(config.fontFace * 32, Font.STYLE_PLAIN, config.fontSize * 8);
                        removeItems(8);
                        executeCommand(-1, "0");
                        executeCommand(-4, "2");
                        executeCommand(-50, "");
                        break;
                    case 4:
                        config.startRequest("", 5);
                        break;
                    case 5: // Screen buffer
                        removeItems(1);
                        config.bufferEnabled = !config.bufferEnabled;
                        // Creates or drops the off-screen image at once, so paint switches mode on
                        // the next frame.
                        updateBuffer();
                        executeCommand(-4, "4");
                        break;
                    case 6:
                        config.startRequest("", 3);
                        break;
                    default:
                        break;
                }
                break;
            case -4: // Show pref screen
                // Six rows: sound, font size, font face, language, buffer, and a last row whose
                // label starts with '_'. The size and face texts come from labels 91 and 95 plus
                // the setting, and data is the index of the row to select.
                createItem(-3, labels[68], 1, 1, 0, "sicon", false, labels[77], -5, labels[1], 1, "1" + valueSeparator + labels[78] + valueSeparator + (config.soundEnabled ? labels[16] : labels[17]) + valueSeparator + "sound" + groupSeparator + "2" + valueSeparator + labels[90] + valueSeparator + labels[91 + config.fontSize] + valueSeparator + groupSeparator + "3" + valueSeparator + labels[94] + valueSeparator + labels[95 + config.fontFace] + valueSeparator + groupSeparator + "4" + valueSeparator + labels[79] + valueSeparator + config.languageName.toString() + valueSeparator + groupSeparator + "5" + valueSeparator + labels[80] + valueSeparator + (config.bufferEnabled ? labels[16] : labels[17]) + valueSeparator + groupSeparator + "6" + valueSeparator + "_" + labels[81] + valueSeparator + valueSeparator + "", width, height, 0, 0, true, Integer.parseInt(data), true);
                break;
            case -3: // Main menu selection
                // data is the id of a main menu row.
                switch (Integer.parseInt(data)) {
                    case 3: // Preferences
                        executeCommand(-4, "0");
                        break;
                    case 4:
                        processScript(false, "-51|2|1|" + labels[69] + "|0|0|1|" + labels[20] + "|-41|" + labels[74] + "|info|" + labels[103]);
                        break;
                    case 5:
                        processScript(false, "-52|2|2|" + labels[70] + "|0|0|1|" + labels[1] + "|0||info|" + labels[101] + lineBreak + lineBreak + labels[100] + " v" + config.version + lineBreak + labels[102] + config.paramStore.get("_user", "0"));
                        break;
                    case 6:
                        // A type 12 dialog whose event is -6.
                        processScript(false, "-53|12|1|" + labels[75] + "|0|0|-6|" + labels[1] + "|1|" + labels[20] + "||=16=");
                        break;
                    case 7: // Exit
                        executeCommand(-500, "0");
                        break;
                    case 8:
                        processScript(false, "-54|105|2|" + labels[98] + "|0|0|1|" + labels[110] + "|0||excl|");
                        break;
                    case 1: // Connect, with the screen size
                        // Sends the screen size as "width=height", e.g. "240=320".
                        config.startRequest("" + width + valueSeparator + height, 1);
                        break;
                    default:
                        break;
                }
                break;
            case -1: // Main menu
                // The menu is built only when none is on the stack; otherwise, with an idle
                // script, up to eight items are popped back to the idle screen.
                if (findItemById(activeItems, command) == null) {
                    idle = false;
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    config.status = 1;
                    // A centred box three quarters of the screen in size: a width of 240 gives 180
                    // at x 30. The icon name is picked at random, and a close button appears when
                    // an idle script exists.
                    createItem(command, labels[72], 1, 1, 0, (random.nextInt() & 1) == 0 ? "male" : "female", false, labels[1], -3, " " + labels[6] + " ", -500,
                            "1" + valueSeparator + labels[66] + valueSeparator + groupSeparator + "3" + valueSeparator + labels[68] + valueSeparator + groupSeparator + "4" + valueSeparator + labels[69] + valueSeparator + groupSeparator + "5" + valueSeparator + labels[70]
                                    + ((config.status == 0 ? "" + valueSeparator + groupSeparator + "6" + valueSeparator + labels[71] + valueSeparator : "" + valueSeparator) + (config.status == 0 && CommonUtil.getSetting(config, "Number", "").length() > 0 ? groupSeparator + "8" + valueSeparator + labels[98] + valueSeparator : "") + groupSeparator + "7" + valueSeparator + labels[6] + valueSeparator),
                            width * 3 / 4, height * 3 / 4, (width - width * 3 / 4) / 2, (height - height * 3 / 4) / 2, false, 0, idleScript != null);
                } else {
                    if (idleScript != null) {
                        // Pop all pane items and show idle pinned item
                        removeItems(8);
                        idle = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first item with this id, or null.
     */
    private MenuItem findItemById(Vector itemList, int id) {
        MenuItem retval = null, item = null;
        for (int a = 0; a < itemList.size(); a++) {
            item = itemAt(itemList, a);
            if (item.id == id) {
                retval = item;
                break;
            }
        }
        return retval;
    }

    /**
     * Returns the first item of this kind, or null.
     */
    private MenuItem findItemByKind(Vector itemList, int kind) {
        MenuItem retval = null, item = null;
        for (int a = 0; a < itemList.size(); a++) {
            item = itemAt(itemList, a);
            if (item.kind == kind) {
                retval = item;
                break;
            }
        }
        return retval;
    }

    /**
     * Pops from the top. Asking for more items than the stack holds leaves it empty, and 0 or less
     * pops nothing. A full redraw is always requested.
     */
    private void removeItems(int howMany) {
        MenuItem d = null;
        for (int a = 0; a < howMany; a++) {
            // Remove item and reset state
            d = topItem(activeItems);
            activeItems.removeElement(d);
        }
        needsRedraw = true;
    }

    /**
     * Removes every background item of this kind and inserts the new one where the last of them
     * sat, or at index 0 (drawn first) when none matched.
     */
    private void addPinnedItem(MenuItem item, int kind) {
        // Replace an item of the same kind in the background list
        MenuItem temp = null;
        int destIndex = 0;
        for (int a = 0; a < backgroundItems.size(); a++) {
            temp = itemAt(backgroundItems, a);
            if (temp.kind == kind) {
                backgroundItems.removeElement(temp);
                destIndex = a;
            }
        }
        try {
            // An index out of range is dropped, leaving the item unpinned.
            backgroundItems.insertElementAt(item, destIndex);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null rather than throwing for an index past the end.
     */
    private MenuItem itemAt(Vector itemList, int index) {
        MenuItem retval = null;
        try {
            retval = ((MenuItem) itemList.elementAt(index));
        } catch (Exception ex) { // Items can potentially disappear at any time
        }
        return retval;
    }

    /**
     * Returns null for an empty list.
     */
    private MenuItem topItem(Vector itemList) {
        MenuItem retval = null;
        try {
            retval = ((MenuItem) itemList.lastElement());
        } catch (Exception ex) { // Items can potentially disappear at any time
        }
        return retval;
    }

    public final void clearTopAndWait() {
        // Remove the two top items and return to idle state
        removeItems(2);
        idle = true;
    }

    /**
     * Parses records and builds items. With doStore, records of types 31 and 33 and of code 85 are
     * only stored for replay, expiring records are cached under the pending result, and the idle
     * timer restarts. Fields in order: code, type, style, title, expiry minutes, keepBelow flag,
     * event, label, second event, second label, icon, data.
     */
    public final void processScript(boolean doStore, String data) {
        // Set first, so keyPressed and run skip input and drawing until parsing ends.
        processing = true;
        try {
            if (doStore) {
                nextIdleTime = System.currentTimeMillis() + idleTimeoutMs;
            }

            String[] dataSegments = CommonUtil.split(data, itemSeparator);
            String itemCache = "";
            for (int a = 0; a < dataSegments.length; a++) {
                try {
                    // A record that fails, for example with too few fields, is skipped without
                    // stopping the others.
                    String[] params = CommonUtil.split(dataSegments[a], fieldSeparator);
                    int expireTime = Integer.parseInt(params[4]);
                    int type = Integer.parseInt(params[1]);
                    int code = Integer.parseInt(params[0]);

                    // Without doStore every record is built, including types 31 and 33 and code
                    // 85, which are also stored below.
                    if (!doStore || type != 33 && type != 31 && code != 85) {
                        // Script items get a centred box four fifths of the screen in size: a
                        // width of 240 gives 192 at x 24.
                        createItem(code, params[3], type, Integer.parseInt(params[2]), expireTime, params[10], Integer.parseInt(params[5]) == 1, params[7], Integer.parseInt(params[6]), params[9], Integer.parseInt(params[8]), params[11], width * 4 / 5, (height * 4 / 5), (width - width * 4 / 5) / 2, (height - height * 4 / 5) / 2, true, 0, true);
                    }

                    // Store expiring screens
                    if (doStore && expireTime > 0 && pendingCode != 0) {
                        // Appends the absolute expiry after a ':'; 5 minutes adds now + 300000 ms.
                        dataSegments[a] += "" + nameValueSeparator + (System.currentTimeMillis() + expireTime * 60000);
                        // Records are joined again with '&' into one cached script.
                        itemCache += (itemCache.length() > 0 ? itemSeparator + dataSegments[a] : dataSegments[a]);
                    }

                    // Store scripts for various events
                    switch (type) {
                        case 33:
                            idleScript = dataSegments[a];
                            break;
                        case 31:
                            alternateScript = dataSegments[a];
                            break;
                        default:
                            break;
                    }
                    if (code == 85) {
                        endScript = dataSegments[a];
                    }
                } catch (Exception ex) {
                } catch (Error err) {
                }
            }

            if (itemCache.length() > 0) {
                // Cached under the last result passed to onResult; the pending result is cleared
                // either way.
                config.storeValue(pendingCode, pendingType, pendingText, itemCache);
            }
            pendingCode = 0;
            pendingType = 0;
            pendingText = "";

            if (doStore) {
                nextIdleTime = System.currentTimeMillis() + idleTimeoutMs;
            }
        } catch (Exception ex) {
        } catch (Error err) {
        }
        // Cleared even when parsing failed.
        processing = false;

        if (doStore) { // Drop attachment after use
            attachment = null;
        }
    }

    public final void showTimer(long endTime, String message) {
        // A type 24 timer item with the end time in milliseconds as its data.
        createItem(-24, message, 24, 1, 0, "", false, "", 0, "", 0, "" + endTime, 0, 0, 0, 0, true, 0, false);
    }

    public final void popItem() {
        removeItems(1);
    }

    public final void updateBuffer() {
        // Uses the current width and height, so the size has to be known first.
        if (config.bufferEnabled) {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        } else {
            buffer = null;
            bufferGraphics = null;
        }
    }
}
