/*
 * Draws screen pieces by cutting rectangular cells out of a few sprite sheets that are loaded from
 * PNG resources. Each draw method sets the clip to the target rectangle and draws the whole sheet
 * shifted so the wanted cell lands inside it. Most methods then reset the clip to the full screen,
 * so callers should not expect a clip to survive a call. drawSprite works from shared sprite state
 * that setSprite and setSpriteBounds must fill first, and the two list methods overwrite that
 * state. The class leaves Canvas's abstract paint to a subclass.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenCanvas extends FullCanvas{
	final byte keyUp = -1;
	final byte keyDown = -2;
	final byte keyLeft = -3;
	final byte keyRight = -4;
	final byte keyFire = -5;
	final byte keySoftLeft = -6;
	final byte keySoftRight = -7;
	final byte keyClear=-8;
	/**
	 * Fixed screen positions of the left and right arrow cells, each arrowWidth by arrowHeight,
	 * used by drawBottomBar.
	 */
	int[] arrowLeftPos={9, 194};
	int[] arrowRightPos={137, 194};
	int arrowWidth=30;
	int arrowHeight=13;
	byte glyphMode = 0;
	/**
	 * Glyph rows on iconSheet start at y 93 for key 0 and at y 101 (glyphBaseY plus glyphHeight)
	 * for any other key.
	 */
	byte glyphBaseY=93;
	byte glyphSpacing=8;
	byte glyphHeight=8;
	byte iconGap=67;
	byte iconMode =0;
	byte iconWidth=5;
	byte spacing=17;
	/**
	 * Start column of four 8-wide icon cells on iconSheet, at x 77, 85, 93 and 101.
	 */
	byte iconX = 77;
	byte iconModeTwo =0;
	byte glyphWidth=8;
	byte iconHeight=8;
	/**
	 * Card-face background cell starts at (17, 0) on mainSheet.
	 */
	byte iconOffsetX=17;
	byte iconOffsetY=0;
	Image iconSheet=null;
	Image mainSheet=null;
	Image arrowSheet;
	Image bottomBar;
	Image frameSheet;
	/**
	 * Card-back cell on mainSheet is (32, 0, 15, 22).
	 */
	int offsetX=32;
	int offsetY=0;
	int cellWidth=15;
	int rowHeight=22;
	/**
	 * cardsLeftBox and the short box arrays below are {x, y, width, height} of a cell on a sheet.
	 */
	byte[] cardsLeftBox = {0,108,16,16};
	byte[][] cardsLeftPositions={{39,0},{121,0}};
	/**
	 * Cursor cell on mainSheet is (0, 0, 7, 6).
	 */
	int cardCursorOffsetX=0;
	int cardCursorOffsetY=0;
	int cardCursorWidth = 7;
	int cardCursorHeight= 6;
	byte dirX = 0;
	byte dirY = 0;
	Image markImage;
	Image headSheet=null;
	int warnFrameLeft=0;
	int warnFrameRight=0;
	/**
	 * Cells on the head sheet form a grid of 36 by 34 pixels: state picks the column and index
	 * picks the row.
	 */
	int headWidth=36;
	int headHeight=34;
	/**
	 * Turn-marker cell on mainSheet is (1, 73, 37, 36).
	 */
	int panelOffsetX = 1;
	int panelOffsetY = 73;
	int panelWidth= 37;
	int panelHeight = 36;
	/**
	 * The header, footer and row boxes are on iconSheet, and listRowFrameBox is on frameSheet. All
	 * are 67 wide, so every piece of a list lines up in one column.
	 */
	short[] listHeaderBox = {0, 0, 67, 7};
	short[] listFooterBox = {0, 7, 67, 10};
	short[] listRowBox = {0, 17, 67, 13};
	short[] listRowFrameBox = {0, 0, 67, 13};
	/**
	 * These position tables are indexed by the slot (0 to 2) that drawPhrase receives.
	 */
	short[][] phraseFramePositions = {{38,31},{82,31},{82,104}};
	short[][] digitPositions = {{35,29},{131,30},{132,131}};
	boolean warnLeftDirty = false;
	boolean warnRightDirty=false;
	boolean inCharMode = false;
	boolean retrying = false;
	/**
	 * Cell of the current sprite image that drawSprite cuts out: x, y, width and height on the
	 * sheet.
	 */
	short spriteOffsetX = 0;
	short spriteOffsetY = 0;
	short spriteWidth =0;
	short spriteHeight = 0;
	Image sprite = null;
	short phraseFrameBox[] = {0,41,55,32};
	short phraseIconBox[] = {0,23,18,18};
	short phraseTextBox[] = {0,82,41,11};
	short digitBox[] = {58,45,9,7};
	short phraseIconPositions[][] = {{57,22},{102,22},{101,94}};
	/**
	 * currentFont stays null, and charWidth and lineHeight stay 0, until one of the set*Font
	 * methods runs.
	 */
	public Font currentFont;
	public Font smallFont;
	public int lineHeight;
	public int charWidth;
	public Font largeFont;
	public Font tinyFont;
	public int screenWidth,screenHeight;
	public int centerX,centerY;
	short[][] phraseTextPositions = {{47,43},{90,43},{90,116}};

	public ScreenCanvas(){
		screenWidth=getWidth();
		screenHeight=getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		tinyFont	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
		smallFont	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		largeFont	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_LARGE);

		// All images load in one try block, so a failure leaves that image and every later one
		// null. mainSheet, iconSheet and headSheet are loaded again on demand by the draw methods
		// that check them.
		try{
			mainSheet = Image.createImage("/colligation2.png");
			iconSheet = Image.createImage("/colligation.png");
			arrowSheet=Image.createImage("/bMenu.png");
			bottomBar=Image.createImage("/bottom.png");
			frameSheet=Image.createImage("/language.png");
			// the mark: background color with a piece of the main sheet on top
			markImage = Image.createImage(8,7);
			Graphics g = markImage.getGraphics();
			g.setColor(0x16,0x91,0x8d);
			g.fillRect(0,0,8,7);
			// Shifting the sheet 8 pixels left puts its columns 8 to 15, rows 0 to 6, on the mark;
			// transparent pixels let the fill colour show.
			g.drawImage(mainSheet, -8,0,Graphics.TOP|Graphics.LEFT);
		} catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * position (0 or 1) picks the place on screen and index picks a 16-pixel column in the row at
	 * y 108. For position 1, index 2 the clip is (121, 0, 16, 16) and the sheet is drawn at
	 * (89, -108). The number goes in red just below the icon.
	 */
	public void drawCardsLeft(Graphics gr,int position,int index,int number){
		gr.setClip(cardsLeftPositions[position][0], cardsLeftPositions[position][1], cardsLeftBox[2],cardsLeftBox[3]);
		gr.drawImage(mainSheet, cardsLeftPositions[position][0]-index*cardsLeftBox[2],cardsLeftPositions[position][1]-cardsLeftBox[1], Graphics.TOP|Graphics.LEFT);
		// The clip is reset before drawing the number, because the text sits below the 16-pixel
		// cell and would otherwise be cut off.
		gr.setClip(0,0,screenWidth,screenHeight);
		gr.setColor(0xff0000);
		gr.drawString(""+number, cardsLeftPositions[position][0], cardsLeftPositions[position][1]+cardsLeftBox[3], Graphics.TOP|Graphics.LEFT);
	}
	// part 78 and 79 draw a single icon; otherwise the high nibble selects the icon and the low nibble the glyph
	public void drawCard(Graphics g,int x1,int y1,int width,int height, byte part){
		// The sheet is reloaded if it failed to load in the constructor.
		if(iconSheet==null){
			try{
				iconSheet = Image.createImage("/colligation.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		g.setClip(x1,y1,width,height);
		// The clip covers the whole card, so this fills it with the background cell.
		g.drawImage(mainSheet, x1-iconOffsetX,y1-iconOffsetY, Graphics.TOP|Graphics.LEFT);
		// For part 78 the centred clip is iconWidth 5 by spacing 17, and the sheet lands so that
		// its column 72, row 0 sits at the clip's corner. For part 79 that column is 67. These
		// branches return before the clip reset at the end.
		if(part==78){
			g.setClip(x1+width/2-iconWidth/2,y1+height/2-spacing/2,iconWidth,spacing);
			g.drawImage(iconSheet, x1-(iconGap+iconWidth)+width/2-iconWidth/2,y1+height/2-spacing/2, Graphics.TOP|Graphics.LEFT);
			return;
		}else if(part==79){
			g.setClip(x1+width/2-iconWidth/2,y1+height/2-spacing/2,iconWidth,spacing);
			g.drawImage(iconSheet, x1-iconGap+width/2-iconWidth/2,y1+height/2-spacing/2,Graphics.TOP|Graphics.LEFT);
			return;
		}else if((part&0xf0)==0){
			g.setClip(x1+width/2-glyphWidth/2,y1+2+glyphHeight+1,glyphWidth,iconHeight);
			g.drawImage(iconSheet, x1+width/2-glyphWidth/2-iconX,y1+2+glyphHeight+1, Graphics.TOP|Graphics.LEFT);
			drawGlyph(g, 1,part&0xf,x1+width/2-glyphSpacing/2,y1+2);
		}else if((part&0xf0)==16){
			g.setClip(x1+width/2-glyphWidth/2,y1+2+glyphHeight+1,glyphWidth,iconHeight);
			g.drawImage(iconSheet, x1+width/2-glyphWidth/2-iconX-glyphWidth,y1+2+glyphHeight+1, Graphics.TOP|Graphics.LEFT);
			drawGlyph(g, 0,part&0xf,x1+width/2-glyphSpacing/2,y1+2);
		}else if((part&0xf0)==32){
			g.setClip(x1+width/2-glyphWidth/2,y1+2+glyphHeight+1,glyphWidth,iconHeight);
			g.drawImage(iconSheet, x1+width/2-glyphWidth/2-(iconX+glyphWidth*2),y1+2+glyphHeight+1, Graphics.TOP|Graphics.LEFT);
			drawGlyph(g, 1,part&0xf,x1+width/2-glyphSpacing/2,y1+2);
		}else if((part&0xf0)==48){
			g.setClip(x1+width/2-glyphWidth/2,y1+2+glyphHeight+1,glyphWidth,iconHeight);
			g.drawImage(iconSheet, x1+width/2-glyphWidth/2-(iconX+glyphWidth*3),y1+2+glyphHeight+1, Graphics.TOP|Graphics.LEFT);
			drawGlyph(g, 0,part&0xf,x1+width/2-glyphSpacing/2,y1+2);
		}
		g.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawCardBack(Graphics g,int x1,int y1){
		if(mainSheet==null){
			try{
				mainSheet = Image.createImage("/colligation2.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		g.setClip(x1,y1,cellWidth,rowHeight);
		g.drawImage(mainSheet, x1-offsetX,y1-offsetY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,screenWidth,screenHeight);
	}

	public void drawBottomBar(Graphics gr,int key1,int index1,int key2,int index2){
	  // The bar sheet is two rows stacked, each half its height, and index picks the row. With
	  // height 40 and index1 1, the sheet is drawn 40 pixels above the screen bottom, so its rows
	  // 20 to 39 show in the 20-pixel clip.
	  gr.setClip(0, screenHeight-bottomBar.getHeight()/2,bottomBar.getWidth()/2,bottomBar.getHeight()/2);
	  gr.drawImage(bottomBar, 0,screenHeight-bottomBar.getHeight()/2-bottomBar.getHeight()/2*index1, Graphics.TOP|Graphics.LEFT);
	  gr.setClip(arrowLeftPos[0], arrowLeftPos[1],arrowWidth,arrowHeight);
	  // On arrowSheet, the index picks the 30-wide column and the key picks the 13-high row.
	  gr.drawImage(arrowSheet, arrowLeftPos[0]-arrowWidth*index1,arrowLeftPos[1]-arrowHeight*key1, Graphics.TOP|Graphics.LEFT);
	  gr.setClip(centerX, screenHeight-bottomBar.getHeight()/2,screenWidth/2,bottomBar.getHeight()/2);
	  // For an even screen width, the sheet is drawn at x 0, so the right half of the screen shows
	  // the sheet's own right-half columns.
	  gr.drawImage(bottomBar, centerX-screenWidth/2,screenHeight-bottomBar.getHeight()/2-index2*bottomBar.getHeight()/2, Graphics.TOP|Graphics.LEFT);
	  gr.setClip(arrowRightPos[0], arrowRightPos[1],arrowWidth,arrowHeight);
	  gr.drawImage(arrowSheet, arrowRightPos[0]-arrowWidth*index2,arrowRightPos[1]-arrowHeight*key2, Graphics.TOP|Graphics.LEFT);
	  gr.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawItemList(Graphics gr,int right,int bottom,byte[] list,int selection){
		// The list is bottom-aligned. With 3 items and bottom 200, y starts at 200 minus (7 + 10 +
		// 39), which is 144. The rows then start at 151, 164 and 177, and the footer spans 190 to
		// 199.
		int x = right - listHeaderBox[2];
		int y = bottom - (listHeaderBox[3] + listFooterBox[3] + listRowBox[3] * list.length);
		setSprite(iconSheet);
		setSpriteBounds(listHeaderBox);
		drawSprite(gr, x, y);
		y += listHeaderBox[3];
		for(int i = 0; i < list.length; i++){
			// The bounds are reset on every row because the two lines below shift the offsets.
			setSpriteBounds(listRowBox);
			// Item value v selects the sheet row at 17 + 13·v. The compound assignment narrows the
			// int result back to short.
			spriteOffsetY += spriteHeight * list[i];
			if(selection == i){
				// The selected row uses the cell 67 pixels to the right.
				spriteOffsetX += spriteWidth;
			}
			drawSprite(gr, x, y);
			y += listRowBox[3];
		}
		setSpriteBounds(listFooterBox);
		drawSprite(gr, x, y);
		gr.setClip(0,0,screenWidth,screenHeight);
	}

	public void drawCursor(Graphics g,int x,int y){
		if(mainSheet==null){
			try{
				mainSheet = Image.createImage("/colligation2.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		g.setClip(x,y,cardCursorWidth,cardCursorHeight);
		g.drawImage(mainSheet, x-cardCursorOffsetX,y-cardCursorOffsetY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,screenWidth,screenHeight);
	}

	public void drawSprite(Graphics g, int x, int y) {
		// Leaves the clip set to the sprite cell, so callers reset it afterwards.
		g.setClip(x, y, spriteWidth, spriteHeight);
		g.drawImage(sprite, x - spriteOffsetX, y - spriteOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawPhrase(Graphics g, int slot, int index){
		// Example, slot 1 and index 2: the frame is drawn at (82, 31); the digit clip (131, 30, 9,
		// 7) shows sheet (58, 52); the icon clip (102, 22, 18, 18) shows sheet (36, 23); and the
		// text clip (90, 43, 41, 11) shows iconSheet (82, 82).
		g.setClip(phraseFramePositions[slot][0],phraseFramePositions[slot][1],phraseFrameBox[2],phraseFrameBox[3]);
		g.drawImage(mainSheet,phraseFramePositions[slot][0]-phraseFrameBox[0],phraseFramePositions[slot][1]-phraseFrameBox[1],Graphics.TOP|Graphics.LEFT);
		g.setClip(digitPositions[slot][0],digitPositions[slot][1],digitBox[2],digitBox[3]);
		// The digit cell moves down 7 pixels per slot: it starts at row 45 + 7·slot.
		g.drawImage(mainSheet,digitPositions[slot][0]-digitBox[0],digitPositions[slot][1]-digitBox[1]-digitBox[3]*slot,Graphics.TOP|Graphics.LEFT);
		g.setClip(phraseIconPositions[slot][0],phraseIconPositions[slot][1],phraseIconBox[2],phraseIconBox[3]);
		g.drawImage(mainSheet,phraseIconPositions[slot][0]-phraseIconBox[0]-phraseIconBox[2]*index,phraseIconPositions[slot][1]-phraseIconBox[1],Graphics.TOP|Graphics.LEFT);
		g.setClip(phraseTextPositions[slot][0],phraseTextPositions[slot][1],phraseTextBox[2],phraseTextBox[3]);
		g.drawImage(iconSheet,phraseTextPositions[slot][0]-phraseTextBox[0]-phraseTextBox[2]*index,phraseTextPositions[slot][1]-phraseTextBox[1],Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawFramedItemList(Graphics gr,int right,int bottom,byte[] list,int selection){
		int x = right - listHeaderBox[2];
		int y = bottom - (listHeaderBox[3] + listFooterBox[3] + listRowBox[3] * list.length);
		// The header and footer come from iconSheet and the rows from frameSheet, so the sprite
		// must be switched back before the footer.
		setSprite(iconSheet);
		setSpriteBounds(listHeaderBox);
		drawSprite(gr, x, y);
		setSprite(frameSheet);
		y += listHeaderBox[3];
		for(int i = 0; i < list.length; i++){
			setSpriteBounds(listRowFrameBox);
			spriteOffsetY += spriteHeight * list[i];
			if(selection == i){
				spriteOffsetX += spriteWidth;
			}
			drawSprite(gr, x, y);
			// Steps by listRowBox's height of 13, which equals listRowFrameBox's height.
			y += listRowBox[3];
		}
		setSprite(iconSheet);
		setSpriteBounds(listFooterBox);
		drawSprite(gr, x, y);
		gr.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawPlayer(Graphics g,int x,int y,int index,int state){
		if(headSheet==null){
			try{
				headSheet = Image.createImage("/head.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		g.setClip(x,y,headWidth,headHeight);
		g.drawImage(headSheet, x-headWidth*state,y-headHeight*index, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,screenWidth,screenHeight);
	}
	public void setLargeFont(Graphics gr){
		gr.setFont(largeFont);
		currentFont=largeFont;
		// charWidth is measured from a one-character sample string, and lineHeight is the font's
		// full height.
		charWidth=currentFont.stringWidth("\u9f0e");
		lineHeight=currentFont.getHeight();
	}
	public void drawTurnMarker(Graphics g,int x,int y){
		if(mainSheet==null){
			try{
				mainSheet = Image.createImage("/colligation2.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		g.setClip(x,y,panelWidth,panelHeight);
		g.drawImage(mainSheet, x-panelOffsetX,y-panelOffsetY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,screenWidth,screenHeight);
	}

	public void drawGlyph(Graphics g, int key, int glyph, int x, int y){
		g.setClip(x, y, glyphSpacing, glyphHeight);
		// glyph 13 uses the image of glyph 12
		if(glyph==13)glyph--;
		// The cell column is 8 times the glyph number, so glyph 5 reads sheet x 40 and glyph 13
		// reads x 96, the same as glyph 12.
		if(key==0)g.drawImage(iconSheet, x-glyphSpacing*glyph, y-glyphBaseY, Graphics.LEFT|Graphics.TOP);
		else{
			g.drawImage(iconSheet, x-glyphSpacing*glyph, y-glyphBaseY-glyphHeight, Graphics.LEFT|Graphics.TOP);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Expects a box of at least four entries in the order x, y, width, height. Changes to the
	 * sprite fields do not touch the array.
	 */
	public void setSpriteBounds(short[] sb) {
		spriteOffsetX = sb[0];
		spriteOffsetY = sb[1];
		spriteWidth = sb[2];
		spriteHeight = sb[3];
	}
	public void setSprite(Image src){
		sprite=src;
	}
	public void setSmallFont(Graphics gr){
		gr.setFont(smallFont);
		currentFont=smallFont;
		charWidth=currentFont.stringWidth("\u9f0e");
		lineHeight=currentFont.getHeight();
	 }

	public void setTinyFont(Graphics gr){
		gr.setFont(tinyFont);
		currentFont=tinyFont;
		charWidth=currentFont.stringWidth("\u9f0e");
		lineHeight=currentFont.getHeight();
	}

}
