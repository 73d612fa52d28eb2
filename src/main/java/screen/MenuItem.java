package screen;

import java.util.Hashtable;

import common.CommonUtil;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of every item that ScreenHost shows: keeps the values of the
 * script line that made the item, its colours and counters, and the keys
 * that all items share.
 */
public abstract class MenuItem {

    /** Images loaded by name, shared by all items */
    public static Hashtable imageCache;

    Display display;
    ScreenHost host;

    int id;
    int kind;
    String title;
    int style; // palette 1-3, bit 8 rows replace instead of add
    Image icon;
    String primaryText; // primary button text
    int okCode; // primary event
    String secondaryText; // secondary button text
    int cancelCode; // secondary event
    String data;
    Object rawData; // attachment

    int boxWidth, boxHeight, boxX, boxY;
    Font font;
    int lineHeight;
    boolean autoSize; // fit the box to the content
    int selectedIndex;
    boolean hasCloseButton;

    boolean focused = false;
    boolean pinned = false;
    boolean enabled = true;

    char separator = '=';
    char rowSeparator = '^';
    char key = '~';

    int buttonCount; // 3 two buttons, 2 one
    int focusIndex; // 0 content, 1 primary, 2 secondary button
    int animState; // blink counter, highlight while below 5
    int animFrame; // text scroll, back to 0 on a key
    int tick; // frames painted
    int paletteIndex; // palette in use, 0 while not focused
    int itemCount;

    Image[][] smileys;

    int[] borderColors, highlightColors, titleBackColors, titleTextColors, backColors,
            lightColors, shadowColors, innerColors, headerColors, fillColors,
            buttonColors, buttonTextColors, highlightTextColors,
            textColors, selectedTextColors, selectedFillColors;

    /**
     * Stores the script values first and calls the item's own init() last, so that init() sees
     * every field and colour set. The colour sets are built before that because palette() reads
     * style.
     */
    public final void init(Display display, ScreenHost host, int id, String title, int kind, int style, int cacheMinutes,
                           String iconName, String label, int event, String secondaryLabel, int secondaryEvent, String data,
                           int screenWidth, int screenHeight, int width, int height, int x, int y, Font font,
                           boolean fitToContent, int selected, Object attachment, boolean hasCloseButton) {
        this.display = display;
        this.host = host;
        this.id = id;
        this.kind = kind;
        // Titles and button texts are decoded with key, which is already '~' here because field
        // initialisers run before this method.
        this.title = CommonUtil.decode(title, key);
        this.style = style;
        icon = CommonUtil.loadImage(iconName);
        primaryText = CommonUtil.decode(label, key);
        okCode = event;
        secondaryText = CommonUtil.decode(secondaryLabel, key);
        cancelCode = secondaryEvent;
        this.data = data;
        boxWidth = width;
        boxHeight = height;
        boxX = x;
        boxY = y;
        this.font = font;
        lineHeight = font.getHeight();
        autoSize = fitToContent;
        selectedIndex = selected;
        rawData = attachment;
        this.hasCloseButton = hasCloseButton;
        // Only kinds 30 and 32 are pinned.
        pinned = kind == 30 || kind == 32;

        // colour sets: [1] white/grey, [2] light blue, [3] light yellow
        borderColors = palette(0x8080ff, 0x6060ff, 0xae7016);
        highlightColors = palette(0xff6600, 0xff6600, 0xff3300);
        titleBackColors = palette(0x000000, 0x00305f, 0x5f3000);
        titleTextColors = palette(0xc8c8ff, 0xa8dcff, 0xf4c84f);
        backColors = palette(0xe0e0e0, 0xdff4ff, 0xf4e28f);
        lightColors = palette(0xffffff, 0xffffff, 0xffffe0);
        shadowColors = palette(0x808080, 0x5050af, 0xae7016);
        innerColors = palette(0x000000, 0x00305f, 0x5f3000);
        headerColors = palette(0x606060, 0x404080, 0x806020);
        fillColors = palette(0xffffff, 0xf4fbff, 0xfffbe0);
        buttonColors = palette(0xd0d0d0, 0xb5dcff, 0xf4d070);
        buttonTextColors = palette(0x000000, 0x00305f, 0x5f3000);
        highlightTextColors = palette(0xffffff, 0xffffff, 0xffffff);
        textColors = palette(0x000000, 0x00305f, 0x5f3000);
        selectedTextColors = palette(0xffffff, 0xffffff, 0xffffff);
        selectedFillColors = palette(0x6060ff, 0x0072a8, 0xc07000);

        // The value 3 means focus cycles over the content and two buttons. Subclasses lower it to
        // 2 when there is only one button.
        buttonCount = 3;
        focusIndex = 0;
        animState = 0;
        animFrame = 0;
        tick = 0;
        init();
    }

    /** The colours of styles 1-3, and at [0] the dimmed colour of the item's style */
    private int[] palette(int first, int second, int third) {
        int[] colors = new int[]{0, first, second, third};
        // [0] is the dimmed colour of the item's own style. Because style & 3 is used, the bits
        // above 3 don't change the choice. When style & 3 is 0, this reads the 0 still in [0] and
        // dims that.
        colors[0] = WidgetPainter.dimColor(colors[style & 3]);
        return colors;
    }

    /** The item's own setup, once the values are kept */
    public abstract void init();

    public abstract void paint(Graphics g);

    /** Paints the item and advances its counters; ScreenHost paints through here */
    final void draw(Graphics g) {
        // An unfocused item always paints with the dimmed colours at index 0.
        paletteIndex = focused ? style & 3 : 0;
        g.setFont(font);
        paint(g);
        tick++;
        animFrame++;
        // animState runs 0 to 9 and wraps, so the highlight is on for 5 frames and off for 5.
        if (++animState >= 10) {
            animState = 0;
        }
    }

    /** The text that the item reports with its events */
    public String getValue() {
        return data;
    }

    /**
     * The keys all items share: left and right move between the content and
     * the buttons, up and down the selected row; fire, '#' and the right soft
     * key select; '*' and the left soft key open the main menu; '0' closes.
     */
    public void keyPressed(int event, int key) {
        // Any key restarts the blink and the text scroll, so the highlight shows at once.
        animState = 0;
        animFrame = 0;
        switch (event) {
            case 101:
                // Focus wraps around. With buttonCount 3, left from 0 goes to 2.
                if (--focusIndex < 0) {
                    focusIndex = buttonCount - 1;
                }
                break;
            case 102:
                if (++focusIndex >= buttonCount) {
                    focusIndex = 0;
                }
                break;
            case 103:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 104:
                // With no rows (itemCount 0) the selection doesn't move.
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                }
                break;
            case 105:
            case 111:
                // The secondary button reports cancelCode. The content and the primary button
                // report okCode.
                host.onResult(id, focusIndex == 2 ? cancelCode : okCode, getValue(), null);
                break;
            case 110:
            case 115:
                // Reports -1 with an empty value, and key 114 reports 0.
                host.onResult(id, -1, "", null);
                break;
            case 114:
                host.onResult(id, 0, "", null);
                break;
            default:
                break;
        }
    }
}
