package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.CommonUtil;

public class ItemListScreen extends BaseScreen{

	String[][] argv;
	Image[] iconImage;  
	boolean[] argv_underline;  //'_' 로 시작한 항목

	int[] selectedIndex={0}; 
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

	int[] argv_cellColor={0x623800, 0x935400, 0x935400, 0x935400};

	int[] clrrep={0xaaaaaa, 0, 0x72a8, 0};

	int cellCount=1; //한 항목의 cell(컬럼) 개수
	int argv_cell1Len=0;
	int argv_cell2Len=0;
	int argv_cell3Len=0;

	char argv_textmarkChar='_'; //_밑줄

	public void init(){

		listBgColor[0]=WidgetPainter.dimColor(listBgColor[nconsoleNo]); //한 단계 어둡게 한다
		listBorderColor[0]=WidgetPainter.dimColor(listBorderColor[nconsoleNo]);
		scrollInnerColor[0]=WidgetPainter.dimColor(scrollInnerColor[nconsoleNo]);
		scrollBorderColor[0]=WidgetPainter.dimColor(scrollBorderColor[nconsoleNo]);
		pressedInnerColor[0]=WidgetPainter.dimColor(pressedInnerColor[nconsoleNo]);
		pressedBorderColor[0]=WidgetPainter.dimColor(pressedBorderColor[nconsoleNo]);

			if(cancelCode==0) lineSpace=2;

		String[] rows=CommonUtil.split(data,rowSeparator);
		itemCount=rows.length;

		if(index>=itemCount) {

			index=0;
			selectedIndex[0]=0;
		}

		argv=new String[itemCount][4];
		iconImage=new Image[itemCount]; //아이콘으로 사용할 이미지 목록
		argv_underline=new boolean[itemCount];  
		for(int i1=0; i1<itemCount; i1++){

			String[] argv2=CommonUtil.split(rows[i1],separator);
			cellCount=argv2.length;

			argv[i1][0]=argv2[0];
			argv[i1][1]=argv2[1];
			//맨 앞의 '_' 는 표시 문자로 떼어 낸다
			if(argv[i1][1].length() > 0 && argv[i1][1].charAt(0) == argv_textmarkChar) {

				argv_underline[i1] = true;  // _
				argv[i1][1] = argv[i1][1].substring(1);
			}else{

				argv_underline[i1] = false;  //_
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

			int innerWidth = width-8; //목록 내부 폭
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

		//화면크기를 내용에 맞춘다
		if(autofitflag==true){

			int hg = ((rowHg+1)*(itemCount))+rowHg+rowHg+17;

			if(height>hg){	

				originY += (height - hg) / 2; // 중심
				height = hg;
			}

			int reqHandlesPerScreen = 0; //필요한 가로폭

			int reqCell1Len = 0;
			int reqCell2Len = 0;
			int reqCell3Len = 0;

			for(int index = 0; index < itemCount; index++) {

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

			reqHandlesPerScreen = reqCell1Len + reqCell2Len + reqCell3Len + 10;

			//최소가로 길이
			int minLen;
			if((minLen = WidgetPainter.measureItemWidth(font, lineSpace, primaryText, secondaryText)) > reqHandlesPerScreen){

				 reqHandlesPerScreen = minLen;
			}

			if(width > reqHandlesPerScreen){


					originX += (width - reqHandlesPerScreen) / 2;
					width = reqHandlesPerScreen;
			}

				reqHandlesPerScreen = width - 8; //margin

			argv_cell1Len = reqHandlesPerScreen;

		 	if(cellCount == 4) {

				if(reqCell1Len + reqCell2Len > reqHandlesPerScreen){ //cell 2개가 가용길이를 넘으면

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

					argv_cell1Len = reqCell1Len;
					argv_cell2Len = reqCell2Len;
				}
		 	}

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

		int clrframe=clrframe_1countA[paletteIndex];
		if(wind_flag==0 && rowint<5){
			clrframe=clrframe_2countA[paletteIndex];
		}

		WidgetPainter.drawLabeledFrame(this.consoletempBg,g,originX,originY,width,height,font,title,clrbot[paletteIndex],clrtop[paletteIndex],clrTxtFg[paletteIndex],clrtopshade[paletteIndex],clrbotshade[paletteIndex],clrTxtshade[paletteIndex],clrframe,clrshade,true,clrsat[paletteIndex],state,15);

			WidgetPainter.drawTable(argv,iconImage,argv_underline,itemCount,index,font,g,originX + 3,originY+rowHg+5,width - 8,height-2*rowHg-14,rowHg + 1, argv_cell1Len, argv_cell2Len, argv_cell3Len, scrollTop[paletteIndex], listBgColor[paletteIndex], listFgColor[paletteIndex], listBorderColor[paletteIndex], listShadowColor[paletteIndex], scrollInnerColor[paletteIndex], scrollFgColor[paletteIndex], scrollBorderColor[paletteIndex], scrollShadowColor[paletteIndex], pressedInnerColor[paletteIndex], pressedFgColor[paletteIndex], pressedBorderColor[paletteIndex], argv_cellColor[paletteIndex], false, focusIndex, 10,selectedIndex);

			g.setClip(originX,originY,width,height);
			
			int rcpt = WidgetPainter.drawTwoLineCell(lineSpace-1,wind_flag,primaryText,secondaryText,font,g,originX+2,originY+height-2,width-6,listcolorCount[paletteIndex],clrframe_2countA[paletteIndex],listcolortwoA[paletteIndex],listcolortwoB[paletteIndex],clrtopshade[paletteIndex],clrbotshade[paletteIndex],rowint,linePos,10);

				g.setClip(originX,originY,width,height);
				WidgetPainter.drawRaisedBevel(g,originX+2,originY+rowHg+3,width-6,rcpt-originY-rowHg-4,clrtopshade[paletteIndex],clrbotshade[paletteIndex],false,clrbevel[paletteIndex]);
			if(itemCount>((height-2*rowHg-14)/(rowHg+1))){//한화면에 표시가능한 개수보다 많으면

				WidgetPainter.drawScrollbarThumb(g,originX+width-5,originY+rowHg+5,1,height-2*rowHg-14,rowHg+1,itemCount,index,clrrep[paletteIndex]);
			}
	}

	public String getSelectedLabel(){

		if(itemCount>0)return argv[index][0];
	else return "";
	}
}
