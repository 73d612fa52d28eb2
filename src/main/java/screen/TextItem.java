/*
 * Shows a selectable list of rows inside a framed box with buttons, each row holding a hidden
 * value, a label, up to two extra text columns and an icon. init splits data into rows and cells,
 * decodes the visible text, loads icons and picks column widths, shrinking and centring the box
 * when autoSize is set. paint draws the frame, table, buttons and bevel, plus a scrollbar when the
 * rows overflow, and getValue returns the selected row's hidden value. Colour arrays are indexed
 * by paletteIndex.
 */
package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.CommonUtil;

public class TextItem extends MenuItem{

	/**
	 * Per row: [0] value returned by getValue, [1] label, [2] and [3] extra columns.
	 */
	String[][] argv;
	Image[] iconImage;  
	boolean[] separatorAbove;  // rows written with a leading '_'

	int[] currentRow={0}; 
	int[] scrollTop={0,0,0,0};

	int[] listBgColor={0, 0xe0e0e0, 0xdff4ff, 0xf4e28f};
	int[] listFgColor={0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	int[] listBorderColor={0, 0x8080ff, 0x6060ff, 0x6060ff};
	int[] listShadowColor={0, 0, 0, 0};

	int[] scrollInnerColor={0, 0xffffe0, 0xb5ce, 0xf58f22};
	int[] scrollFgColor={0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	int[] scrollBorderColor={0, 0xb0b0ff, 0x5050af, 0xae16ed};
	int[] scrollShadowColor={0, 0, 0, 0};

	int[] pressedInnerColor={0, 0xe0e0e0, 0xdff4ff, 0xf4e28f};
	int[] pressedFgColor={0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	int[] pressedBorderColor={0, 0x8080ff, 0x6060ff, 0x6060ff};

	int[] separatorColors={0x623800, 0x935400, 0x935400, 0x935400};

	int[] scrollbarColors={0xaaaaaa, 0, 0x72a8, 0};

	/**
	 * Overwritten for every row, so the last row's cell count decides the layout of all rows.
	 */
	int cellCount=1; //the number of cells (columns) of a row
	int argv_cell1Len=0;
	int argv_cell2Len=0;
	int argv_cell3Len=0;

	char separatorMark='_'; //marks a row that has a line above it

	public void init(){

		// Slot 0 of each colour array becomes a dimmed copy of the slot chosen by style.
		listBgColor[0]=WidgetPainter.dimColor(listBgColor[style]); //one step darker
		listBorderColor[0]=WidgetPainter.dimColor(listBorderColor[style]);
		scrollInnerColor[0]=WidgetPainter.dimColor(scrollInnerColor[style]);
		scrollBorderColor[0]=WidgetPainter.dimColor(scrollBorderColor[style]);
		pressedInnerColor[0]=WidgetPainter.dimColor(pressedInnerColor[style]);
		pressedBorderColor[0]=WidgetPainter.dimColor(pressedBorderColor[style]);

			if(cancelCode==0) buttonCount=2;

		String[] rows=CommonUtil.split(data,rowSeparator);
		itemCount=rows.length;

		// An out-of-range selection from an earlier data set falls back to the first row.
		if(selectedIndex>=itemCount) {

			selectedIndex=0;
			currentRow[0]=0;
		}

		argv=new String[itemCount][4];
		iconImage=new Image[itemCount]; //the images used as icons
		separatorAbove=new boolean[itemCount];  
		for(int i1=0; i1<itemCount; i1++){

			String[] argv2=CommonUtil.split(rows[i1],separator);
			// With 3 cells the third is the icon name; with 4, one extra column; with 5, two extra
			// columns. The icon name is always last.
			cellCount=argv2.length;

			argv[i1][0]=argv2[0];
			argv[i1][1]=argv2[1];
			//a leading '_' is a mark and is taken off
			if(argv[i1][1].length() > 0 && argv[i1][1].charAt(0) == separatorMark) {

				separatorAbove[i1] = true;  // _
				argv[i1][1] = argv[i1][1].substring(1);
			}else{

				separatorAbove[i1] = false;  //_
			}
			argv[i1][1]=CommonUtil.decode(argv[i1][1],key);

				if(cellCount==4){
					argv[i1][2]=CommonUtil.decode(argv2[2],key);
						iconImage[i1] = CommonUtil.loadImage(argv2[3]);
				}else if(cellCount==5){

					argv[i1][2]=CommonUtil.decode(argv2[2],key);
					argv[i1][3]=CommonUtil.decode(argv2[3],key);

					iconImage[i1]=CommonUtil.loadImage(argv2[4]);
				}else{ 
					iconImage[i1]=CommonUtil.loadImage(argv2[2]);
				}
		}

			// Widths used when autoSize is off. For example, boxWidth 128 gives inner 120, split
			// 80/40 for 4 cells or 60/30/30 for 5.
			int innerWidth = boxWidth-8; //inner width of the list
			argv_cell1Len = innerWidth;
			if(cellCount == 4){

				argv_cell1Len = innerWidth * 2 / 3;
				argv_cell2Len = innerWidth / 3;
			}else
			if(cellCount == 5){

				argv_cell1Len = innerWidth / 2;
				argv_cell2Len = innerWidth / 4;
				argv_cell3Len = innerWidth / 4;
			}

		//fit the box to the content
		if(autoSize){

			// One row pitch per item plus two line heights and 17 px padding. For example,
			// lineHeight 14 with 5 rows gives 75+28+17=120. The box only shrinks and stays
			// vertically centred.
			int contentHeight = ((lineHeight+1)*(itemCount))+lineHeight+lineHeight+17;

			if(boxHeight>contentHeight){	

				boxY += (boxHeight - contentHeight) / 2; // centre
				boxHeight = contentHeight;
			}

			int reqHandlesPerScreen = 0; //the width a row needs

			int reqCell1Len = 0;
			int reqCell2Len = 0;
			int reqCell3Len = 0;

			for(int index = 0; index < itemCount; index++) {

				// Column 1 needs its label width plus 3, plus the icon width; the other columns
				// are measured only when they exist.
				int reqLen = font.stringWidth(argv[index][1]) + 3;

				if(iconImage[index] != null) reqLen += iconImage[index].getWidth();

				if(reqLen > reqCell1Len) reqCell1Len = reqLen;

				if(argv_cell2Len > 0) {

					reqLen = font.stringWidth(argv[index][2]) + 2;
					if(reqLen > reqCell2Len) reqCell2Len = reqLen;
				}

				if(argv_cell3Len > 0) {

					reqLen = font.stringWidth(argv[index][3]) + 2;
					if(reqLen > reqCell3Len) reqCell3Len = reqLen;
				}
			}

			// The 10 px margin is added, and the total is raised to at least the width the buttons
			// need.
			reqHandlesPerScreen = reqCell1Len + reqCell2Len + reqCell3Len + 10;

			//the least width
			int minLen;
			if((minLen = WidgetPainter.measureItemWidth(font, buttonCount, primaryText, secondaryText)) > reqHandlesPerScreen){

				 reqHandlesPerScreen = minLen;
			}

			// Width only ever shrinks, keeping the box horizontally centred.
			if(boxWidth > reqHandlesPerScreen){


					boxX += (boxWidth - reqHandlesPerScreen) / 2;
					boxWidth = reqHandlesPerScreen;
			}

				// From here on, this holds the usable inner width rather than the required width.
				reqHandlesPerScreen = boxWidth - 8; //margin

			argv_cell1Len = reqHandlesPerScreen;

		 	if(cellCount == 4) {

				// Column 1 gets its need if it fits in 2/3 of the inner width; otherwise column 2
				// does; otherwise both get half. For example, inner 120 with needs 70 and 80 gives
				// 70/50.
				if(reqCell1Len + reqCell2Len > reqHandlesPerScreen){ //the two cells need more than the width

				if(reqCell1Len <= reqHandlesPerScreen * 2 / 3) {

					argv_cell1Len = reqCell1Len;
					argv_cell2Len = reqHandlesPerScreen - reqCell1Len;
				}else
				if(reqCell2Len <= reqHandlesPerScreen * 2 / 3) {

					argv_cell1Len = reqHandlesPerScreen - reqCell2Len;
					argv_cell2Len = reqCell2Len;
					}else{
						
						argv_cell1Len = reqHandlesPerScreen / 2;
						argv_cell2Len = reqHandlesPerScreen / 2;
					}
				}else{

					// Both fit, so each gets exactly its need and any leftover width is unused.
					argv_cell1Len = reqCell1Len;
					argv_cell2Len = reqCell2Len;
				}
		 	}

		// Column 1 is capped at half the inner width, and the rest is split between columns 2 and
		// 3 by the same 2/3 rule. For example, inner 120 with needs 80/40/40 gives 60, then 40/20.
		if(cellCount == 5) {

			if(reqCell1Len + reqCell2Len + reqCell3Len > reqHandlesPerScreen) {

				if(reqCell1Len <= reqHandlesPerScreen / 2) {

					argv_cell1Len = reqCell1Len;
				}else{

					argv_cell1Len = reqHandlesPerScreen / 2;
				}

				if(reqCell2Len + reqCell3Len <= reqHandlesPerScreen - argv_cell1Len) {

					argv_cell2Len = reqCell2Len;
					argv_cell3Len = reqCell3Len;
				}else{

					int reqCellLen = reqHandlesPerScreen - argv_cell1Len;

				if(reqCell2Len <= reqCellLen * 2 / 3) {

						argv_cell2Len = reqCell2Len;
						argv_cell3Len = reqCellLen - reqCell2Len;
					}else{

						if(reqCell3Len <= reqCellLen * 2 / 3) {

							argv_cell2Len = reqCellLen - reqCell3Len;
							argv_cell3Len = reqCell3Len;
						}else{

							argv_cell2Len = reqCellLen / 2;
							argv_cell3Len = reqCellLen / 2;
						}
					}
				}
			}else{

					argv_cell1Len=reqCell1Len;
					argv_cell2Len=reqCell2Len;
					argv_cell3Len=reqCell3Len;
			}
		}
		}
	}

	public void paint(Graphics g){

		int frameColor=borderColors[paletteIndex];
		// The frame takes the highlight colour while focus is on the list and animState is below
		// 5.
		if(focusIndex==0 && animState<5){
			frameColor=highlightColors[paletteIndex];
		}

		WidgetPainter.drawLabeledFrame(this.icon,g,boxX,boxY,boxWidth,boxHeight,font,title,titleBackColors[paletteIndex],titleTextColors[paletteIndex],backColors[paletteIndex],lightColors[paletteIndex],shadowColors[paletteIndex],innerColors[paletteIndex],frameColor,hasCloseButton,true,headerColors[paletteIndex],tick,15);

			// The table starts below the title and leaves room for the title and buttons, with a
			// row pitch of lineHeight+1.
			WidgetPainter.drawTable(argv,iconImage,separatorAbove,itemCount,selectedIndex,font,g,boxX + 3,boxY+lineHeight+5,boxWidth - 8,boxHeight-2*lineHeight-14,lineHeight + 1, argv_cell1Len, argv_cell2Len, argv_cell3Len, scrollTop[paletteIndex], listBgColor[paletteIndex], listFgColor[paletteIndex], listBorderColor[paletteIndex], listShadowColor[paletteIndex], scrollInnerColor[paletteIndex], scrollFgColor[paletteIndex], scrollBorderColor[paletteIndex], scrollShadowColor[paletteIndex], pressedInnerColor[paletteIndex], pressedFgColor[paletteIndex], pressedBorderColor[paletteIndex], separatorColors[paletteIndex], false, animFrame, 10,currentRow);

			g.setClip(boxX,boxY,boxWidth,boxHeight);
			
			// The returned top edge of the buttons sets the height of the bevel drawn between the
			// title and the buttons.
			int buttonsTop = WidgetPainter.drawTwoLineCell(buttonCount-1,focusIndex,primaryText,secondaryText,font,g,boxX+2,boxY+boxHeight-2,boxWidth-6,buttonColors[paletteIndex],highlightColors[paletteIndex],buttonTextColors[paletteIndex],highlightTextColors[paletteIndex],lightColors[paletteIndex],shadowColors[paletteIndex],animState,animFrame,10);

				g.setClip(boxX,boxY,boxWidth,boxHeight);
				WidgetPainter.drawRaisedBevel(g,boxX+2,boxY+lineHeight+3,boxWidth-6,buttonsTop-boxY-lineHeight-4,lightColors[paletteIndex],shadowColors[paletteIndex],false,fillColors[paletteIndex]);
			// Visible rows are the table height divided by the row pitch. For example, boxHeight
			// 120 and lineHeight 14 give (120-42)/15=5.
			if(itemCount>((boxHeight-2*lineHeight-14)/(lineHeight+1))){//more rows than the box shows

				WidgetPainter.drawScrollbarThumb(g,boxX+boxWidth-5,boxY+lineHeight+5,1,boxHeight-2*lineHeight-14,lineHeight+1,itemCount,selectedIndex,scrollbarColors[paletteIndex]);
			}
	}

	public String getValue(){

		// Returns the hidden value cell, or an empty string when there are no rows.
		if(itemCount>0)return argv[selectedIndex][0];
	else return "";
	}
}
