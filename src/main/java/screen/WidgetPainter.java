/*
 * Static MIDP drawing and text-layout helpers for framed panels, bevelled buttons, marquee text
 * cells, animated-scroll lists, tables and chat-style message rows with inline animated smiley
 * images. The frame and button drawers are built from drawSunkenBevel and drawTextCell. The list
 * and table drawers keep their scroll position, in pixels, in a caller-owned one-element int array
 * and move it a step toward a target on each call, so the scrolling only animates across repeated
 * calls. Message text goes through parseMessages, which wraps it with wrapText and wrapWord and
 * splits out smileys with parseSmileys. The row Vectors it builds are later read by
 * drawMessageList and countRowsBefore. Most methods leave the Graphics clip and colour changed on
 * return.
 */
package screen;

import java.util.Vector;

import common.CommonUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GUI widget drawing and text-layout helpers.
 * All methods are static and work only on their arguments.
 */
public final class WidgetPainter {

    // -----------------------------------------------------------------------
    // Frame and panel drawing
    // -----------------------------------------------------------------------

    /**
     * Draws a titled frame, optionally with a close (X) button on
     * the right edge.
     */
    public static final void drawLabeledFrame(
            Image image, Graphics graphics,
            int x, int y, int width, int height,
            Font font, String title,
            int textColor, int bgColor,
            int color1, int color2, int color3, int color4, int color5,
            boolean hasCloseButton, boolean highlighted,
            int colorB, int scrollOffset, int scrollStart) {
        // When highlighted, drawThickFrame adds a two-pixel shadow and shrinks the bevel by 2, so
        // the close button and the title width are pulled in by closeOffset to stay inside the
        // bevel.
        int closeOffset  = 0;
        int fontHeight   = font.getHeight();
        if (highlighted) closeOffset = 2;
        drawThickFrame(graphics, x, y, width, height,
                color1, color2, color3, highlighted, colorB);
        // Stays 0 without a close button, so the title cell then spans the whole inner width.
        int buttonSide = 0;
        if (hasCloseButton) {
            buttonSide = fontHeight;
            graphics.setColor(bgColor);
            // The button square sits against the inner right border. For example, with x 0, width
            // 100, fontHeight 12 and no highlight, the button starts at x 87 and the title cell
            // runs from x 1 with width 100-2-0-12 = 86.
            graphics.fillRect(x + width - fontHeight - 1 - closeOffset,
                    y + 1, buttonSide, fontHeight + 1);
            drawCrossedBox(graphics,
                    x + width - fontHeight - 1 - closeOffset, y + 2,
                    buttonSide - 1, fontHeight - 1,
                    color5, color4, color2, color3);
        }
        // The image argument is used as the title icon, and bgColor fills the title strip; the
        // title is left-aligned, not centred.
        drawTextCell(image, title, font, graphics,
                x + 1, y + 1, width - 2 - closeOffset - buttonSide,
                fontHeight + 1, textColor, bgColor, false, scrollOffset, scrollStart);
        // drawTextCell narrows the clip with clipRect, so the clip is set back to the whole frame
        // (replacing any earlier clip) for whatever the caller draws next.
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draws a text cell (with optional icon) into the given rectangle,
     * clipping to the cell bounds. Text wider than the cell scrolls by
     * {@code scrollOffset - scrollStart}.
     */
    public static final void drawTextCell(
            Image icon, String text, Font font, Graphics graphics,
            int x, int y, int width, int height,
            int textColor, int bgColor, boolean centerText,
            int scrollOffset, int scrollStart) {
        // Ticks elapsed since scrolling should begin; the marquee only runs while this is
        // positive, so scrollStart acts as a start delay.
        int scrollOffset2 = scrollOffset - scrollStart;
        // A bgColor of 0 or below skips the fill, leaving whatever is already underneath.
        if (bgColor > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, width, height);
        }
        int iconWidth = 0;
        // The icon is drawn vertically centred at the left edge, and the text area then starts
        // after it and loses its width.
        if (icon != null) {
            graphics.drawImage(icon, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
            iconWidth = icon.getWidth();
            x += iconWidth;
            width -= iconWidth;
        }
        graphics.setColor(textColor);
        // clipRect intersects with the caller's clip rather than replacing it, and keeps a
        // one-pixel inset on the left, right and top.
        graphics.clipRect(x + 1, y + 1, width - 2, height - 1);
        int textWidth = font.stringWidth(text);
        int textX     = x + 1;
        // Centring applies only when the text fits; wider text stays left-aligned so the marquee
        // below can take over.
        if (centerText && textWidth < width - 2) {
            textX += (width - 2 - textWidth) / 2;
        }
        // Marquee mode: scrollRange is the text width plus half the inner width, which is the gap
        // before the text repeats. A second copy drawn scrollRange to the right slides in as the
        // first one leaves. For example, text 100 px wide in a 62 px cell gives scrollRange 100+30
        // = 130, and scrollOffset2 150 shifts both copies left by 20.
        if (scrollOffset2 > 0 && textWidth > width - 2) {
            int scrollRange  = textWidth + (width - 2) / 2;
            // The subtraction is scrollOffset2 modulo scrollRange written with integer division,
            // so the offset wraps every scrollRange ticks.
            textX -= scrollOffset2 - scrollRange * (scrollOffset2 / scrollRange);
            graphics.drawString(text, textX + scrollRange, y + 1,
                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawString(text, textX, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a bevelled box with an X drawn inside — used for close buttons.
     */
    public static final void drawCrossedBox(
            Graphics graphics, int x, int y, int width, int height,
            int color1, int color2, int color3, int color4) {
        // The box is filled with color1 and edged with color3 top-left and color4 bottom-right;
        // the X is then drawn in color2, inset two pixels from each edge.
        drawSunkenBevel(graphics, x, y, width, height,
                color3, color4, true, color1);
        graphics.setColor(color2);
        graphics.drawLine(x + 2,         y + 2,          x + width - 3, y + height - 3);
        graphics.drawLine(x + 2,         y + height - 3, x + width - 3, y + 2);
    }

    /**
     * Draws a filled bevelled frame, optionally with a two-pixel shadow
     * along the bottom and right edges.
     */
    public static final void drawThickFrame(
            Graphics graphics, int x, int y, int width, int height,
            int color1, int color2, int color3, boolean addBorder, int color4) {
        // With addBorder, shadow lines in color4 are drawn two pixels deep along the bottom and
        // right, starting two pixels in from the top and left corners. The bevel is then shrunk by
        // 2 so it doesn't cover them. The bevel itself is filled with color1 and edged with color2
        // top-left and color3 bottom-right.
        int insetSize = 0;
        if (addBorder) {
            graphics.setColor(color4);
            graphics.drawLine(x + 2,         y + height - 2, x + width - 2, y + height - 2);
            graphics.drawLine(x + width - 2, y + 2,          x + width - 2, y + height - 2);
            graphics.drawLine(x + 2,         y + height - 1, x + width - 1, y + height - 1);
            graphics.drawLine(x + width - 1, y + 2,          x + width - 1, y + height - 1);
            insetSize = 2;
        }
        drawSunkenBevel(graphics, x, y, width - insetSize, height - insetSize,
                color2, color3, true, color1);
    }

    // -----------------------------------------------------------------------
    // Bevel / beveled-frame drawing
    // -----------------------------------------------------------------------

    /**
     * Draws a bevelled rectangle: {@code colorBR} on the right and bottom
     * edges, {@code color2} on the top and left edges, optionally filled first.
     */
    public static final void drawRaisedBevel(
            Graphics graphics, int x, int y, int width, int height,
            int colorBR, int color2, boolean fill, int colorFill) {
        // The fill covers only the interior, inset by one pixel, so the edge lines drawn
        // afterwards stay visible.
        if (fill) {
            graphics.setColor(colorFill);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        graphics.setColor(colorBR);
        graphics.drawLine(x + width - 1, y,          x + width - 1, y + height - 1);
        graphics.drawLine(x,             y + height - 1, x + width - 1, y + height - 1);
        // The top and left lines are drawn last, so the top-right and bottom-left corner pixels
        // end up in color2.
        graphics.setColor(color2);
        graphics.drawLine(x,     y, x + width - 1, y);
        graphics.drawLine(x,     y, x,              y + height - 1);
    }

    /**
     * Draws a bevelled rectangle: {@code colorBR} on the bottom and right
     * edges, {@code colorTL} on the top and left edges, optionally filled first.
     */
    public static final void drawSunkenBevel(
            Graphics graphics, int x, int y, int width, int height,
            int colorTL, int colorBR, boolean fill, int colorFill) {
        // The interior fill is inset by one pixel; the edges drawn next frame it.
        if (fill) {
            graphics.setColor(colorFill);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        graphics.setColor(colorBR);
        graphics.drawLine(x,             y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 1, y,              x + width - 1, y + height - 1);
        // Drawn after the bottom-right edges, so the top-right and bottom-left corner pixels take
        // colorTL.
        graphics.setColor(colorTL);
        graphics.drawLine(x, y, x + width - 1, y);
        graphics.drawLine(x, y, x,              y + height - 1);
    }

    /**
     * Bevelled button with centred text.
     */
    public static final void drawButtonText(
            Graphics graphics, int x, int y, int width, int height,
            int bgColor, int textColor, String label,
            Font font, int colorTL, int colorBR,
            int scrollOffset, int scrollStart) {
        // The bevel is not filled here because drawTextCell fills the inner rectangle with bgColor
        // itself (when bgColor is above 0).
        drawSunkenBevel(graphics, x, y, width, height,
                colorTL, colorBR, false, bgColor);
        drawTextCell(null, label, font, graphics,
                x + 1, y + 1, width - 2, height - 2,
                textColor, bgColor, true, scrollOffset, scrollStart);
    }

    // -----------------------------------------------------------------------
    // Lists and tables
    // -----------------------------------------------------------------------

    /**
     * Draws a vertically-scrollable list of pre-decoded rows (each row is a
     * Vector of String segments and Image[] smiley arrays).
     *
     * @param table     per-row segment lists
     * @param labels    plain-text label for each row (for centering)
     * @param font      font to use
     * @param rowHeight pixels per row
     * @param graphics  graphics context
     * @param x,y,w,h   clip rectangle
     * @param textColor colour for text
     * @param bulletColor colour for the scrollbar thumb
     * @param scrollDelta animation tick used to pick the smiley frames
     * @param scrollOffset current target scroll (in rows)
     * @param totalRows total number of rows (for scrollbar calculation)
     * @param currentRow mutable 1-element array holding the animated scroll position
     * @param center    true to centre table text horizontally
     */
    public static final void drawScrollableList(
            Vector table, String[] labels, Font font, int rowHeight,
            Graphics graphics, int x, int y, int w, int h,
            int textColor, int bulletColor, int scrollDelta,
            int scrollOffset, int totalRows, int[] currentRow, boolean center) {
        // Replaces any clip the caller had, with the list rectangle.
        graphics.setClip(x, y, w, h);
        // currentRow[0] holds a pixel offset; the target is the requested row converted to pixels.
        int targetPos = scrollOffset * rowHeight;
        int delta = currentRow[0] - targetPos;
        // The scroll moves 3 px per call when close, or a whole row when more than a row away, and
        // snaps when within 2 px. The snap overrides the step taken on the same call. For example,
        // with rowHeight 14, a current value of 26 and a target of 28, the step gives 29 and the
        // snap sets it to 28.
        int step  = 3;
        if (delta > rowHeight || delta < -rowHeight) step = rowHeight;
        if (delta > 0) currentRow[0] -= step;
        if (delta < 0) currentRow[0] += step;
        if (delta <= 2 && delta >= -2) currentRow[0] = targetPos;

        // startRow is the row under the top pixel, and endRow is one past the last row that is
        // even partly visible, capped at table.size(). For example, h 50, rowHeight 14 and an
        // offset of 20 give rows 1 to 5.
        int startRow    = currentRow[0] / rowHeight;
        int endRow      = (h + currentRow[0]) / rowHeight + 1;
        if (endRow > table.size()) endRow = table.size();

        graphics.setColor(textColor);
        for (int row = startRow; row < endRow; ++row) {
            int rowY = y + rowHeight * row - currentRow[0];
            Vector cells = (Vector) table.elementAt(row);
            int startX = x + 1;
            // Centring uses the width of labels[row], not of the drawn segments, so labels needs
            // an entry for each table row.
            if (center) startX += (w - font.stringWidth(labels[row])) / 2;
            for (int col = 0; col < cells.size(); ++col) {
                Object cell = cells.elementAt(col);
                // A String segment is drawn and advances x by its width plus one pixel; any other
                // segment is treated as an Image[] of animation frames.
                if (cell instanceof String) {
                    String str = (String) cell;
                    graphics.drawString(str, startX, rowY, Graphics.LEFT | Graphics.TOP);
                    startX += font.stringWidth(str) + 1;
                } else {
                    // The frame is (scrollDelta + row - col) remainder 10, offset by row and
                    // column so neighbouring smileys are out of step. Out-of-range or negative
                    // results fall back to frame 0. For example, tick 23, row 4 and col 1 give 26
                    // → 6, which shows frame 6 of a 10-frame set but frame 0 of a 2-frame set.
                    int smileyIndex = scrollDelta + row - col
                            - (scrollDelta + row - col) / 10 * 10;
                    if (smileyIndex >= ((Image[]) cell).length || smileyIndex < 0) smileyIndex = 0;
                    Image img = ((Image[]) cell)[smileyIndex];
                    graphics.drawImage(img, startX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    startX += img.getWidth() + 1;
                }
            }
        }
        // The thumb is shown only when there are more rows than fit in h. It is drawn one pixel
        // wide at x + w, just right of the list, with drawScrollbarThumb setting its own clip.
        if (table.size() > h / rowHeight) {
            drawScrollbarThumb(graphics, x + w, y, 1, h, rowHeight,
                    totalRows, scrollOffset, bulletColor);
        }
    }

    // -----------------------------------------------------------------------
    // Text wrapping
    // -----------------------------------------------------------------------

    /**
     * Word-wraps {@code text} to fit within {@code maxWidth} pixels,
     * returning an array of line strings.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        final Vector lines = new Vector();
        int lineCount = 0;
        // A one-element array holding the line being built, so wrapWord can replace it.
        String[] word  = {""};
        // Each paragraph, split on carriage returns, starts a fresh line, and its final line is
        // appended after the word loop even when empty.
        String[] paragraphs = CommonUtil.split(text, '\r');
        for (int para = 0; para < paragraphs.length; ++para) {
            String[] words = CommonUtil.split(paragraphs[para], ' ');
            ++lineCount;
            word[0] = "";
            for (int wi = 0; wi < words.length; ++wi) {
                // The first word on a line goes straight to wrapWord, which breaks it up only if
                // it is wider than maxWidth.
                if (word[0].length() <= 0) {
                    lineCount = wrapWord(maxWidth, font, lines, words[wi], lineCount, word);
                } else {
                    String candidate = " " + words[wi];
                    if (font.stringWidth(word[0] + candidate) <= maxWidth) {
                        word[0] += candidate;
                    } else if (font.stringWidth(word[0]) < maxWidth * 2 / 3) {
                        lineCount = wrapWord(maxWidth, font, lines, word[0] + candidate, lineCount, word);
                    } else {
                        // Otherwise the current line is emitted and the word starts the next line.
                        lines.addElement(word[0]);
                        lineCount = wrapWord(maxWidth, font, lines, words[wi], ++lineCount, word);
                    }
                }
            }
            lines.addElement(word[0]);
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits a word wider than {@code maxWidth} into full lines; the part
     * that fits becomes the current line in {@code word2[0]}.
     */
    static final int wrapWord(
            int maxWidth, Font font, Vector lines,
            String word, int lineCount, String[] word2) {
        // A word that fits becomes the current line. Otherwise the loop finds the first prefix
        // length i that overflows, emits the first i-1 characters (the longest fitting prefix) as
        // a full line, and recurses on the rest. The final piece is left in word2[0] rather than
        // added to lines.
        if (font.stringWidth(word) > maxWidth) {
            for (int i = 1; i <= word.length(); ++i) {
                if (font.substringWidth(word, 0, i) > maxWidth) {
                    // When the overflow falls within the last three characters, one more character
                    // moves to the remainder. For example, with "abcdefgh" overflowing at i 8, the
                    // result is "abcdef" plus "gh" instead of "abcdefg" plus "h".
                    if (i >= word.length() - 2) --i;
                    lines.addElement(word.substring(0, i - 1));
                    wrapWord(maxWidth, font, lines,
                            word.substring(i - 1), lineCount + 1, word2);
                    break;
                }
            }
        } else {
            word2[0] = word;
        }
        // Returns 1 in every case; results reach the caller only through lines and word2.
        return 1;
    }

    /**
     * Draws one or two bevelled buttons side by side, ending two pixels
     * above {@code y}. The button numbered {@code selectedButton} uses the
     * alternate colours while {@code highlightTicks} is below 5 and scrolls
     * its text by {@code scrollOffset}.
     *
     * @param mode           1 for a single centred button, otherwise two buttons
     * @param selectedButton 1 for the left button, 2 for the right one
     * @param line1          label of the left (or only) button
     * @param line2          label of the right button
     * @return the top y of the buttons
     */
    public static final int drawTwoLineCell(
            int mode, int selectedButton,
            String line1, String line2, Font font,
            Graphics graphics, int x, int y, int w,
            int bgColor1, int bgColor2, int textColor,
            int textColor2, int borderColor, int shadowColor,
            int highlightTicks, int scrollOffset, int scrollStart) {
        int fontHeight = font.getHeight();
        // Both buttons share one width: the wider label plus 4, later capped at w for a single
        // button or at half the width for two.
        int maxItemW  = font.stringWidth(line1) + 4;
        int tempW     = font.stringWidth(line2) + 4;
        if (tempW > maxItemW) maxItemW = tempW;
        int rowH     = fontHeight + 3;
        // The buttons occupy the strip above y. For example, fontHeight 12 gives rowH 15, so with
        // y 200 they span y 183 to 197.
        int bottomY  = y - rowH - 2;
        int halfW = 0;
        int itemX     = 0;
        int itemW;
        if (mode == 1) {
            itemW = maxItemW;
            if (itemW > w) itemW = w;
            itemX = x + (w - itemW) / 2;
        } else {
            // Each button is centred in its own half, and the right half begins halfW + 2 further
            // on. For example, x 0, w 100 and itemW 30 give halfW 49, with the left button at 9
            // and the right one at 60.
            halfW = (w - 2) / 2;
            itemW = maxItemW;
            if (itemW > halfW) itemW = halfW;
            itemX = x + (halfW - itemW) / 2;
            int rightX = x + (halfW - itemW) / 2 + 2 + halfW;
            int bg = bgColor1;
            int fg = textColor;
            // Highlighting applies only while highlightTicks is below 5, so the caller can make it
            // blink by cycling that count.
            if (selectedButton == 2 && highlightTicks < 5) {
                bg = bgColor2;
                fg = textColor2;
            }
            // Only the selected button gets the scroll offset; the fixed scrollStart of 20 delays
            // its marquee by 20 ticks.
            drawButtonText(graphics, rightX, bottomY, itemW, rowH,
                bg, fg, line2, font, borderColor, shadowColor,
                selectedButton == 2 ? scrollOffset : 0, 20);
        }
        // The strip clip is set only here, after the right button has been drawn.
        graphics.setClip(x, bottomY, w, rowH);
        int bg = bgColor1;
        int fg = textColor;
        if (selectedButton == 1 && highlightTicks < 5) { bg = bgColor2; fg = textColor2; }
        drawButtonText(graphics, itemX, bottomY, itemW, rowH,
            bg, fg, line1, font, borderColor, shadowColor,
            selectedButton == 1 ? scrollOffset : 0, 20);
        return bottomY;
    }

    // -----------------------------------------------------------------------
    // Scrollbar
    // -----------------------------------------------------------------------

    /**
     * Draws a narrow scrollbar thumb at the right edge of the list.
     */
    public static final void drawScrollbarThumb(
            Graphics graphics, int x, int y, int scrollbarWidth, int h,
            int rowHeight, int totalRows, int currentRow, int color1) {
        // The thumb top maps currentRow from 0..totalRows-1 linearly onto 0..h-rowHeight. For
        // example, h 100, rowHeight 14, totalRows 11 and currentRow 5 give 86*5/10 = 43. The guard
        // avoids dividing by zero when there is a single row.
        if (totalRows > 1) {
            graphics.setClip(x, y, scrollbarWidth, h);
            graphics.setColor(color1);
            graphics.fillRect(x,
                    y + (h - rowHeight) * currentRow / (totalRows - 1),
                    scrollbarWidth, rowHeight);
        }
    }

    // -----------------------------------------------------------------------
    // Misc helpers
    // -----------------------------------------------------------------------

    /** Parses a hex RRGGBB string into [dimmed, full] colors. */
    public static final int[] parseHexColor(String hex) {
        // Integer.parseInt throws NumberFormatException for text that isn't hex; index 0 receives
        // the two-thirds-dimmed colour.
        int[] result = { 0, 0 };
        result[1] = Integer.parseInt(hex, 16);
        result[0] = dimColor(result[1]);
        return result;
    }

    /**
     * Loads all smiley images from resources.
     * Returns Image[][] indexed by smiley type, giving the per-frame image set.
     */
    public static final Image[][] loadSmileys() {
        // Frame counts per smiley type, in the order of the indexes produced by parseSmileys (0 to
        // 13).
        int[] counts = { 2, 2, 6, 2, 2, 10, 8, 1, 2, 1, 10, 1, 3, 10 };
        Image[][] images = new Image[counts.length][];
        // Each slot is loaded by the resource name "sm" + type + "_" + frame, including slots that
        // are overwritten below with references to other frames.
        for (int i = 0; i < counts.length; ++i) {
            Image[] frames = new Image[counts[i]];
            for (int j = 0; j < counts[i]; ++j)
                frames[j] = CommonUtil.loadImage("sm" + i + "_" + j);
            images[i] = frames;
        }
        // Some animation frames reuse the images of other frames.
        images[2][0] = images[0][0];
        images[2][3] = images[2][2];
        images[2][4] = images[2][2];
        images[2][5] = images[2][1];
        images[5][0] = images[0][0];
        images[5][3] = images[5][2];
        images[5][4] = images[5][1];
        images[5][5] = images[0][0];
        images[5][6] = images[5][1];
        images[5][7] = images[5][2];
        images[5][8] = images[5][2];
        images[5][9] = images[5][1];
        images[6][3] = images[6][1];
        images[6][4] = images[6][0];
        images[6][5] = images[6][1];
        images[6][6] = images[6][2];
        images[6][7] = images[6][1];
        // Type 10 alternates between its first two frames across all ten slots.
        images[10][2] = images[10][0]; images[10][3] = images[10][1];
        images[10][4] = images[10][0]; images[10][5] = images[10][1];
        images[10][6] = images[10][0]; images[10][7] = images[10][1];
        images[10][8] = images[10][0]; images[10][9] = images[10][1];
        images[13][3] = images[13][2]; images[13][4] = images[13][1];
        images[13][5] = images[13][2]; images[13][6] = images[13][2];
        images[13][7] = images[13][0]; images[13][8] = images[13][0];
        images[13][9] = images[13][0];
        return images;
    }

    /**
     * Scans text for two- or three-character emoticons and appends the pieces to segments,
     * alternating a String and the matching Image[] from smileys, and always ends with the
     * trailing text. Strings may be empty, for example "a:)b" gives "a", smileys[0], "b", while
     * ":)" gives "", smileys[0], "". Cyrillic О/о and Р/р are accepted wherever Latin O/o and P/p
     * are. The smileys array must have at least 14 entries to cover every index used.
     */
    public static final void parseSmileys(
            String text, Vector segments, Image[][] smileys) {
        int len   = text.length();
        int start = 0;
        // The loop stops one character early because every match needs at least two characters; c3
        // stays '\0' past the end.
        for (int i = 0; i < len - 1; ++i) {
            char c   = text.charAt(i);
            char c2  = text.charAt(i + 1);
            char c3  = '\0';
            if (i + 2 < len) c3 = text.charAt(i + 2);
            int smileyIndex = -1;
            int consumed    = 2;
            switch (c) {
                case ':':
                    switch (c2) {
                        case '-':
                            // A dash form consumes three characters; if the third character isn't
                            // recognised, smileyIndex stays -1 and nothing is consumed.
                            consumed = 3;
                            switch (c3) {
                                case 'O': case 'o':
                                case '\u041e': case '\u043e': smileyIndex = 4; break;
                                case 'P': case 'p':
                                case '\u0420': case '\u0440': smileyIndex = 5; break;
                                case '/': smileyIndex = 7; break;
                                case '@': smileyIndex = 8; break;
                                case '(': smileyIndex = 1; break;
                                case ')': smileyIndex = 0; break;
                                case 'D': smileyIndex = 6; break;
                                case '*': smileyIndex = 3; break;
                            }
                            break;
                        case 'O': case 'o':
                        case '\u041e': case '\u043e': smileyIndex = 4; break;
                        case 'P': case 'p':
                        case '\u0420': case '\u0440': smileyIndex = 5; break;
                        case '"': case '\'': case '`': case ',': case '~':
                            // A tear mark after the colon counts only when followed by '(', as in
                            // ":'(" → 12.
                            if (c3 == '(') { smileyIndex = 12; consumed = 3; }
                            break;
                        case 'D': smileyIndex = 6; break;
                        case '/': smileyIndex = 7; break;
                        case '@': smileyIndex = 8; break;
                        case '(': smileyIndex = 1; break;
                        case ')': smileyIndex = 0; break;
                        case '*': smileyIndex = 3; break;
                    }
                    break;
                case '<':
                    if (c2 == '3') smileyIndex = 10;
                    break;
                case ';':
                    if (c2 == ')')      smileyIndex = 2;
                    // ";-)" is checked after ";)" and takes over with a three-character length.
                    if (c2 == '-' && c3 == ')') { smileyIndex = 2; consumed = 3; }
                    break;
                case '8':
                    if (c2 == 'O' || c2 == 'o' || c2 == '\u041e' || c2 == '\u043e')
                        smileyIndex = 13;
                    break;
                case '@':
                    if (c2 == '>') smileyIndex = 11;
                    if (c2 == '-' && c3 == '>') { smileyIndex = 11; consumed = 3; }
                    break;
                case '%':
                    if (c2 == ')') smileyIndex = 9;
                    if (c2 == '-' && c3 == ')') { smileyIndex = 9; consumed = 3; }
                    break;
            }
            // The text since the last match is emitted, then the frames. i moves to the last
            // consumed character because the loop's ++i steps past it.
            if (smileyIndex >= 0) {
                segments.addElement(text.substring(start, i));
                segments.addElement(smileys[smileyIndex]);
                start = i + consumed;
                i     = i + consumed - 1;
            }
        }
        segments.addElement(text.substring(start));
    }

    /**
     * Draws a scrollable list of message rows with selection highlight and
     * smiley support.
     */
    public static final void drawMessageList(
            Graphics graphics, int x, int y, int w, int h,
            int visibleRows, int[] currentRow, int[] scrollTarget,
            Font font, int rowHeight, int colorSet, int totalRows,
            int selectedRow, Vector rows, int loadingIndicatorColor,
            int selectedBgColor, int scrollDelta) {
        // Replaces the caller's clip with the list rectangle.
        graphics.setClip(x, y, w, h);
        // The target changes only when the selected block leaves the view. Above the view it
        // aligns the block's top, and below it aligns the block's bottom to the view bottom. For
        // example, rowHeight 14, h 70, selectedRow 6, visibleRows 2 and an offset of 0 give 84+28
        // = 112 > 70, so the target is 42.
        int scrollTo = selectedRow * rowHeight;
        if (scrollTo < currentRow[0]) {
            scrollTarget[0] = scrollTo;
        } else if (scrollTo + visibleRows * rowHeight > currentRow[0] + h) {
            scrollTarget[0] = scrollTo + visibleRows * rowHeight - h;
        }
        // A block taller than the view is always aligned to its top.
        if (h <= visibleRows * rowHeight) {
            scrollTarget[0] = scrollTo;
        }
        // The scroll moves 2 px per call, or a whole row when more than a row away. With 2 px
        // steps an odd gap ends at ±1, which snaps. For example, a gap of 5 goes to 3, then 1,
        // then to the target.
        int delta   = currentRow[0] - scrollTarget[0];
        int step    = 2;
        if (delta > rowHeight || delta < -rowHeight) step = rowHeight;
        if (delta > 0) currentRow[0] -= step;
        if (delta < 0) currentRow[0] += step;
        if (delta == 1 || delta == -1) currentRow[0] = scrollTarget[0];

        int startRow = currentRow[0] / rowHeight;
        int endRow   = (h + currentRow[0]) / rowHeight + 1;
        if (endRow > totalRows) endRow = totalRows;

        // highlight the selected rows
        for (int row = selectedRow; row < selectedRow + visibleRows; ++row) {
            graphics.setColor(selectedBgColor);
            graphics.fillRect(x, y + rowHeight * row - currentRow[0], w, rowHeight);
        }

        for (int row = startRow; row < endRow; ++row) {
            try {
                int rowY    = y + rowHeight * row - currentRow[0];
                Vector item = (Vector) rows.elementAt(row);
                int startX  = x + 1;
                // Five-element rows start a message, as built by parseMessages. Element 4 is an
                // optional image and element 3 is text drawn in black before the body.
                // Continuation rows have three elements.
                if (item.size() == 5) {
                    Image indicator = (Image) item.elementAt(4);
                    if (indicator != null) {
                        graphics.drawImage(indicator, startX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        startX += indicator.getWidth() + 1;
                    }
                    String bullet = (String) item.elementAt(3);
                    graphics.setColor(0);
                    graphics.drawString(bullet, startX, rowY, Graphics.LEFT | Graphics.TOP);
                    startX += font.stringWidth(bullet) + 1;
                }
                // Element 1 is the int[2] from parseHexColor; colorSet 0 selects the dimmed
                // colour, any other value the full one.
                graphics.setColor(((int[]) item.elementAt(1))[colorSet == 0 ? 0 : 1]);
                Vector segments = (Vector) item.elementAt(2);
                for (int seg = 0; seg < segments.size(); ++seg) {
                    Object segment = segments.elementAt(seg);
                    if (segment instanceof String) {
                        String str = (String) segment;
                        graphics.drawString(str, startX, rowY, Graphics.LEFT | Graphics.TOP);
                        startX += font.stringWidth(str) + 1;
                    } else {
                        int smileyIndex = scrollDelta + row - seg
                                - (scrollDelta + row - seg) / 10 * 10;
                        if (smileyIndex >= ((Image[]) segment).length || smileyIndex < 0)
                            smileyIndex = 0;
                        Image img = ((Image[]) segment)[smileyIndex];
                        graphics.drawImage(img, startX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        startX += img.getWidth() + 1;
                    }
                }
            } catch (Exception e) {}
        }
        // The thumb position follows selectedRow, not the pixel scroll offset.
        if (totalRows > h / rowHeight) {
            drawScrollbarThumb(graphics, x + w, y, 1, h, rowHeight,
                totalRows, selectedRow, loadingIndicatorColor);
        }
    }

    /**
     * Counts the rows of the message starting at {@code topRows}, up to the
     * next row that begins a message.
     */
    public static final int countRowsBefore(Vector rows, int topRows) {
        // The starting row is always counted, then the loop counts on until the end of rows or the
        // next five-element row. For example, row sizes 5,3,3,5 from 0 give 3, and a start at or
        // past the end still gives 1.
        int lineCount = 0;
        int size      = rows.size();
        do {
            ++lineCount;
        } while (++topRows < size
                && ((Vector) rows.elementAt(topRows)).size() != 5);
        return lineCount;
    }

    /**
     * Parses message lines (skipping the first) into display rows appended
     * to {@code rows}, keeping at most 50 rows. Returns the index of the
     * first row of the last parsed message.
     */
    public static final int parseMessages(
            String[] messages, Vector rows, int topRows,
            Image[][] smileys, int maxItemW,
            char rowSeparator, char fieldSeparator,
            Font font, boolean addNew) {
        // messages[0] is skipped. With addNew the rows are cleared and the bookmark restarts at 0;
        // otherwise it is returned unchanged if no line has five fields.
        int size    = messages.length;
        int bookmark = topRows;
        if (addNew) {
            rows.removeAllElements();
            bookmark = 0;
        }
        for (int i = 1; i < size; ++i) {
            // Lines that don't split into exactly five fields are ignored. Field 1 is a hex colour
            // and field 2 an image resource name. Fields 3 and 4 are decoded, with field 3 shown
            // before the body and field 4 forming the body. Field 0 is stored unchanged as element
            // 0.
            String[] fields = CommonUtil.split(messages[i], rowSeparator);
            if (fields.length == 5) {
                bookmark = rows.size();
                int[]  color      = parseHexColor(fields[1]);
                fields[3]  = CommonUtil.decode(fields[3], fieldSeparator);
                fields[4]  = CommonUtil.decode(fields[4], fieldSeparator);
                Image  img        = CommonUtil.loadImage(fields[2]);
                String spaceForImg = "";
                // 'i' characters are added until they are wider than the image, reserving room for
                // it on the first line. For example, a 10 px image and 3 px 'i' give four
                // characters (12 px).
                if (img != null) {
                    while (img.getWidth() >= font.stringWidth(spaceForImg))
                        spaceForImg += "i";
                }
                String prefix    = spaceForImg + fields[3];
                // Prefix and body are wrapped together so the first line leaves room for the image
                // and field 3. The prefix characters are then cut from the first line, since
                // drawMessageList draws those parts separately. If the break fell inside the
                // prefix, the first line becomes empty.
                String[] wrapped = wrapText(prefix + fields[4], font, maxItemW);
                if (prefix.length() < wrapped[0].length())
                    wrapped[0] = wrapped[0].substring(prefix.length());
                else
                    wrapped[0] = "";
                for (int k = 0; k < wrapped.length; ++k) {
                    Vector item = new Vector();
                    item.addElement(fields[0]);
                    item.addElement(color);
                    Vector segments = new Vector();
                    parseSmileys(wrapped[k], segments, smileys);
                    item.addElement(segments);
                    // Only the first wrapped row gets five elements; drawMessageList and
                    // countRowsBefore rely on that size to find where a message starts.
                    if (k == 0) {
                        item.addElement(fields[3]);
                        item.addElement(img);
                    }
                    rows.addElement(item);
                }
            }
        }
        int rowCount = rows.size();
        // Only the newest 50 rows are kept, removed from the front, and the bookmark shifts down
        // with them. For example, 58 rows with bookmark 55 leave 50 rows and bookmark 47; the
        // result can go negative if the bookmarked row itself was dropped.
        if (rowCount > 50) {
            int excess = rowCount - 50;
            for (int r = 0; r < excess; ++r) rows.removeElementAt(0);
            bookmark -= excess;
        }
        return bookmark;
    }

    /**
     * Draws a scrollable table of up to three columns; the selected row is
     * drawn as highlighted cells and flagged rows get a line above them.
     */
    public static final void drawTable(
            String[][] cells, Image[] icons, boolean[] separatorAbove,
            int recordCount, int selectedRow, Font font,
            Graphics graphics, int x, int y, int w, int h,
            int rowHeight, int column1Width, int column2Width, int column3Width,
            int column1Color, int color2, int textColor1, int textColor2,
            int column1ColorB, int column2ColorB, int textColor1B, int textColor2B,
            int column1ColorC, int column2ColorC, int textColor1C, int textColor2C,
            int separatorColor, boolean centerText,
            int scrollDelta, int scrollStart, int[] currentRow) {
        // scrollStep starts at the current offset, which means no movement unless the selected row
        // lies outside the view.
        int scrollTarget = 0;
        int scrollStep   = currentRow[0];
        int columnSpread = 0;
        int column3Start = x + column1Width + column2Width;
        int textPadX     = x + 1;
        int textRight    = w - 2;
        int halfRow      = rowHeight / 2;
        int column2InnerW = column2Width - 2;
        int column2X = textPadX + column1Width;

        int rowTarget = selectedRow * rowHeight;
        int rowBottom = rowTarget + rowHeight;
        if (rowTarget < scrollStep) {
            scrollStep   = rowTarget;
        }
        // The smallest whole-row offset that brings the selected row's bottom inside h. For
        // example, rowHeight 14, h 60 and selectedRow 5 give a bottom of 84, and (84-60)/14+1 = 2
        // rows gives 28.
        if (rowBottom > h) {
            scrollTarget = (rowBottom - h) / rowHeight + 1;
            scrollTarget *= rowHeight;
        }
        if (currentRow[0] < scrollTarget) scrollStep = scrollTarget;

        // The scroll moves a fixed 3 px per call, snapping to the target once within 2 px.
        int delta = currentRow[0] - scrollStep;
        if (delta > 0) currentRow[0] -= 3;
        if (delta < 0) currentRow[0] += 3;
        if (delta <= 2 && delta >= -2) currentRow[0] = scrollStep;

        int startRow = currentRow[0] / rowHeight;
        // The +2 covers rows partly visible at both edges; the result is capped at recordCount, so
        // icons, cells and separatorAbove need that many entries.
        int endRow   = (h + currentRow[0]) / rowHeight + 2;
        if (endRow > recordCount) endRow = recordCount;

        // The whole table area is cleared to color2 first.
        graphics.setColor(color2);
        graphics.fillRect(x, y, w, h);

        // Column 2 and 3 backgrounds are filled only for colours above 0, and column 3's only when
        // column 2's is; they span the drawn rows' height from y.
        if (column2ColorB > 0) {
            graphics.setClip(x, y, w, h);
            graphics.setColor(column2ColorB);
            graphics.fillRect(x + column1Width, y, column2Width,
                    rowHeight * (endRow - startRow));
            if (column2ColorC > 0) {
                graphics.setColor(column2ColorC);
                graphics.fillRect(column3Start, y,
                    column3Width, rowHeight * (endRow - startRow));
            }
        }

        for (int row = startRow; row < endRow; ++row) {
            int rowY       = y + rowHeight * row - currentRow[0];
            int textOffsetY = rowY + 1;
            // The clip is reset to the inner width for each row because drawTextCell and clipRect
            // narrow it.
            graphics.setClip(textPadX, y, textRight, h);
            // The selected row goes through drawTextCell, so too-wide text scrolls as a marquee.
            // textColor1 is its text colour and textColor2 its background, and the same pattern
            // holds for the B and C colours. Columns read cells[row][1] to [3], and columns 2 and
            // 3 are always centred.
            if (selectedRow == row) {
                drawTextCell(icons[row], cells[row][1], font, graphics,
                    textPadX, rowY, column1Width, rowHeight,
                    textColor1, textColor2, centerText, scrollDelta, scrollStart);
                if (column2Width > 0) {
                    graphics.setClip(textPadX, y, textRight, h);
                    drawTextCell(null, cells[row][2], font, graphics,
                        x + column1Width, rowY, column2Width, rowHeight,
                        textColor1B, textColor2B, true, scrollDelta, scrollStart);
                    if (column3Width > 0) {
                        graphics.setClip(textPadX, y, textRight, h);
                        drawTextCell(null, cells[row][3], font, graphics,
                            column3Start, rowY, column3Width, rowHeight,
                            textColor1C, textColor2C, true, scrollDelta, scrollStart);
                    }
                }
            } else {
                int textIndent = 0;
                if (icons[row] != null) {
                    graphics.drawImage(icons[row], textPadX, rowY + halfRow, Graphics.VCENTER | Graphics.LEFT);
                    textIndent = icons[row].getWidth();
                }
                // Centring counts the icon width. For example, column1Width 60, a 10 px icon and
                // 20 px text give an indent of 10 + (60-2-20-10)/2 = 24.
                if (centerText) {
                    int w1 = font.stringWidth(cells[row][1]);
                    if (w1 < column1Width - 2 - textIndent)
                        textIndent += (column1Width - 2 - w1 - textIndent) / 2;
                }
                graphics.setColor(column1Color);
                // Intersects with the inner clip so column 1 text stops at its column edge.
                graphics.clipRect(textPadX, textOffsetY, column1Width - 1, rowHeight);
                graphics.drawString(cells[row][1], textPadX + textIndent + 1,
                    textOffsetY, Graphics.LEFT | Graphics.TOP);
                if (column2Width > 0) {
                    int centered = 0;
                    int w2 = font.stringWidth(cells[row][2]);
                    if (w2 < column2InnerW) centered = (column2InnerW - w2) / 2;
                    graphics.setColor(column1ColorB);
                    // The right edge leaves out column 3's width so column 2 text stops where
                    // column 3 begins.
                    graphics.setClip(textPadX, y, textRight - column3Width, h);
                    graphics.drawString(cells[row][2], column2X + centered,
                        textOffsetY, Graphics.LEFT | Graphics.TOP);
                    if (column3Width > 0) {
                        centered = 0;
                        int w3 = font.stringWidth(cells[row][3]);
                        if (w3 < column3Width - 2)
                            centered = (column3Width - 2 - w3) / 2;
                        graphics.setColor(column1ColorC);
                        graphics.setClip(textPadX, y, textRight, h);
                        graphics.drawString(cells[row][3],
                            column2X + column2Width + centered,
                            textOffsetY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // The separator is drawn one pixel above the row across the inner width, over whatever
            // the row has drawn.
            if (separatorAbove[row]) {
                graphics.setColor(separatorColor);
                graphics.setClip(textPadX, y, textRight, h);
                graphics.drawLine(textPadX, rowY - 1, x + textRight, rowY - 1);
            }
        }
    }

    /** Scales each channel of a 24-bit RRGGBB color to two thirds. */
    public static final int dimColor(int color) {
        // r1 is the red byte and r2 the green one, with the remainder blue. Each is scaled by 2/3
        // separately with truncation, so no channel carries into another. For example, 0xFF8040
        // becomes 0xAA552A. The value is expected to be a non-negative 24-bit colour.
        int r1  = color / 65536;
        int r2  = (color - r1 * 256 * 256) / 256;
        return r1 * 2 / 3 * 256 * 256 + r2 * 2 / 3 * 256
                + (color - r1 * 256 * 256 - r2 * 256) * 2 / 3;
    }

    /**
     * Measures the pixel width needed for {@code text}; when {@code bulletSize}
     * is 3 the wider of {@code text} and {@code description} is counted twice.
     */
    public static final int measureItemWidth(
            Font font, int bulletSize, String text, String description) {
        // In bullet mode 3 the result is twice the wider of the two strings plus 16; otherwise it
        // is the text width plus 10. For example, widths 40 and 55 give 126 in mode 3 and 50
        // otherwise.
        int labelWidth = font.stringWidth(text);
        if (bulletSize == 3) {
            int second = font.stringWidth(description);
            if (second > labelWidth) labelWidth = second;
            labelWidth = labelWidth + labelWidth + 16;
        } else {
            labelWidth += 10;
        }
        return labelWidth;
    }
}
