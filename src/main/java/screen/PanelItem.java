/*
 * Builds and paints four kinds of chat element from the item's data string: a countdown line, a
 * scrolling message pane, an icon bar and a status line. init splits the data by the row separator
 * '^' and the field separator '='. paint and the key handling then read the rows, images or
 * messages that init prepared, and selectedIndex is the position they share. The selected row's
 * value goes to the host through onResult. Keys that the kind does not use fall through to
 * MenuItem's shared handling.
 */
package screen;

import java.util.Vector;

import common.CommonUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lines and panes of the main chat: 24 a timer line, 30 the chat pane,
 * 31 the top menu bar, 32 the status line.
 */
public final class PanelItem extends MenuItem {

    // chat pane: the message rows, as in the message list
    Vector items = new Vector();
    /**
     * One-element arrays that are kept across paints and passed to drawMessageList on every paint.
     */
    int[] scrollSteps = new int[1];
    int[] scrollRange = new int[1];

    // top menu bar: id, label and icon of each row; status line: the counts
    String[][] rows;
    /**
     * Lines up with rows: one image per row, and null where the image was not found.
     */
    Image[] images;

    // timer line: the end time
    long endTime;

    public final void init() {
        switch (kind) {
            case 24:
                // The end time is in milliseconds since the epoch, the same scale that paint
                // compares with System.currentTimeMillis.
                endTime = Long.parseLong(data);
                break;
            case 30:
                // The smileys are loaded once and reused when the same item is set up again.
                if (smileys == null) {
                    smileys = WidgetPainter.loadSmileys();
                }
                // parseMessages returns the selection it settles on. The flag it receives is style
                // bit 8, which MenuItem notes as rows replacing instead of adding.
                selectedIndex = WidgetPainter.parseMessages(CommonUtil.split(data, rowSeparator), items, selectedIndex, smileys,
                        boxWidth - 10, separator, key, font, (style & 8) == 8);
                itemCount = items.size();
                break;
            case 31:
            case 32: {
                // split always returns at least one field, so itemCount is at least 1 here, even
                // for empty data. Each bar row is "id=label=icon". The status line uses the text
                // of each row's first field.
                String[] lines = CommonUtil.split(data, rowSeparator);
                itemCount = lines.length;
                rows = new String[itemCount][];
                images = new Image[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    rows[i] = CommonUtil.split(lines[i], separator);
                    if (kind == 31) {
                        rows[i][1] = CommonUtil.decode(rows[i][1], key);
                        images[i] = CommonUtil.loadImage(rows[i][2]);
                    } else {
                        // Only the first count gets the "male" icon, and every count after it gets
                        // "female".
                        images[i] = CommonUtil.loadImage(i == 0 ? "male" : "female");
                    }
                }
                // This keeps the selection in range when the new data has fewer rows than the old.
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        switch (kind) {
            case 24: {
                long left = (endTime - System.currentTimeMillis()) / 1000;
                if (left < 0) {
                    left = 0;
                }
                // For example, 125 seconds left is 125/60 = 2 and 125%60 = 5, which is below 10,
                // so this gives " 2:05".
                String time = " " + left / 60 + (left % 60 < 10 ? ":0" : ":") + left % 60;
                WidgetPainter.drawTextCell(icon, title + time, font, g, boxX, boxY, boxWidth, boxHeight,
                        titleBackColors[paletteIndex], titleTextColors[paletteIndex], true, animFrame, 20);
                break;
            }
            case 30: {
                WidgetPainter.drawRaisedBevel(g, boxX, boxY, boxWidth, boxHeight, lightColors[paletteIndex], shadowColors[paletteIndex], true, fillColors[paletteIndex]);
                int top = boxY + lineHeight + 4; // below the status line
                WidgetPainter.drawMessageList(g, boxX + 2, top, boxWidth - 5, boxY + boxHeight - top - 2,
                        itemCount > 0 ? WidgetPainter.countRowsBefore(items, selectedIndex) : 0, scrollSteps, scrollRange,
                        font, lineHeight, paletteIndex, itemCount, selectedIndex, items, borderColors[paletteIndex], buttonColors[paletteIndex], animFrame);
                break;
            }
            case 31: {
                WidgetPainter.drawSunkenBevel(g, boxX, boxY, boxWidth, boxHeight, lightColors[paletteIndex], shadowColors[paletteIndex], true, backColors[paletteIndex]);
                // The bar width is split into equal columns: for example, 120 pixels with 4 icons
                // gives cells of 30.
                int cell = boxWidth / (itemCount > 0 ? itemCount : 1);
                for (int i = 0; i < itemCount; i++) {
                    int x = boxX + cell * i;
                    if (i == selectedIndex) {
                        // The light and shadow colours are swapped to inset the selected cell. It
                        // blinks because draw cycles animState from 0 to 9, and the highlight
                        // shows only for 0 to 4.
                        WidgetPainter.drawSunkenBevel(g, x + 1, boxY + 1, cell - 2, 26, shadowColors[paletteIndex], lightColors[paletteIndex], true,
                                animState < 5 ? highlightColors[paletteIndex] : buttonColors[paletteIndex]);
                    }
                    if (images[i] != null) {
                        g.drawImage(images[i], x + cell / 2, boxY + 14, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // The label of the selected icon is shown under the icon row.
                WidgetPainter.drawTextCell(null, itemCount > 0 ? rows[selectedIndex][1] : "", font, g, boxX + 2, boxY + 28,
                        boxWidth - 4, lineHeight + 1, textColors[paletteIndex], backColors[paletteIndex], true, animFrame, 20);
                break;
            }
            case 32: {
                g.setColor(backColors[paletteIndex]);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
                int x = boxX + 2;
                g.setColor(textColors[paletteIndex]);
                for (int i = 0; i < itemCount; i++) {
                    if (images[i] != null) {
                        g.drawImage(images[i], x, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        x += images[i].getWidth() + 1;
                    }
                    // Each count is drawn after its icon, and a two-space gap comes before the
                    // next one.
                    g.drawString(rows[i][0], x, boxY, Graphics.TOP | Graphics.LEFT);
                    x += font.stringWidth(rows[i][0]) + font.stringWidth("  ");
                }
                break;
            }
        }
    }

    public final String getValue() {
        if (kind == 30) {
            // The pane reports the first element of the selected row's Vector. The bar reports the
            // id field of its selected row.
            return itemCount > 0 ? (String) ((Vector) items.elementAt(selectedIndex)).elementAt(0) : "";
        }
        if (kind == 31) {
            return itemCount > 0 ? rows[selectedIndex][0] : "";
        }
        return data;
    }

    public final void keyPressed(int event, int key) {
        if (kind == 31 && (event == 101 || event == 102)) {
            // choose the next icon
            selectedIndex = (selectedIndex + (event == 101 ? itemCount - 1 : 1)) % itemCount;
            animState = 0;
            animFrame = 0;
            return;
        }
        if (kind != 30) {
            super.keyPressed(event, key);
            return;
        }
        switch (event) {
            // A row whose Vector has 5 elements starts a message, so the loop stops on the nearest
            // one before the current row, or at 0. Starting from 0, it reaches -1, which the check
            // below puts back to 0.
            case 103: // up to the start of the message before
                do {
                    selectedIndex--;
                } while (selectedIndex > 0 && ((Vector) items.elementAt(selectedIndex)).size() != 5);
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;
            case 104: // down to the start of the next message
                // If the next start would pass the last row, the selection stays where it is.
                int next = selectedIndex + WidgetPainter.countRowsBefore(items, selectedIndex);
                if (next < itemCount) {
                    selectedIndex = next;
                }
                break;
            // In the pane, left and right open menus instead of moving focus between the content
            // and the buttons as other items do.
            case 101: // the top menu
                host.onResult(id, -30, getValue(), null);
                break;
            case 102: // the menu for the selected line
                host.onResult(id, cancelCode, getValue(), null);
                break;
            case 105:
            case 111: // a message to the chat
                host.onResult(id, okCode, getValue(), null);
                break;
            case 114: // refresh
                host.onResult(id, -210, "", null);
                break;
            default:
                super.keyPressed(event, key);
                break;
        }
    }
}
