/*
 * Runs the room map where the player browses 27 tables, takes or leaves a seat and opens a
 * three-item menu. drawHouse composes the background and occupied-seat sprites into an offscreen
 * buffer, and paint copies that buffer at viewX/viewY and adds the cursor, so the buffer must be
 * redrawn whenever seat data changes. Key presses set moveDir or screenState; updateView then
 * scrolls or redraws and hit tests the cursor to set selectedTable, cursorSeat and cursorState.
 * Seat, user and room requests go out through PacketClient, and updateState reacts to
 * houseData.messageType. A user list screen with friend commands collects friend-flag changes in a
 * Hashtable until they are saved.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class HouseScreen extends ScreenCanvas implements CommandListener {
	/**
	 * Key handling and updateState do nothing unless stateFlag equals stateIdle.
	 */
	byte stateFlag;
	byte stateIdle = 0;
	byte phase;
	private LandlordGameScreen mainCanvas;
	private List userList;
	/**
	 * Pending friend-flag changes keyed by the user id as a string, with Integer 1 to add and 0 to
	 * remove; the save command sends the whole table.
	 */
	private Hashtable friends;
	private Image backgroundImage;
	/**
	 * Offscreen image the size of the background; drawHouse composes the whole map into it and
	 * paint copies it offset by viewX and viewY.
	 */
	private Image viewBuffer;
	private Image cursorImage;
	private Image personSprite;
	private Graphics bufferGraphics;
	private Display display;
	private PacketClient netClient;
	private HouseData houseData;
	private int houseWidth;
	private int houseHeight;
	/**
	 * Screen position of the buffer, kept at or below 0; moveView holds viewX between screenWidth
	 * minus the buffer width and 0, and viewY likewise with viewHeight.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Cursor position in screen coordinates, kept within 0..screenWidth and 0..viewHeight;
	 * hitTestCursor subtracts viewX/viewY to get map coordinates.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * -1 tells updateView to redraw the buffer; 0-3 are left, up, right and down as returned by
	 * keyToDirection, and make updateView step moveView once.
	 */
	private int moveDir;
	private final int scrollStep;
	/**
	 * Table index found by the last hit test, -1 before any.
	 */
	private int selectedTable;
	/**
	 * -1 when no seat is under the cursor, 0-2 for an empty seat of selectedTable, 16-18 (seat
	 * plus 16) for an occupied one.
	 */
	private byte cursorSeat;
	/**
	 * Taking a seat sets seated and clears canMove, which blocks arrow keys and hit testing;
	 * leaving restores both.
	 */
	private boolean seated;
	private int menuIndex;
	/**
	 * Map area is 10 px shorter than the screen; vertical cursor and scroll limits use it in place
	 * of screenHeight.
	 */
	private final int viewHeight;
	/**
	 * 0 shows the map; 1 shows the menu or, for one paint, the seat details.
	 */
	private int screenState;
	/**
	 * Passed as-is to drawFramedItemList; menuIndex 0, 1 and 2 map to the free-seat, user query
	 * and room query actions in keyPressed.
	 */
	private final byte[] menuItems;
	/**
	 * Indexes cursorOffsetY and barRightKeys: 0 nothing under the cursor, 1 occupied seat, 2
	 * seated, 3 empty seat.
	 */
	private byte cursorState;
	/**
	 * Right soft-key value for drawBottomBar, picked by cursorState; index 4 is used when the menu
	 * opens.
	 */
	private final byte[] barRightKeys;
	/**
	 * How far drawCursor raises the cursor image per cursorState, so its 12x12 clip shows a
	 * different band of the image.
	 */
	private final byte[] cursorOffsetY;
	/**
	 * Extra y per seat added to the seat point in the seat hit test.
	 */
	private final byte[] hitOffsetY;
	/**
	 * Offset of each of the three seats from its table origin, used by hitTestCursor and
	 * findFreeSeat.
	 */
	private final byte[][] seatOffsets;
	/**
	 * 27 table origins in background coordinates, listed in ascending x; hitTestCursor's index
	 * bands depend on that order and findFreeSeat loops over all 27.
	 */
	private final int[][] tablePositions;
	private final byte menuX;
	private Image friendIcon;
	private boolean canMove;
	/**
	 * Last handled key; paint reads it to step the menu or to show seat details.
	 */
	private int lastKey;
	private Command backCommand;
	private Command addFriendCommand;
	private Command removeFriendCommand;
	private Command saveCommand;

	public HouseScreen(LandlordGameScreen mainCanvas, HouseData houseData, PacketClient netClient) {
		this.cursorX = 80;
		this.cursorY = 40;
		this.scrollStep = 7;
		this.selectedTable = -1;
		this.cursorSeat = -1;
		this.seated = false;
		this.menuIndex = 0;
		this.viewHeight = this.screenHeight - 10;
		this.stateFlag = stateIdle;

		this.phase = 0;
		this.netClient = null;
		this.screenState = 0;
		this.menuItems = new byte[] { 5, 8, 7 };
		this.cursorState = 0;
		this.barRightKeys = new byte[] { 10, 7, 8, 9, 3 };
		this.cursorOffsetY = new byte[] { 0, 18, 30, 18 };
		this.hitOffsetY = new byte[] { 13, 11, 15 };
		this.menuX = 68;
		this.friendIcon = null;
		this.lastKey = 0;
		this.canMove = true;
		this.viewX = 0;
		// The view starts 40 px up, the same start that resetView restores.
		this.viewY = -40;
		this.moveDir = -1;
		this.bufferGraphics = null;
		this.seatOffsets = new byte[][] { { 0, -6 }, { 28, -16 }, { 27, 9 } };
		this.tablePositions = new int[][] { { 8, 98 }, { 8, 227 }, { 8, 297 }, { 21, 157 }, { 70, 309 }, { 73, 250 },
				{ 89, 150 }, { 95, 61 }, { 128, 342 }, { 147, 280 }, { 152, 39 }, { 157, 172 }, { 175, 111 },
				{ 212, 217 }, { 213, 340 }, { 232, 276 }, { 233, 82 }, { 235, 153 }, { 275, 196 }, { 285, 325 },
				{ 294, 104 }, { 319, 21 }, { 322, 279 }, { 325, 169 }, { 373, 128 }, { 375, 40 }, { 377, 244 } };
		this.mainCanvas = mainCanvas;
		this.houseData = houseData;
		this.netClient = netClient;
		this.display = mainCanvas.display;
	}

	/**
	 * Maps keys to 0 left, 1 up, 2 right, 3 down, 4 left soft key, 5 right soft key, 6 fire and -1
	 * for anything else; values below 4 are movement for moveView.
	 */
	private int keyToDirection(int key) {
		int direction;
		switch (key) {
			case keyUp: {
				direction = 1;
				break;
			}
			case keyDown: {
				direction = 3;
				break;
			}
			case keyLeft: {
				direction = 0;
				break;
			}
			case keyRight: {
				direction = 2;
				break;
			}
			case keyFire: {
				direction = 6;
				break;
			}
			case keySoftLeft: {
				direction = 4;
				break;
			}
			case keySoftRight: {
				direction = 5;
				break;
			}
			default: {
				direction = -1;
			}
		}
		return direction;
	}

	/**
	 * Mode 1 frees the cursor over an empty seat; any other mode shows it as seated.
	 */
	public void returnToHouse(int mode) {
		if (mode == 1) {
			this.seated = false;
			this.canMove = true;
			this.cursorState = 3;
		} else {
			this.seated = true;
			this.cursorState = 2;
		}
		this.display.setCurrent(this);
		// Reloads whatever releaseImages dropped and rebuilds the buffer before the repaint.
		this.ensureImages(false);
		repaint();
	}

	public void releaseImages() {
		// personSprite is kept. bufferGraphics is cleared with viewBuffer because drawHouse
		// fetches a new Graphics only when the field is null, and would otherwise draw into the
		// dropped buffer.
		this.backgroundImage = this.viewBuffer = this.cursorImage = null;
		this.userList = null;
		this.friendIcon = null;
		this.friends = null;
		this.bufferGraphics = null;
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.backCommand) {
			// Returns from the user list to the map and drops the List.
			this.display.setCurrent(this);
			this.userList = null;
		} else if (cmd == this.addFriendCommand) {
			// Column 6 of the selected friendRows row is the friend flag and column 0 the user id.
			// If already flagged, any pending entry for the id is removed; otherwise a pending 1
			// is stored, the row flagged and the list rebuilt to show the icon.
			if (this.houseData.friendRows[this.userList.getSelectedIndex()][6] == 1) {
				if (null != this.friends.get(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + ""))
					this.friends.remove(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + "");
			} else {
				this.friends.put(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + "", Integer.valueOf("1"));
				this.houseData.friendRows[this.userList.getSelectedIndex()][6] = 1;
				this.showUserList();
			}
		} else if (cmd == this.removeFriendCommand) {
			// Mirrors the add case with flag 0 and a pending 0.
			if (this.houseData.friendRows[this.userList.getSelectedIndex()][6] == 0) {
				if (null != this.friends.get(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + ""))
					this.friends.remove(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + "");
			} else {
				this.friends.put(this.houseData.friendRows[this.userList.getSelectedIndex()][0] + "", Integer.valueOf("0"));
				this.houseData.friendRows[this.userList.getSelectedIndex()][6] = 0;
				this.showUserList();
			}
		} else if (cmd == this.backCommand) {
			this.display.setCurrent(this);

			this.userList = null;
			this.houseData.userRows = null;
			this.houseData.friendRows = null;

			this.friendIcon = null;
			this.friends = null;
		} else if (cmd == this.saveCommand) {
			// Sends the whole pending table, not just the last change.
			this.netClient.sendFriendChanges(this.friends);
		}
	}

	/**
	 * Acts on houseData.messageType only while stateFlag is idle.
	 */
	public void updateState() {
		if (this.stateFlag != this.stateIdle) {
			return;
		}
		switch (this.houseData.messageType) {
			case 4: {
				System.out.println("进入大厅") ;
				break;
			}
			case 6: {
				// failed undoes the local sit: seated and canMove are reset and leaveSeat frees
				// the seat and sends a stand. Otherwise the player's profile goes into the seat,
				// and since the seat key left moveDir at -1, updateView rebuilds the buffer.
				if (this.houseData.failed) {
					this.seated = false;
					this.canMove = true;
					this.leaveSeat();
				} else {
					this.fillOwnSeat();
					this.updateView();
				}
				repaint();
				break;
			}
			case 16: {
				// Loads images without drawing; on the map, moveDir -1 makes updateView rebuild
				// the buffer from the current slotStats.
				this.ensureImages(true);
				if (this.screenState == 0) {
					this.moveDir = -1;
					this.updateView();
					repaint();
					break;
				}
				break;
			}
			case 34: {
				// A fresh table drops earlier pending changes before the list is shown.
				this.friends = new Hashtable();
				this.showUserList();
				break;
			}
		}
	}

	/**
	 * Seat j of table idx is drawn when slotStats[idx][j][0] > 0. Each seat has a 16x29 clip, and
	 * the sprite is placed so a different 16-px column shows per seat (0-15, 16-31, 32-47), raised
	 * by gender (field 2) times 29 to pick the row. E.g. seat 1, gender 1 at table (x, y): clip at
	 * (x+28, y-16), image at (x+12, y-45), showing sprite rows 29-57 of column 16-31.
	 */
	private void drawHouse() {
		if (this.bufferGraphics == null) {
			this.bufferGraphics = this.viewBuffer.getGraphics();
		}
		// Clip reset to the whole buffer so the background covers the previous frame, old seat
		// sprites included.
		this.bufferGraphics.setClip(0, 0, this.houseWidth, this.houseHeight);
		this.bufferGraphics.drawImage(this.backgroundImage, 0, 0, 0);
		for (int idx = 0; idx < this.houseData.slotStats.length; ++idx) {
			if (this.houseData.slotStats[idx][0][0] > 0) {
				this.bufferGraphics.setClip(this.tablePositions[idx][0], this.tablePositions[idx][1] - 6, 16, 29);
				this.bufferGraphics.drawImage(this.personSprite, this.tablePositions[idx][0],
						this.tablePositions[idx][1] - 6 - this.houseData.slotStats[idx][0][2] * 29, 0);
			}
			if (this.houseData.slotStats[idx][1][0] > 0) {
				this.bufferGraphics.setClip(this.tablePositions[idx][0] + 28, this.tablePositions[idx][1] - 16, 16, 29);
				this.bufferGraphics.drawImage(this.personSprite, this.tablePositions[idx][0] + 12,
						this.tablePositions[idx][1] - 16 - this.houseData.slotStats[idx][1][2] * 29, 0);
			}
			if (this.houseData.slotStats[idx][2][0] > 0) {
				this.bufferGraphics.setClip(this.tablePositions[idx][0] + 27, this.tablePositions[idx][1] + 3, 16, 29);
				this.bufferGraphics.drawImage(this.personSprite, this.tablePositions[idx][0] - 5,
						this.tablePositions[idx][1] + 3 - this.houseData.slotStats[idx][2][2] * 29, 0);
			}
		}
	}

	private void paintHouse(Graphics g) {
		g.drawImage(this.viewBuffer, this.viewX, this.viewY, 0);
		this.drawCursor(g);
	}

	/**
	 * Valid only while cursorSeat is 16-18; cursorSeat - 16 gives the seat side.
	 */
	private void drawSeatInfo(Graphics g) {
		int left = 30;
		int top = 50;
		int height = 78;
		g.setColor(200, 200, 200);
		g.fillRect(left, top, this.screenWidth - left - left, height);
		g.setColor(60, 50, 30);
		g.drawRect(left, top, this.screenWidth - left - left, height);
		g.setColor(150, 150, 150);
		g.drawLine(left, top + 16, this.screenWidth - left, top + 16);
		g.setColor(120, 120, 120);
		g.drawLine(left, top + 15, this.screenWidth - left, top + 15);
		g.drawLine(left, top + 30, this.screenWidth - left, top + 30);
		g.drawLine(left, top + 45, this.screenWidth - left, top + 45);
		g.drawLine(left, top + 60, this.screenWidth - left, top + 60);
		g.drawLine(this.screenWidth - left - 16, top, this.screenWidth - left - 16, top + 15);

		g.setColor(255);
		// Names over 10 characters are cut to 8 plus "...": a 12-character name shows its first 8,
		// a 10-character name is shown whole.
		g.drawString(" " + (this.houseData.slotProfiles[this.selectedTable][this.cursorSeat - 16][0].length() > 10
				? "" + this.houseData.slotProfiles[this.selectedTable][this.cursorSeat - 16][0].substring(0, 8) + "..."
				: this.houseData.slotProfiles[this.selectedTable][this.cursorSeat - 16][0]), left, top, 0);
		// Field 2 is gender: 0 draws the male sign, anything else the female one.
		if (this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][2] == 0) {
			g.drawString("男", this.screenWidth - left - 14, top, 0);
		} else {
			g.drawString("女", this.screenWidth - left - 14, top, 0);
		}
		g.drawString(" QQ: " + this.houseData.slotProfiles[this.selectedTable][this.cursorSeat - 16][1], left, top + 15, 0);
		g.drawString(" 积分: " + this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][3], left, top + 30, 0);
		g.drawString(" 等级: " + this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][6], left, top + 45, 0);
		// Win rate is field 4 times 100 over field 5 with integer division, e.g. 7 and 20 give
		// 35%; a zero field 5 shows -- instead of dividing.
		if (this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][5] > 0) {
			g.drawString(" 胜率: " + this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][4] * 100
					/ this.houseData.slotStats[this.selectedTable][this.cursorSeat - 16][5] + "%", left, top + 60, 0);
		} else {
			g.drawString(" 胜率: --", left, top + 60, 0);
		}
	}

	/**
	 * Name and QQ are written at ownTable/ownSeat and the stats at selectedTable/cursorSeat;
	 * takeSeat copied the latter into the former and canMove false stops hit testing from changing
	 * them, so both name the seat just taken. Level (field 6) starts at 0.
	 */
	private void fillOwnSeat() {
		this.houseData.slotProfiles[this.houseData.ownTable][this.houseData.ownSeat][0] = this.houseData.playerName;
		this.houseData.slotProfiles[this.houseData.ownTable][this.houseData.ownSeat][1] = this.houseData.playerQQ;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][1] = this.houseData.seatFlag;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][2] = this.houseData.gender;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][3] = this.houseData.score;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][4] = this.houseData.wins;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][5] = this.houseData.games;
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][6] = 0;
	}

	/**
	 * Row i of userRows and of friendRows describe the same user, so friendRows needs at least as
	 * many rows.
	 */
	private void showUserList() {
		// Commands are rebuilt on each call, and commandAction compares against these latest
		// instances.
		this.backCommand = new Command("返回", Command.BACK, 1);
		this.addFriendCommand = new Command("加为好友", Command.OK, 2);
		this.removeFriendCommand = new Command("删除好友", Command.OK, 2);
		this.saveCommand = new Command("保存设置", Command.OK, 2);


		// friendIcon is cleared at the end, so each call loads /friend.png again; if loading fails
		// it stays null and flagged rows show no image.
		if (this.friendIcon == null) {
			try {
				this.friendIcon = Image.createImage("/friend.png");
			} catch (Exception ex) {
			}
		}
		String[] names = new String[this.houseData.userRows.length];
		Image[] images = new Image[this.houseData.userRows.length];
		int i = 0;
		while (i < names.length) {
			// Entry i joins name and QQ from userRows with gender (column 1) and score (column 3)
			// from friendRows.
			names[i] = this.houseData.userRows[i][0] + ": " + this.genderText(this.houseData.friendRows[i][1]) + " QQ:"
			+ this.houseData.userRows[i][1] + " 积分:" + this.houseData.friendRows[i][3];
			if (this.houseData.friendRows[i][6] == 1) {
				images[i] = this.friendIcon;
			}
			++i;
		}
		// The list index selected here is the row index commandAction uses in friendRows.
		this.userList = new List("本房间内所有用户列表", List.IMPLICIT, names, images);
		this.userList.addCommand(this.backCommand);
		this.userList.addCommand(this.addFriendCommand);
		this.userList.addCommand(this.removeFriendCommand);
		this.userList.addCommand(this.saveCommand);
		this.userList.setCommandListener(this);
		this.display.setCurrent(userList);
		friendIcon = null;
	}

	/**
	 * For cursorSeat 0-3 (an empty seat, or while seated) the 12x12 clip is centered on the cursor
	 * and the image raised by cursorOffsetY[cursorState], e.g. state 3 raises it 18 so image rows
	 * 12-23 show. Otherwise the clip starts at the cursor and shows the image's top-left 12x12.
	 */
	private void drawCursor(Graphics g) {
		if (0 <= this.cursorSeat && this.cursorSeat <= 3) {
			g.setClip(this.cursorX - 6, this.cursorY - 6, 12, 12);
			g.drawImage(this.cursorImage, this.cursorX - 6,
					this.cursorY - this.cursorOffsetY[this.cursorState], 0);
		} else {
			g.setClip(this.cursorX, this.cursorY, 12, 12);
			g.drawImage(this.cursorImage, this.cursorX, this.cursorY, 0);
		}
		this.drawBottomBar(g, 6, 0, this.barRightKeys[this.cursorState], 0);
	}

	/**
	 * Finds the table under the cursor, then the seat. If a table is hit but no seat, selectedTable
	 * stays set and cursorSeat becomes -1.
	 */
	private boolean hitTestCursor() {
		boolean hit = false;
		int i = 0;
		int rangeLimit = 27;
		// hx is the cursor's map x. A table is hit when hx lies 0-40 px right of its x, and tables
		// are in ascending x, so each band tests every table that could contain hx: below 142
		// indexes 0-9, above 281 indexes 18-26, else 8-19. The first hit in index order wins.
		int hx = this.cursorX - this.viewX;
		if (hx < 142) {
			rangeLimit = 10;
		} else if (hx > 281) {
			i = 18;
		} else {
			i = 8;
			rangeLimit = 20;
		}
		while (i < rangeLimit) {
			// The y test needs the cursor within 24 px of ty + 7 + viewY; e.g. table 0 at (8, 98)
			// with viewY -40 is hit for hx 8-48 and cursorY 41-89.
			if (Math.abs(this.tablePositions[i][0] - hx + 20) < 21
					&& Math.abs(-this.cursorY + this.tablePositions[i][1] + this.viewY + 7) < 25) {
				hit = true;
				this.selectedTable = i;
				break;
			}
			++i;
		}
		if (hit) {
			for (int j = 0; j < 3; j++) {
				// Seat hit needs the cursor within 9 px in x and 12 px in y of the seat point
				// (table origin plus view offset and seatOffsets, x plus 9, y plus hitOffsetY);
				// e.g. table 0 seat 0 with viewX 0 and viewY -40 has its point at (17, 65).
				if (Math.abs(-this.cursorX + this.tablePositions[this.selectedTable][0] + this.viewX + 9
						+ this.seatOffsets[j][0]) < 10
						&& Math.abs(-this.cursorY + this.tablePositions[this.selectedTable][1] + this.viewY
								+ this.seatOffsets[j][1] + this.hitOffsetY[j]) < 13) {
					// Occupied seats get 16 added so callers can tell them apart with cursorSeat >
					// 3.
					if (this.houseData.slotStats[this.selectedTable][j][0] > 0) {
						this.cursorSeat = (byte) (j + 16);
					} else {
						this.cursorSeat = (byte) j;
					}
					return true;
				}
			}
		}
		this.cursorSeat = -1;
		return false;
	}

	/**
	 * 0 gives the male sign and any other code the female one, matching drawSeatInfo.
	 */
	private final String genderText(int code) {
		if (code == 0) {
			return "男";
		}
		return "女";
	}

	/**
	 * Puts view and cursor back at their start values and drops the selection; canMove is left as
	 * it is.
	 */
	public void resetView() {
		this.display.setCurrent(this);
		this.viewX = 0;
		this.viewY = -40;
		this.cursorX = 80;
		this.cursorY = 40;
		this.selectedTable = -1;
		this.cursorSeat = -1;
		this.seated = false;
		this.cursorState = 0;
		this.ensureImages(false);
		repaint();
	}

	protected void keyPressed(int key) {
		boolean consumed = false;
		if (this.stateFlag != this.stateIdle) {
			return;
		}
		// The clear key closes the connection and exits from either screenState.
		if (key == keyClear) {
			this.releaseImages();
			this.netClient.close();
			this.mainCanvas.owner.exitApp();
			return;
		}
		// While seated, only -7 and -5 get through, so the seat can be released.
		if (!this.canMove && key != keySoftRight && key != keyFire) {
			return;
		}
		// On the map, dir < 4 also takes unmapped keys (-1), which set moveDir to -1 so updateView
		// just redraws the buffer.
		int dir = this.keyToDirection(key);
		if (this.screenState == 0) {
			if (dir < 4) {
				if (this.canMove) {
					this.moveDir = dir;
					consumed = true;
				}
			} else if (dir > 0) {
				// Soft-left opens the menu; with lastKey set below, paint resets menuIndex to 0.
				if (key == keySoftLeft) {
					this.screenState = 1;
					consumed = true;
				} else if (key == keySoftRight || key == keyFire) {
					// moveDir -1 makes the following updateView, and case 6 later, redraw rather
					// than move.
					this.moveDir = -1;
					// Occupied seat: soft-right leads paint to the seat details, fire to the menu.
					if (this.cursorSeat > 3) {
						this.screenState = 1;
						consumed = true;
					} else if (this.cursorSeat > -1) {
						// Taking a seat returns before updateView and repaint; case 6 of
						// updateState fills in the seat and repaints.
						if (!this.seated) {
							this.seated = true;
							this.canMove = false;
							this.takeSeat();
							return;
						}
						this.seated = false;
						this.canMove = true;
						this.leaveSeat();
					} else {
						// No seat under the cursor: jump to a free seat, then the updateView below
						// hit tests at the new position.
						this.findFreeSeat();
					}
					consumed = true;
				}
			}
		} else if (dir > 0) {
			// Menu open: up and down only record the key and paint moves menuIndex. Any other
			// mapped key closes the menu, and fire runs the selected item.
			if (key == keyUp || key == keyDown) {
				this.lastKey = key;
				repaint();
				return;
			}
			this.screenState = 0;
			this.moveDir = -1;
			if (key == keyFire) {
				if (this.menuIndex == 0) {
					if (!this.seated) {
						this.findFreeSeat();
						if (this.cursorSeat > -1) {
							System.out.println("找到");
						}
					}
				} else if (this.menuIndex == 1) {
					this.netClient.sendUserQuery();
				} else if (this.menuIndex == 2) {
					// Map images are released before asking for rooms; returnToHouse and resetView
					// reload them through ensureImages.
					this.screenState = 0;
					this.releaseImages();
					this.netClient.sendRoomQuery();
					return;
				}
			}
			consumed = true;
		}
		if (consumed) {
			// Runs on the map only, so the buffer isn't touched while the menu is open.
			if (this.screenState == 0) {
				this.updateView();
			}
			this.lastKey = key;
			repaint();
		}
	}

	protected void keyRepeated(int key) {
		// Held arrows keep moving the cursor, but only on the map and only when not seated.
		if (this.stateFlag == this.stateIdle && this.screenState == 0 && this.canMove) {
			if (key == keyUp || key == keyDown || key == keyLeft || key == keyRight) {
				// Same single step as a press, without keyPressed's seat and menu handling.
				this.moveDir = this.keyToDirection(key);
				this.updateView();
				this.lastKey = key;
				repaint();
			}
		}
	}

	protected void paint(Graphics g) {
		if (this.screenState == 0) {
			this.paintHouse(g);
		} else if (this.screenState == 1) {
			// Soft-right over an occupied seat lands here: the details are drawn over the current
			// screen contents and screenState returns to 0, so the next repaint shows the map
			// again.
			if (this.lastKey == keySoftRight) {
				this.drawSeatInfo(g);
				this.screenState = 0;
				return;
			}
			// menuIndex moves here, once per paint with lastKey up or down, and wraps across the
			// three items, e.g. up from 0 goes to 2.
			if (this.lastKey == keyUp) {
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = this.menuItems.length - 1;
				}
			} else if (this.lastKey == keyDown) {
				++this.menuIndex;
				if (this.menuIndex > this.menuItems.length - 1) {
					this.menuIndex = 0;
				}
			} else {
				// Any other last key, as when the menu opens, resets the index to 0 and draws the
				// menu's bottom bar.
				this.menuIndex = 0;
				this.drawBottomBar(g, 6, 0, this.barRightKeys[4], 0);
			}
			this.drawFramedItemList(g, menuX, this.viewHeight - 5, this.menuItems, this.menuIndex);
		}
	}

	// 查找有空位的桌子, 并把视图和光标移到该处
	private void findFreeSeat() {
		int table = 0;
		int bestSide = -1;
		int tieSide = -1;
		int bestTable = -1;
		int bestRank = 0;
		// Each table's empty seats are counted, leaving tieSide at the highest empty seat index. A
		// table with one empty seat is taken at once; otherwise the first table with two wins. A
		// fully empty table counts only while nothing is chosen, and a later two-seat table
		// replaces it. E.g. table 0 empty, table 3 free at seats 0 and 2, table 5 free only at
		// seat 1 gives table 5 seat 1; without table 5, table 3 seat 2.
		for (; table < 27; ++table) {
			byte cnt = 0;
			if (this.houseData.slotStats[table][0][0] == 0) {
				tieSide = 0;
				++cnt;
			}
			if (this.houseData.slotStats[table][1][0] == 0) {
				tieSide = 1;
				++cnt;
			}
			if (this.houseData.slotStats[table][2][0] == 0) {
				tieSide = 2;
				++cnt;
			}
			if (cnt == 1) {
				bestTable = table;
				bestSide = tieSide;
				break;
			}
			if (bestRank <= 1) {
				if (cnt == 2) {
					bestTable = table;
					bestSide = tieSide;
					bestRank = 2;
				} else if (bestTable < 0 && cnt == 3) {
					bestTable = table;
					bestSide = tieSide;
					bestRank = 1;
				}
			}
		}
		// If every seat is taken, tieSide stays -1 and nothing moves.
		if (bestSide > -1) {
			table = bestTable;
			tieSide = bestSide;
		}
		if (tieSide > -1) {
			// The target is the seat point on the map. Near the left or top edge the view stays at
			// 0, near the right or bottom it is pinned to the far edge, otherwise it centers the
			// target. E.g. table 0 seat 0 gives (16, 106); with viewHeight above 106 both offsets
			// become 0 and the cursor lands at (16, 106).
			int targetX = this.tablePositions[table][0] + this.seatOffsets[tieSide][0] + 8;
			int targetY = this.tablePositions[table][1] + this.seatOffsets[tieSide][1] + 14;
			if (targetX < this.screenWidth) {
				this.viewX = 0;
				this.cursorX = targetX;
			} else if (targetX > this.houseWidth - this.screenWidth) {
				this.viewX = this.screenWidth - this.houseWidth;
				this.cursorX = targetX + this.viewX;
			} else {
				this.viewX = (this.screenWidth >> 1) - targetX;
				this.cursorX = this.screenWidth >> 1;
			}
			if (targetY < this.viewHeight) {
				this.viewY = 0;
				this.cursorY = targetY;
			} else if (targetY > this.houseHeight - this.viewHeight) {
				this.viewY = this.viewHeight - this.houseHeight;
				this.cursorY = targetY + this.viewY;
			} else {
				this.viewY = (this.viewHeight >> 1) - targetY;
				this.cursorY = this.viewHeight >> 1;
			}
			this.selectedTable = table;
			this.cursorSeat = (byte) tieSide;
		}
		// cursorSeat ends at -1 here; the updateView that keyPressed runs next sets it again by
		// hit testing the new cursor position.
		this.cursorSeat = -1;
	}

	/**
	 * Within 15 px of an edge while the view can still scroll, the view moves 15 px, clamped to
	 * its limit; otherwise the cursor steps 7 px, clamped to the screen area. E.g. left with
	 * cursorX 10 and viewX -10 sets viewX to 0; with viewX -40 it becomes -25.
	 */
	private void moveView() {
		if (this.moveDir == 0) {
			if (this.cursorX < 15 && this.viewX < 0) {
				if (this.viewX < -15) {
					this.viewX += 15;
				} else {
					this.viewX = 0;
				}
			} else {
				this.cursorX -= 7;
				if (this.cursorX < 0) {
					this.cursorX = 0;
				}
			}
		} else if (this.moveDir == 1) {
			if (this.cursorY < 15 && this.viewY < 0) {
				if (this.viewY < -15) {
					this.viewY += 15;
				} else {
					this.viewY = 0;
				}
			} else {
				this.cursorY -= 7;
				if (this.cursorY < 0) {
					this.cursorY = 0;
				}
			}
		}
		if (this.moveDir == 2) {
			// The right limit for viewX, screenWidth minus the buffer width, puts the buffer's
			// right edge at the screen's right edge.
			if (this.cursorX > this.screenWidth - 15 && this.viewX > this.screenWidth - this.viewBuffer.getWidth()) {
				if (this.viewX > this.screenWidth - this.viewBuffer.getWidth() + 15) {
					this.viewX -= 15;
				} else {
					this.viewX = this.screenWidth - this.viewBuffer.getWidth();
				}
			} else {
				this.cursorX += 7;
				if (this.cursorX > this.screenWidth) {
					this.cursorX = this.screenWidth;
				}
			}
		} else if (this.moveDir == 3) {
			if (this.cursorY > this.viewHeight - 15 && this.viewY > this.viewHeight - this.viewBuffer.getHeight()) {
				if (this.viewY > this.viewHeight - this.viewBuffer.getHeight() + 15) {
					this.viewY -= 15;
				} else {
					this.viewY = this.viewHeight - this.viewBuffer.getHeight();
				}
			} else {
				this.cursorY += 7;
				if (this.cursorY > this.viewHeight) {
					this.cursorY = this.viewHeight;
				}
			}
		}
	}

	/**
	 * Marks the seat taken locally before sending; cursorSeat must be 0-2 here.
	 */
	private void takeSeat() {
		this.houseData.ownTable = (byte) this.selectedTable;
		this.houseData.ownSeat = this.cursorSeat;
		// Field 0 set to 1 makes drawHouse and hit testing treat the seat as occupied right away.
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][0] = 1;
		this.netClient.sendSit(this.houseData.ownTable, this.houseData.ownSeat);
	}

	/**
	 * Moving changes only the offsets; here the buffer is rebuilt only when moveDir is -1.
	 */
	private void updateView() {
		if (this.moveDir > -1) {
			this.moveView();
		} else {
			this.drawHouse();
		}
		// While seated, hit testing is skipped so the cursor keeps the seated look.
		if (!this.canMove) {
			this.cursorState = 2;
			return;
		}
		// cursorSeat above 3 means an occupied seat, 0-2 an empty one.
		this.hitTestCursor();
		if (this.cursorSeat > -1) {
			if (this.cursorSeat > 3) {
				this.cursorState = 1;
			} else {
				this.cursorState = 3;
			}
		} else {
			this.cursorState = 0;
		}
	}

	/**
	 * Must run while selectedTable and cursorSeat still name the held seat.
	 */
	private void leaveSeat() {
		this.houseData.ownTable = -1;
		this.houseData.ownSeat = -1;
		// ownTable and ownSeat -1 mean no seat held; the seat is freed locally before the stand
		// request.
		this.houseData.slotStats[this.selectedTable][this.cursorSeat][0] = 0;
		this.netClient.sendStand((byte) this.selectedTable, this.cursorSeat);
	}

	private void ensureImages(boolean skipDraw) {
		boolean anyNull = false;
		if (this.backgroundImage == null || this.viewBuffer == null || this.personSprite == null || this.cursorImage == null) {
			anyNull = true;
		}
		if (anyNull) {
			try {
				// The background loads first because its size sets houseWidth and houseHeight,
				// which the buffer is created with. A failure is printed and skips the rest of
				// this block.
				if (this.backgroundImage == null) {
					this.backgroundImage = Image.createImage("/housebg.png");
					this.houseWidth = this.backgroundImage.getWidth();
					this.houseHeight = this.backgroundImage.getHeight();
				}
				if (this.viewBuffer == null) {
					this.viewBuffer = Image.createImage(this.houseWidth, this.houseHeight);
				}
				if (this.personSprite == null) {
					this.personSprite = Image.createImage("/p.png");
				}
				if (this.cursorImage == null) {
					this.cursorImage = Image.createImage("/cursor.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// skipDraw true only loads; case 16 passes it and rebuilds through updateView when on the
		// map.
		if (!skipDraw) {
			this.drawHouse();
		}
	}
}
