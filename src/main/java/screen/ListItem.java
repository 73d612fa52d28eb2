/*
 * Builds and drives one boxed dialog whose content depends on kind: a decoded image (15), a
 * wrapped message text with smileys (2), a table of labelled rows (11), a three-channel colour
 * editor (6), a scrollable message list (5) or a timed splash screen (25). init parses the
 * inherited data string, or raw bytes for images, into the per-kind fields below and shrinks and
 * recentres the box to fit. init must run before paint, keyPressed or getValue, because those read
 * the arrays it allocates. paint draws the shared frame and button panel and then the kind's
 * content. keyPressed moves the selection or edits levels and reports to host.onResult, often with
 * the string getValue builds.
 */
package screen;

import common.CommonUtil;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem extends MenuItem {

    /**
     * Decoded picture for kind 15, or the artwork revealed by the splash (kind 25).
     */
    Image image = null;
    /**
     * Reused per kind: for the table it becomes the row pitch in pixels; for the message list it
     * is passed to parseMessages and then replaced by the selected index, so a repeated init
     * starts from the last selection.
     */
    int scrollPos = 0;
    /**
     * Indexed by paletteIndex and handed to drawScrollableList and drawMessageList as a colour.
     */
    int[] palette = new int[]{0xaaaaaa, 0, 0x72a8, 0};
    /**
     * The fillColors that kind 5 replaces with its own four colours; paint passes its entry to
     * drawMessageList.
     */
    int[] savedPalette;
    /**
     * Single-element array handed to the WidgetPainter list methods as a shared scroll value; kind
     * 5 init seeds it with the height by which the content overflows the list.
     */
    int[] scrollSteps = new int[1];

    // Values used in messages:
    Vector items = new Vector();

    // splash:
    int cellWidth;
    /**
     * Per-tick growth of the splash reveal, set to box size divided by frameCount; a 240x320 box
     * gives 20x26.
     */
    int cellHeight;
    /**
     * Colours and texts of the splash captions, taken from tokens 4 to 7 of data.
     */
    int topColor = 0;
    int bottomColor = 0;
    String topText;
    String bottomText;
    /**
     * Number of ticks the splash reveal takes to grow to full size, and again to shrink.
     */
    int frameCount = 12;
    /**
     * When the splash started; the background image stays up for 3000 ms after it.
     */
    long startTime;

    /**
     * Splash background; non-null means the first phase is still running, null means the reveal
     * phase has begun.
     */
    Image splashImage = null;
    /**
     * Set to -115 or -116 when decoding the image throws; paint then reports it to the host
     * instead of drawing.
     */
    int errorCode = 0;
    String errorText = "";
    /**
     * Set when the image plus its margins does not fit the box; paint then skips the frame and
     * buttons and just centres the picture on black.
     */
    boolean imageTooLarge = false;

    // table:
    String[][] tableRows;
    /**
     * Two colours from parseHexColor for rows whose label starts with markerChar; otherwise
     * element 1 is -1, which paint tests to draw the value as text instead of a swatch.
     */
    int[][] rowColors;
    /**
     * Leading character of a table label that marks the row's value as a hex colour.
     */
    char markerChar = '*';

    // levelbar:
    int[] levelColors;
    /**
     * Bit shifts of the three channels: bar 0 uses 16, bar 1 uses 8, bar 2 uses 0.
     */
    int[] channelShifts = new int[]{16, 8, 0};
    /**
     * Per channel: element 1 is the 0..255 level, element 0 its dimColor value.
     */
    int[][] levelValues;
    /**
     * Per gradient step: element 1 is the channel intensity, element 0 two thirds of it.
     */
    int[][] gradientValues;
    /**
     * Height of the bar track: the box's inner height after header and button panel.
     */
    int trackHeight;
    int barWidth;
    int barSpacing;
    int gradientSteps;

    // message:
    String[] lines;
    /**
     * Lines of the decoded message after wrapping to the box width.
     */
    String[] wrappedLines;
    /**
     * Value getValue returns; for kind 2 it is the second separator field of data, or empty when
     * there is none.
     */
    String resultText = "";

    // List:
    int[] scrollRange = new int[1];
    int contentHeight;
    /**
     * Number of display rows before the selected message, from countRowsBefore; recomputed
     * whenever the selection moves.
     */
    int selectionOffset;
    /**
     * Estimated in init from the box bottom, then recomputed in each paint from the real top of
     * the button panel.
     */
    int listHeight;
    int listTop;
    int listLeft;
    /**
     * First rowSeparator field of a message-list data string; getValue returns it unchanged.
     */
    String rawText;

    /**
     * Prepares the content for kind and resizes the box, reading the inherited data, separator,
     * rowSeparator and key; kinds not listed only get the button count.
     */
    public final void init() {
        // With no cancel code two buttons are shown; otherwise buttonCount keeps its inherited
        // value.
        if (cancelCode == 0) {
            buttonCount = 2;
        }
        switch (kind) {
            case 15: // image
                // offset and length of the image data
                int[] range = CommonUtil.range((byte[]) rawData);

                try {
                    // Decodes only the slice of the bytes that CommonUtil.range located.
                    image = Image.createImage((byte[]) rawData, range[0], range[1]);
                    // The raw bytes are no longer needed once the image exists, so the reference
                    // is dropped.
                    rawData = null;
                    // Content size is the image plus two line heights of title and button panel
                    // plus margins; a 100x60 image with lineHeight 14 needs 108 by 101.
                    int imageHeight = image.getHeight() + lineHeight + lineHeight + 13;
                    int imageWidth = image.getWidth() + 8;
                    // The box only ever shrinks; with that 108x101 content in a 176x208 box, boxX
                    // moves 34 right and boxY 53 down.
                    if (imageWidth > boxWidth || imageHeight > boxHeight) {
                        imageTooLarge = true;
                    } else {
                        if (imageWidth < boxWidth) {
                            boxX += (boxWidth - imageWidth) / 2;
                            boxWidth = imageWidth;
                        }
                        if (imageHeight < boxHeight) {
                            boxY += (boxHeight - imageHeight) / 2;
                            boxHeight = imageHeight;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions and errors get different codes, and only errors keep their text,
                    // which paint forwards to the host.
                    errorCode = -115;
                } catch (Error e) {
                    errorCode = -116;
                    errorText = "" + e + ". " + e.getMessage();
                }
                break;
            case 2: { // message text
                    // Field 0 is the encoded message, field 1 the value later returned by
                    // getValue.
                    lines = CommonUtil.split(data, separator);
                    if (lines.length > 1) {
                        resultText = lines[1];
                    }

                    if (lines.length > 0) {
                        lines[0] = CommonUtil.decode(lines[0], key);
                        // Wrapping leaves 10 pixels less than the box width for the text.
                        wrappedLines = WidgetPainter.wrapText(lines[0], font, boxWidth - 10);
                    } else {
                        wrappedLines = new String[0];
                    }
                    // Smileys are loaded once into the inherited field and reused afterwards.
                    if (smileys == null) {
                        smileys = WidgetPainter.loadSmileys();
                    }
                    for (int i = 0; i < wrappedLines.length; i++) {
                        Vector parts = new Vector();
                        WidgetPainter.parseSmileys(wrappedLines[i], parts, smileys);
                        items.addElement(parts);
                    }
                    // Starts as the number of wrapped lines and is reduced below, once the final
                    // box height is known.
                    itemCount = items.size();

                    int currentWidth = 0;
                    int messageHeight = 0;
                    if (autoSize) {
                        // Four lines at lineHeight 14 need 56 + 28 + 17 = 101 pixels, header and
                        // buttons included.
                        messageHeight = wrappedLines.length * lineHeight + lineHeight + lineHeight + 17;
                        if (boxHeight > messageHeight) {
                            boxY += (boxHeight - messageHeight) / 2;
                            boxHeight = messageHeight;
                        }

                        for (int i = 0; i < wrappedLines.length; i++) {
                            int showedWidth = font.stringWidth(wrappedLines[i]);
                            if (showedWidth > currentWidth) {
                                currentWidth = showedWidth;
                            }
                        }
                        // Width is the widest line plus 10, but never narrower than the buttons
                        // need; as with height, the box only shrinks.
                        currentWidth += 10;
                        int neededWidth = WidgetPainter.measureItemWidth(font, buttonCount, primaryText, secondaryText);
                        if (neededWidth > currentWidth) {
                            currentWidth = neededWidth;
                        }
                        if (boxWidth > currentWidth) {
                            boxX += (boxWidth - currentWidth) / 2;
                            boxWidth = currentWidth;
                        }
                    }
                    // Subtracts the visible line count less one: with 10 lines, lineHeight 14 and
                    // boxHeight 132, (132 - 28 - 17) / 14 = 6 lines fit, so itemCount becomes 5
                    // and is passed to drawScrollableList.
                    itemCount -= (boxHeight - lineHeight - lineHeight - 17) / lineHeight - 1;
                }
                break;
            case 11: { // table
                    // Each row must split into at least three cells (id, label, value), and every
                    // decoded label must be non-empty, since its first character is read.
                    String[] rows = CommonUtil.split(data, rowSeparator);
                    itemCount = rows.length;
                    tableRows = new String[itemCount][3];
                    rowColors = new int[itemCount][2];
                    for (int i = 0; i < itemCount; i++) {
                        String[] cells = CommonUtil.split(rows[i], separator);
                        tableRows[i][0] = cells[0];
                        tableRows[i][1] = CommonUtil.decode(cells[1], key);
                        tableRows[i][2] = CommonUtil.decode(cells[2], key);
                        // A marked row's value is parsed as a colour and the marker is stripped
                        // from the visible label.
                        if (tableRows[i][1].charAt(0) == markerChar) {
                            rowColors[i] = WidgetPainter.parseHexColor(tableRows[i][2]);
                            tableRows[i][1] = tableRows[i][1].substring(1);
                        } else {
                            rowColors[i][1] = -1; // no color
                        }
                    }

                    // Each table row is two text lines plus 7 pixels tall; lineHeight 14 gives a
                    // pitch of 35.
                    scrollPos = (lineHeight + lineHeight + 7);

                    int currentWidth = 0;
                    int messageHeight = 0;
                    if (autoSize) {
                        // Three rows at pitch 35 with lineHeight 14 need 14 + 105 + 7 + 14 = 140
                        // pixels.
                        messageHeight = lineHeight + scrollPos * itemCount + 1 + 2 + lineHeight + 4;
                        if (boxHeight > messageHeight) {
                            boxY += (boxHeight - messageHeight) / 2;
                            boxHeight = messageHeight;
                        }

                        // The widest label or value text decides the width, including the hex text
                        // of colour rows.
                        for (int i = 0; i < itemCount; i++) {
                            int showedWidth = font.stringWidth(tableRows[i][1]);
                            if (showedWidth > currentWidth) {
                                currentWidth = showedWidth;
                            }
                            showedWidth = font.stringWidth(tableRows[i][2]);
                            if (showedWidth > currentWidth) {
                                currentWidth = showedWidth;
                            }
                        }
                        currentWidth += 10;
                        int neededWidth = WidgetPainter.measureItemWidth(font, buttonCount, primaryText, secondaryText);
                        if (neededWidth > currentWidth) {
                            currentWidth = neededWidth;
                        }
                        if (boxWidth > currentWidth) {
                            boxX += (boxWidth - currentWidth) / 2;
                            boxWidth = currentWidth;
                        }
                    }
                }
                break;
            case 6: { // color levels
                    // data holds the starting colour in hex.
                    levelColors = WidgetPainter.parseHexColor(data);
                    itemCount = 3;
                    levelValues = new int[itemCount][2];
                    // Splits the colour into channels: 0x3366CC gives 0x33, then (0x3366CC -
                    // 0x330000) >> 8 = 0x66, then the remainder 0xCC.
                    levelValues[0][1] = levelColors[1] >> channelShifts[0];
                    levelValues[1][1] = (levelColors[1] - (levelValues[0][1] << channelShifts[0])) >> channelShifts[1];
                    levelValues[2][1] = levelColors[1] - (levelValues[0][1] << channelShifts[0]) - (levelValues[1][1] << channelShifts[1]);
                    levelValues[0][0] = WidgetPainter.dimColor(levelValues[0][1]);
                    levelValues[1][0] = WidgetPainter.dimColor(levelValues[1][1]);
                    levelValues[2][0] = WidgetPainter.dimColor(levelValues[2][1]);

                    // Fixed 60 pixels of content under the title and above the buttons.
                    int messageHeight = 60 + lineHeight + lineHeight + 17;
                    if (boxHeight > messageHeight) {
                        boxY += (boxHeight - messageHeight) / 2;
                        boxHeight = messageHeight;
                    }

                    int currentWidth = 60;
                    int neededWidth = WidgetPainter.measureItemWidth(font, buttonCount, primaryText, secondaryText);
                    if (neededWidth > currentWidth) {
                        currentWidth = neededWidth;
                    }
                    if (boxWidth > currentWidth) {
                        boxX += (boxWidth - currentWidth) / 2;
                        boxWidth = currentWidth;
                    }

                    // With the box shrunk to 105 and lineHeight 14 the track is 60 pixels; a box
                    // already smaller than 105 gives a shorter track.
                    trackHeight = boxHeight - lineHeight - lineHeight - 17;
                    barSpacing = 10;
                    barWidth = 4;
                    // One gradient step per two pixels of track, matching the step << 1 spacing in
                    // paint.
                    gradientSteps = trackHeight / 2;
                    gradientValues = new int[gradientSteps][2];
                    for (int i = 0; i < gradientSteps; i++) {
                        // Intensity falls from top to bottom: with 30 steps, step 0 is 255 and
                        // step 29 is 8; element 0 of step 0 is 170.
                        gradientValues[i][1] = (gradientSteps - i) * 255 / gradientSteps;
                        gradientValues[i][0] = (gradientValues[i][1] * 2) / 3;
                    }
                }
                break;
            case 5: { // message list
                    // Only when smileys have not been loaded yet are the current fill colours
                    // saved and replaced.
                    if (smileys == null) {
                        savedPalette = fillColors;
                        fillColors = new int[]{0xaaaaaa, 0xffffff, 0xceefff, 0xfdf9c9}; // grey, white, light blue, light yellow
                        smileys = WidgetPainter.loadSmileys();
                    }
                    String[] choices = CommonUtil.split(data, rowSeparator);
                    rawText = choices[0];
                    // parseMessages fills items from all fields, starting from the previous
                    // position in scrollPos, and returns the selected index; the last flag is true
                    // when style bit 8 is set.
                    selectedIndex = WidgetPainter.parseMessages(choices, items, scrollPos, smileys, boxWidth - 10, separator, key, font, (style & 8) == 8);
                    scrollPos = selectedIndex;
                    itemCount = items.size();
                    // One line per row; 20 rows at 14 pixels against a 150-pixel list give an
                    // overflow of 130 in scrollRange and scrollSteps; without overflow both keep
                    // their earlier values.
                    contentHeight = itemCount * lineHeight;
                    listTop = boxY + lineHeight + 5;
                    listLeft = boxX + 3;
                    listHeight = boxY + boxHeight - listTop - 3;
                    if (contentHeight > listHeight) {
                        scrollRange[0] = scrollSteps[0] = contentHeight - listHeight;
                    }
                    selectionOffset = WidgetPainter.countRowsBefore(items, selectedIndex);
                }
                break;
            case 25: { // splash
                    // The splash has a single button, focused from the start.
                    buttonCount = 1;
                    focusIndex = 0;
                    // Expects eight tokens: background name, its fill colour, artwork name, reveal
                    // fill colour, top text and colour, bottom text and colour, colours in hex.
                    String[] tokens = CommonUtil.split(data, separator);

                    // on a small screen take the smaller images
                    if (boxWidth <= 128 && boxHeight <= 128) {
                        tokens[0] = "s" + tokens[0]; // the smaller background
                        tokens[2] = "s" + tokens[2]; // the smaller artwork
                    }

                    // The artwork is loaded here only if no image exists yet; paint reloads it
                    // when the background phase ends.
                    splashImage = CommonUtil.loadImage(tokens[0]);
                    resultText = tokens[2];
                    if (image == null) {
                        image = CommonUtil.loadImage(resultText);
                    }
                    // Writes the inherited backColors: entry 2 fills behind the background, entry
                    // 1 behind the reveal.
                    backColors[2] = Integer.parseInt(tokens[1], 16);
                    backColors[1] = Integer.parseInt(tokens[3], 16);
                    topText = CommonUtil.decode(tokens[4], key);
                    topColor = Integer.parseInt(tokens[5], 16);
                    bottomText = CommonUtil.decode(tokens[6], key);
                    bottomColor = Integer.parseInt(tokens[7], 16);
                    cellWidth = boxWidth / frameCount;
                    cellHeight = boxHeight / frameCount;
                    startTime = System.currentTimeMillis();
                }
        }
    }

    /**
     * Draws the frame and button panel for every kind except the splash, then the kind's own
     * content inside the area between header and buttons.
     */
    public final void paint(Graphics g) {
        // select frame color
        int frameColor = borderColors[paletteIndex];
        // The frame takes the highlight colour while the first button has focus and the focus
        // animation is in its first five states.
        if (focusIndex == 0 && animState < 5) {
            frameColor = highlightColors[paletteIndex];
        }

        // Stays 0 when no button panel is drawn, as for the splash or an oversized image.
        int buttonsTop = 0;
        if (kind != 25) {
            if (imageTooLarge) {
                g.setColor(0);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
            } else {
                // drawTwoLineCell returns the top y of the button panel, which bounds each content
                // area below.
                WidgetPainter.drawLabeledFrame(icon, g, boxX, boxY, boxWidth, boxHeight, font, title, titleBackColors[paletteIndex], titleTextColors[paletteIndex], backColors[paletteIndex], lightColors[paletteIndex], shadowColors[paletteIndex], innerColors[paletteIndex], frameColor, hasCloseButton, true, headerColors[paletteIndex], tick, 20);
                // draw bottom panel
                buttonsTop = WidgetPainter.drawTwoLineCell(buttonCount - 1, focusIndex, primaryText, secondaryText, font, g, boxX + 2, boxY + boxHeight - 2, boxWidth - 6, buttonColors[paletteIndex], highlightColors[paletteIndex], buttonTextColors[paletteIndex], highlightTextColors[paletteIndex], lightColors[paletteIndex], shadowColors[paletteIndex], animState, animFrame, 20);
                // Later content drawing is confined to the box.
                g.setClip(boxX, boxY, boxWidth, boxHeight);
            }
        }

        switch (kind) {
            case 15:
                // A decoding failure is reported to the host on every paint while errorCode stays
                // set.
                if (errorCode == 0) {
                    if (imageTooLarge) {
                        g.drawImage(image, boxX + boxWidth / 2, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        // Bevelled well between header and buttons; the clip keeps the image
                        // inside it, and the image is centred on that well.
                        WidgetPainter.drawRaisedBevel(g, boxX + 2, boxY + lineHeight + 3, boxWidth - 6, buttonsTop - boxY - lineHeight - 4, lightColors[paletteIndex], shadowColors[paletteIndex], false, fillColors[paletteIndex]);
                        g.setClip(boxX + 3, boxY + lineHeight + 4, boxWidth - 8, buttonsTop - boxY - lineHeight - 6);
                        g.drawImage(image, boxX + (boxWidth - 8) / 2 + 3, boxY + (boxHeight - 2 * lineHeight - 13) / 2 + lineHeight + 4, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    host.onResult(id, errorCode, errorText, null);
                }
                break;
            case 2: {
                    WidgetPainter.drawRaisedBevel(g, boxX + 2, boxY + lineHeight + 3, boxWidth - 6, buttonsTop - boxY - lineHeight - 4, lightColors[paletteIndex], shadowColors[paletteIndex], true, fillColors[paletteIndex]);
                    // The final flag is true when style bit 8 is clear, the opposite sense from
                    // the flag kind 5 passes to parseMessages.
                    WidgetPainter.drawScrollableList(items, wrappedLines, font, lineHeight, g, boxX + 3, boxY + lineHeight + 4, boxWidth - 8, buttonsTop - boxY - lineHeight - 6, textColors[paletteIndex], palette[paletteIndex], animFrame, selectedIndex, itemCount, scrollSteps, (style & 8) != 8);
                }
                break;
            case 5:
                WidgetPainter.drawRaisedBevel(g, boxX + 2, boxY + lineHeight + 3, boxWidth - 6, buttonsTop - boxY - lineHeight - 4, lightColors[paletteIndex], shadowColors[paletteIndex], true, fillColors[paletteIndex]);
                // Uses the real panel top, so init's estimate is overridden on every frame.
                listHeight = buttonsTop - listTop - 2;
                WidgetPainter.drawMessageList(g,
                        listLeft,
                        listTop,
                        boxWidth - 8,
                        listHeight,
                        selectionOffset,
                        scrollSteps,
                        scrollRange,
                        font,
                        lineHeight,
                        paletteIndex,
                        itemCount,
                        selectedIndex,
                        items,
                        palette[paletteIndex],
                        savedPalette[paletteIndex],
                        animFrame);
                break;
            case 11: {
                    // level is the y of the first row; when the selected row's bottom passes the
                    // visible height, the rows shift up: pitch 35, clipHeight 150 and selection 4
                    // give 175 > 146, so level moves up by (5 - 4) * 35 - 4 = 31.
                    int clipHeight = buttonsTop - boxY - 1;
                    int level = boxY + lineHeight;
                    if ((selectedIndex + 1) * scrollPos > (clipHeight - 4)) {
                        level -= (selectedIndex + 1 - (clipHeight - 4) / scrollPos) * scrollPos - 4;
                    }

                    for (int i = 0; i < itemCount; i++) {
                        // The clip starts just below the header, so rows scrolled upwards are cut
                        // off there, and it is set again after each label is drawn.
                        g.setClip(boxX, boxY + lineHeight + 1, boxWidth, clipHeight - lineHeight - 1);
                        // Each row gets a two-line bevel at its pitch offset.
                        WidgetPainter.drawRaisedBevel(g, boxX + 2, level + 3 + scrollPos * i, boxWidth - 6, lineHeight + lineHeight + 4, lightColors[paletteIndex], shadowColors[paletteIndex], false, fillColors[paletteIndex]);

                        int fontColor = textColors[paletteIndex];
                        int fillColor = fillColors[paletteIndex];

                        // Selection colours apply only to the value line; the label always uses
                        // the normal text colour.
                        if (selectedIndex == i) {
                            fontColor = selectedTextColors[paletteIndex];
                            fillColor = selectedFillColors[paletteIndex];
                        }
                        WidgetPainter.drawTextCell(null,
                                tableRows[i][1],
                                font,
                                g,
                                boxX + 3,
                                level + 4 + scrollPos * i,
                                boxWidth - 8,
                                lineHeight + 1,
                                textColors[paletteIndex],
                                backColors[paletteIndex],
                                false,
                                tick,
                                20);

                        g.setClip(boxX, boxY + lineHeight + 1, boxWidth, clipHeight - lineHeight - 1);
                        // Colour rows show a swatch in element 0 for palette 0 and element 1
                        // otherwise, outlined in element 0 when selected.
                        if (rowColors[i][1] >= 0) {
                            g.setColor(rowColors[i][paletteIndex == 0 ? 0 : 1]);
                            g.fillRect(boxX + 4, level + lineHeight + 6 + scrollPos * i, boxWidth - 10, lineHeight - 1);

                            if (selectedIndex == i) {
                                g.setColor(rowColors[i][0]);
                                g.drawRect(boxX + 3, level + lineHeight + 5 + scrollPos * i, boxWidth - 9, lineHeight);
                            }
                        } else {
                            // Rows without a colour show their value as text.
                            WidgetPainter.drawTextCell(null,
                                    tableRows[i][2],
                                    font,
                                    g,
                                    boxX + 3,
                                    level + lineHeight + 5 + scrollPos * i,
                                    boxWidth - 8,
                                    lineHeight + 1,
                                    fontColor,
                                    fillColor,
                                    false,
                                    tick,
                                    20);
                        }
                    }
                }
                break;
            case 6: {
                    WidgetPainter.drawRaisedBevel(g, boxX + 2, boxY + lineHeight + 3, boxWidth - 6, buttonsTop - boxY - lineHeight - 4, lightColors[paletteIndex], shadowColors[paletteIndex], true, fillColors[paletteIndex]);
                    g.setClip(boxX, boxY, boxWidth, boxHeight);

                    int barLeft = 0;
                    int trackTop = boxY + lineHeight + 6;
                    int barX = 0;
                    // Bar i is centred at boxX + 2 + 10 * (i + 1), i.e. 12, 22 and 32 pixels from
                    // the box edge.
                    for (int i = 0; i < itemCount; i++) {
                        barX = boxX + 2 + barSpacing * (i + 1);
                        barLeft = barX - barWidth / 2;
                        for (int step = 0; step < gradientSteps; step++) {
                            // Each gradient step is a one-pixel-high rectangle every two pixels,
                            // its intensity shifted into bar i's channel.
                            g.setColor(gradientValues[step][paletteIndex == 0 ? 0 : 1] << channelShifts[i]);
                            g.drawRect(barLeft, trackTop + (step << 1), barWidth, 1);
                        }
                        int lineColor = buttonColors[paletteIndex];
                        // Focus values -3, -2 and -1 select bars 0, 1 and 2; non-negative values
                        // are buttons.
                        if (itemCount + focusIndex == i && animState < 5) {
                            lineColor = highlightColors[paletteIndex];
                        }
                        // The handle sits at the level's height: with a 60-pixel track, level 0
                        // puts it at trackTop + 58 and level 255 at trackTop - 1 (255 * 60 / 256 =
                        // 59).
                        WidgetPainter.drawSunkenBevel(g, barX - barWidth, trackTop + trackHeight - levelValues[i][1] * trackHeight / 256 - 2, barWidth * 2, 4, lightColors[paletteIndex], shadowColors[paletteIndex], true, lineColor);
                    }

                    // preview of the resulting color
                    g.setColor(levelColors[paletteIndex == 0 ? 0 : 1]);
                    // The swatch sits one bar spacing right of the last bar, filled with the
                    // edited colour and outlined in its dimmed form.
                    g.fillRect(barX + barSpacing, trackTop, barSpacing, trackHeight);
                    g.setColor(levelColors[0]);
                    g.drawRect(barX + barSpacing, trackTop, barSpacing, trackHeight);
                }
                break;
            case 25:
                if (splashImage != null) {
                    g.setColor(backColors[2]); // the screen's background colour
                    g.fillRect(boxX, boxY, boxWidth, boxHeight);
                    g.drawImage(splashImage, boxX + boxWidth / 2, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // After 3000 ms the background phase ends: tick restarts the reveal, the
                    // artwork is reloaded and this frame draws nothing more.
                    long time = System.currentTimeMillis() - startTime;
                    if (time < 3000) {
                        break;
                    } else {
                        splashImage = null; // the splash is over
                        tick = 0; // restart the animation counter
                        image = CommonUtil.loadImage(resultText); // load the artwork
                        return;
                    }
                }
                int width = 0;
                int height = 0;
                g.setColor(backColors[1]);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
                // With frameCount 12 the clip grows one cell per tick up to tick 12, stays full
                // for ticks 13 to 16, then shrinks as (29 - tick) cells to zero at tick 29.
                if (tick >= frameCount + 5) {
                    width = (2 * frameCount - tick + 5) * cellWidth;
                    height = (2 * frameCount - tick + 5) * cellHeight;
                } else {
                    if (tick <= frameCount) {
                        width = tick * cellWidth;
                        height = tick * cellHeight;
                    } else {
                        width = frameCount * cellWidth;
                        height = frameCount * cellHeight;
                    }
                }
                // Past tick 29 the clip is empty and the key handler is called, which reports the
                // splash's result to the host.
                if (tick > 2 * frameCount + 5) { // the animation is over.
                    width = 0;
                    height = 0;
                    keyPressed(0, 0); // go on to the next screen
                }

                // The artwork is drawn through a centred clip of the current reveal size.
                g.setClip(boxX + (boxWidth - width) / 2, boxY + (boxHeight - height) / 2, width, height);
                if (image != null) {
                    g.drawImage(image, boxX + boxWidth / 2, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setColor(topColor);
                // The top caption is placed at y = 1 regardless of boxY.
                g.drawString(topText, boxX + boxWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(bottomColor);
                g.drawString(bottomText, boxX + 2, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    // when a key is pressed
    public final void keyPressed(int event, int key) {
        if (enabled) {
            switch (kind) {
                case 5: {
                        switch (event) {
                            // A row counts as empty when its first element is an empty string; the
                            // upward search stops at row 0 even if that row is empty.
                            case 103:
                                // move up, skipping empty rows
                                do {
                                    selectedIndex--;
                                    if (selectedIndex <= 0) {
                                        selectedIndex = 0;
                                        break;
                                    }
                                } while (((String) ((Vector) items.elementAt(selectedIndex)).elementAt(0)).length() <= 0);
                                selectionOffset = WidgetPainter.countRowsBefore(items, selectedIndex);
                                return;
                            case 104: {
                                    // move down, skipping empty rows
                                    int previousIndex = selectedIndex;
                                    do {
                                        selectedIndex++;
                                        if (selectedIndex >= itemCount) {
                                            selectedIndex = previousIndex;
                                            break;
                                        }
                                    } while (((String) ((Vector) items.elementAt(selectedIndex)).elementAt(0)).length() <= 0);
                                    // The new offset lets drawMessageList keep the selection in
                                    // view.
                                    selectionOffset = WidgetPainter.countRowsBefore(items, selectedIndex);
                                }
                                return;
                            default:
                                // Other events fall back to MenuItem handling.
                                super.keyPressed(event, key);
                        }
                    }
                    break;
                case 6: {
                        switch (event) {
                            // Focus cycles through bars and buttons: with three bars and two
                            // buttons it runs -3, -2, -1, 0, 1 and wraps at both ends; resetting
                            // animState and animFrame restarts the highlight.
                            case 101:
                                focusIndex--;
                                animState = 0;
                                if (focusIndex < -itemCount) {
                                    focusIndex = buttonCount - 1;
                                }
                                animFrame = 0;
                                return;
                            case 102:
                                focusIndex++;
                                animState = 0;
                                if (focusIndex >= buttonCount) {
                                    focusIndex = -itemCount;
                                }
                                animFrame = 0;
                                return;
                            // Raises the focused channel by 8, clamped at 255 (250 becomes 255),
                            // then rebuilds the full and dimmed colours; with a button focused the
                            // event is ignored.
                            case 103: {
                                    if (focusIndex < 0) {
                                        int row = itemCount + focusIndex;
                                        levelValues[row][1] += 8;
                                        if (levelValues[row][1] > 255) {
                                            levelValues[row][1] = 255;
                                        }
                                        levelValues[row][0] = WidgetPainter.dimColor(levelValues[row][1]);
                                        levelColors[1] = (levelValues[0][1] << channelShifts[0])
                                                + (levelValues[1][1] << channelShifts[1])
                                                + levelValues[2][1];
                                        levelColors[0] = WidgetPainter.dimColor(levelColors[1]);
                                        return;
                                    }
                                }
                                break;
                            // Lowers the focused channel by 8, clamped at 0, and rebuilds the
                            // colours the same way.
                            case 104: {
                                    if (focusIndex < 0) {
                                        int row = itemCount + focusIndex;
                                        levelValues[row][1] -= 8;
                                        if (levelValues[row][1] < 0) {
                                            levelValues[row][1] = 0;
                                        }
                                        levelValues[row][0] = WidgetPainter.dimColor(levelValues[row][1]);
                                        levelColors[1] = (levelValues[0][1] << channelShifts[0])
                                                + (levelValues[1][1] << channelShifts[1])
                                                + levelValues[2][1];
                                        levelColors[0] = WidgetPainter.dimColor(levelColors[1]);
                                        return;
                                    }
                                }
                                break;
                            // On a button MenuItem handles the event; on a bar it confirms the
                            // colour to the host with okCode.
                            case 105:
                                if (focusIndex >= 0) {
                                    super.keyPressed(event, key);
                                    return;
                                }
                                host.onResult(id, okCode, getValue(), null);
                                return;
                            default:
                                super.keyPressed(event, key);
                                return;
                        }
                    }
                    break;
                case 25:
                    // During the background phase keys are ignored; afterwards any key, or paint's
                    // call at the end of the reveal, reports okCode with an empty value.
                    if (splashImage == null) {
                        host.onResult(id, okCode, "", null);
                    }
                    break;
                default:
                    super.keyPressed(event, key);
            }
        }
    }

    /**
     * Sets resultText per kind and returns it; kind 2 returns the second field init stored, and
     * other kinds return whatever resultText last held.
     */
    public final String getValue() {
        switch (kind) {
            case 5:
                resultText = rawText;
                break;
            case 11:
                // The id cell of the selected row, or empty when the table has no rows.
                resultText = itemCount > 0 ? tableRows[selectedIndex][0] : "";
                break;
            case 15:
                resultText = data;
                break;
            case 6:
                // Integer.toHexString gives lowercase digits without leading zeros: 0x0066CC
                // becomes "66cc".
                resultText = Integer.toHexString(levelColors[1]);
                break;
            case 25:
                resultText = "";
                break;
        }
        return resultText;
    }
}
