/*
 * Runs the client side of a three-seat card game on one MIDP canvas: stateScreen picks which
 * screen is up (splash, connecting, main menu, the register, login and profile forms, the lobby
 * and room lists, the table), and at the table subState picks the phase (dealing, calling,
 * doubling, playing, popups, round end). handleServerEvent reads each server reply from
 * state.messageType and routes it to an on* handler, which updates the seat, card and badge fields
 * and repaints. Key presses go through keyPressed to a handler for each phase, and commands from
 * forms, lists and alerts go through commandAction. Most requests set busy, and busy is cleared at
 * the top of handleServerEvent; while it is set, both input paths ignore the user. Timed work
 * (deal animation, turn countdown, low-card blinking, bomb frames, phrase bubbles, score delay)
 * starts when a caller sets one pending flag and starts a new Thread on this same Runnable, and
 * run then services the first flag it finds in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Inherits layout values and drawing helpers from ScreenCanvas (screenWidth, centerX, lineHeight,
 * bottomBar, iconSheet, drawCard, drawBottomBar and others). The screen and phase codes below are
 * plain fields that the constructor sets once, not constants.
 */
public class LandlordGameScreen extends ScreenCanvas implements Runnable,
		CommandListener {

	/**
	 * Index into the own hand of the card under the cursor. handlePlayKey keeps it within 0 to
	 * cardCount - 1 and resets it to 0 after each accepted play.
	 */
	int cardCursor;
	byte stateScore;
	byte screenAbout;
	/**
	 * Host passed with serverPort to netClient.connect when the splash ends and again when the
	 * user backs out of the lobby list.
	 */
	String serverHost = "www.studio.example";
	Alert alert;
	Image arrowImage;
	short[] arrowPos;
	int dealCount;
	Image backgroundImage;
	Image bellImage;
	/**
	 * Digit cell in iconSheet as {x, y, width, height}: 7x9 glyphs sit side by side on the row at
	 * y = 110, so digit n starts at x = 7 * n.
	 */
	short[] digitRect;
	/**
	 * Countdown position for each screen position (0 top-left, 1 top-right, 2 bottom-right),
	 * looked up through seatPositions.
	 */
	short[][] timerPos;
	/**
	 * Seconds left on the turn clock. The countdown job lowers it once a second and resets it to
	 * countdownMax, or to 3 in auto-play, when the turn moves.
	 */
	byte countdown;
	byte countdownMax;
	/**
	 * Current frame, 0 to 6, of the bomb animation drawn over seat 0. bombFrame1 and bombFrame2 do
	 * the same for seats 1 and 2.
	 */
	byte bombFrame0;
	byte bombFrame1;
	byte bombFrame2;
	Image bombImage;
	/**
	 * Size of one bomb frame, 36x36. The frames are stacked vertically in bombImage, so frame f
	 * starts at y offset 36 * f.
	 */
	byte[] bombRect;
	Image dpButtonImage;
	byte stateCalling;
	/**
	 * Which of the two buttons is highlighted, 0 for left or 1 for right. The call and double key
	 * handlers send (selectionIndex + 1) % 2, so the left button sends 1 and the right button
	 * sends 0.
	 */
	int selectionIndex;
	/**
	 * Image row used for the left button in dpButtonImage. Code 0 is set while calling, 1 once a
	 * landlord is chosen, and 2 when the own landlord seat gets its turn during doubling.
	 */
	int selectionMode;
	int cardHeight;
	/**
	 * Cards per hand row, 9 then 11, so a 20-card hand fits in two rows. The up and down keys jump
	 * the cursor by the first row's 9.
	 */
	int[] rowCardCounts;
	int[][] handRowPos;
	/**
	 * Number of cards in the own hand. state.handCards is read only up to this count, and the
	 * count drops by the size of each accepted play.
	 */
	int cardCount;
	int cardSpacing;
	int cardWidth;
	short[] buttonRect;
	short[] buttonPos;
	ChoiceGroup saveChoice;
	ChoiceGroup genderChoice;
	ChoiceGroup profileGenderChoice;
	String noticeText;
	String tipText;
	byte screenVerify;
	byte screenProfile;
	TextField profilePasswordField;
	TextField profileQqField;
	byte screenProfileSaved;
	boolean profileSaved;
	Command backCommand;
	Command okCommand;
	byte screenLobbyConnecting;
	byte screenConnectFailed;
	int barLeftIndex;
	int barLeftKey;
	/**
	 * Item ids shown in the popup. handlePlayKey sets five ids on the own turn and three (2, 3, 4)
	 * on another seat's turn, when it opens the popup.
	 */
	byte[] menuItems;
	Image menuImage;
	int menuCursor;
	byte statePopup;
	int barRightIndex;
	int barRightKey;
	int lobbyIndex;
	/**
	 * Current screen, one of the screen* codes set in the constructor. Every input path, paint
	 * path and server-event path branches on it first.
	 */
	byte stateScreen;
	Image doubleImage;
	HouseData state;
	byte stateDealing;
	int[] bottomCardPos;
	int bottomCardGap;
	Display display;
	/**
	 * Seat whose turn it is, -1 until the deal ends. It comes from the server's reply fields and
	 * indexes seatStatus and seatPositions.
	 */
	byte activeSeat;
	/**
	 * The activeSeat value at the moment the popup opened. When it equals accountSeat, the popup
	 * offers cursor items 0 to 4; otherwise it offers 0 to 2.
	 */
	int menuSeat;
	/**
	 * This flag and the bombDirty and resultIconDirty flags are one-shot requests: paint clears
	 * the flag, draws only that small overlay on top of the current frame, and returns without
	 * redrawing the table.
	 */
	boolean timerDirty;
	boolean bombDirty0;
	boolean bombDirty1;
	boolean bombDirty2;
	boolean resultIconDirty;
	boolean phraseShown0;
	boolean phraseShown1;
	boolean phraseShown2;
	/**
	 * Whether the pass and double badges are drawn. onPlay turns it off after the first two plays
	 * of a round, and resetRound turns it back on.
	 */
	boolean showSeatStatus;
	boolean registered;
	boolean timerStopped;
	/**
	 * Set once two passes in a row have been seen. While it is set, the own seat cannot pass, and
	 * soft-right with nothing selected only shows the hint icon.
	 */
	boolean mustPlay;
	boolean doublesDone;
	/**
	 * Set before a request whose reply is awaited, and cleared at the start of handleServerEvent.
	 * keyPressed and commandAction return at once while it is true; the clear key still exits.
	 */
	boolean busy;
	boolean roundFlag;
	byte stateDoubling;
	/**
	 * Cards of the last play that was not a pass. The hint and type checks compare a new play
	 * against it, unless the own seat leads.
	 */
	byte[] lastCards;
	/**
	 * What to show for seat 0's latest turn: {-1} shows nothing, null shows the pass image, and
	 * any other array shows those cards. playedCards1 and playedCards2 hold the same for seats 1
	 * and 2.
	 */
	byte[] playedCards0;
	byte[] playedCards1;
	byte[] playedCards2;
	int[][] playedPos;
	/**
	 * Type code of lastCards, as reported by matchType or by the server. Types 1 and 2 start the
	 * bomb animation, and -1 means no play yet.
	 */
	byte lastCardType;
	/**
	 * Seat that made lastCards. When it equals accountSeat the own seat leads, so findMove and
	 * matchType get no cards to beat.
	 */
	byte lastSeat;
	byte prevSeat;
	boolean showBottomCards;
	boolean loadingShown;
	byte screenSplash;
	byte screenLoading;
	byte screenIntro;
	Image endImage;
	Image entryMenuImage;
	short[] menuItemRect;
	short[] menuItemPos;
	TextField verifyNameField;
	TextField verifyPasswordField;
	byte screenConnecting;
	int waitTicks;
	byte resultIconType;
	short[] resultIconPos;
	Image overlayImage;
	byte statePhrase;
	byte[] phraseItems;
	int phraseCursor;
	/**
	 * Phrase shown at screen position 0. phraseIndex1 is for position 1 and phraseIndex2 for the
	 * own position 2, matching the position argument of drawPhrase.
	 */
	byte phraseIndex0;
	byte phraseIndex1;
	byte phraseIndex2;
	byte screenOffline;
	Form form;
	/**
	 * Phase within screenGame, one of the state* codes. The constructor sets -100, which matches
	 * none of them until the first deal.
	 */
	byte subState;
	byte stateResult;
	byte stateRoundEnd;
	byte screenGame;
	byte stateIdle;
	String dotsText;
	/**
	 * Passes in a row since the last real play. Reaching 2 sets mustPlay, and onPlay and
	 * onPlayReply reset it to 0.
	 */
	byte passCount;
	byte screenClosing;
	byte screenRoomJoining;
	byte screenLobbyList;
	boolean hasSavedUser;
	/**
	 * Avatar corner for each screen position, looked up through seatPositions. Bomb frames are
	 * drawn at the same points.
	 */
	int[][] playerPos;
	byte screenHelp;
	HouseScreen houseScreen;
	byte screenHouse;
	byte screenRoomList;
	/**
	 * Prebuilt card faces indexed [suit][rank] by the high and low nibble of a card byte.
	 * onGameStart builds them and clearTable drops them.
	 */
	Image[][] cardImages;
	/**
	 * Set when a bid, double or play reply names the seat that already had the turn, so the
	 * countdown restarts its clock even though activeSeat does not change.
	 */
	boolean turnRepeated;
	byte statePlayerInfo;
	byte stateDealStart;
	String loadingText;
	Landowner owner;
	/**
	 * Seat that won the call, -1 until one does. It decides which seats get the bomb animation and
	 * which seat gets the landlord's double badge.
	 */
	byte landlordSeat;
	List roomList;
	byte screenLogin;
	byte screenLoggingIn;
	String loginName;
	String loginPassword;
	Image entryBackImage;
	byte menuIndex;
	byte screenMenu;
	byte screenFatal;
	/**
	 * Number of seats that declined the call this round. handleCallKey and onBidReply compare it
	 * with 2.
	 */
	byte declineCount;
	/**
	 * Starts at 2 and drops with each declined call. onDouble ends doubling when the number of
	 * declined doubles reaches this value.
	 */
	byte biddersLeft;
	PacketClient netClient;
	/**
	 * Seat the countdown was last reset for. When activeSeat differs, the countdown job restarts
	 * the clock for the new seat.
	 */
	byte timerSeat;
	/**
	 * subState saved when the own-turn popup opens. The countdown restores it if time runs out
	 * while the popup or the player info is up.
	 */
	byte savedGameState;
	Image passImage;
	/**
	 * Gender code for each seat, copied from slotStats column 2; the own seat's code picks the
	 * avatar set.
	 */
	int[] genders;
	byte savedStateAlt;
	String serverPort = "6666";
	byte statePlaying;
	byte screenRegister;
	String registerName;
	String registerPassword;
	byte screenRegistered;
	byte screenRegistering;
	/**
	 * Store "userInfo". Record 1 holds the user name as two-byte chars written by writeChars, and
	 * record 2 holds the password as default-charset bytes.
	 */
	RecordStore recordStore;
	/**
	 * Keeps runDotAnimation looping while true. onConnected and the exit keys clear it.
	 */
	boolean connecting;
	/**
	 * Each of these flags names one job for run. The caller sets the flag and starts a new Thread,
	 * and run clears the flag before doing the work, so the next thread started does not repeat
	 * that job.
	 */
	boolean initPending;
	boolean dotsPending;
	boolean phraseTimer2;
	boolean scorePending;
	boolean countdownPending;
	boolean bombPending0;
	boolean bombPending1;
	boolean bombPending2;
	boolean repaintPending;
	boolean suspended;
	boolean paused;
	boolean dealPending;
	boolean waiting;
	boolean warnLeftPending;
	boolean warnRightPending;
	boolean leftWarned;
	boolean rightWarned;
	boolean phraseTimer0;
	boolean phraseTimer1;
	int frameCount;
	/**
	 * Selection marks aligned with state.handCards, 1 meaning selected. Its length is 20 after
	 * resetRound, and cardCount after a hint or after clearing the selection from the popup.
	 */
	byte[] selectedCards;
	short[] markRect;
	/**
	 * Corner where the call marks start, for each screen position. The marks are spaced by
	 * markRect's width of 8.
	 */
	short[][] markPos;
	/**
	 * Maps a seat to its screen position: 0 top-left, 1 top-right, 2 bottom-right, which is the
	 * own seat. positionSeats is the inverse map, and onGameStart rebuilds both.
	 */
	int[] seatPositions;
	byte screenRanking;
	TextField nameField;
	TextField passwordField;
	TextField qqField;
	/**
	 * Badge for each seat: -2 means none (the background patch is redrawn), -1 draws the pass
	 * image, and 0 to 2 pick a row of doubleImage.
	 */
	byte[] seatStatus;
	/**
	 * Plays counted this round, up to 2; onPlay hides the seat badges when it reaches 2.
	 */
	byte playRounds;
	short[] statusRect;
	short[][] statusPos;
	String[] seatNames;
	short[][] passPos;
	/**
	 * Cards held by each seat. The low-card blinking loops run until the watched seat's count
	 * reaches 0, so setting these to zero ends them.
	 */
	byte[] cardsLeft;
	/**
	 * Role icon code for each seat, passed to drawPlayer. The winning call sets 2 on the landlord,
	 * and a finished bomb animation sets 3 on the landlord or 1 on another seat.
	 */
	int[] roleMarks;
	/**
	 * Avatar picture for each seat, chosen in onGameStart from the own seat's gender.
	 */
	int[] avatarIndexes;
	int[] positionSeats;
	byte screenAutoPlay;
	/**
	 * Number of non-landlord seats that declined to double this round.
	 */
	byte doubleCount;
	byte savedStateLast;
	String savedName;
	String savedPassword;
	boolean hasSelection;
	int selectedCount;
	/**
	 * Own seat number at the table, 0 to 2, taken from state.ownSeat.
	 */
	byte accountSeat;
	/**
	 * Table index into state.slotProfiles and state.slotStats for the current game.
	 */
	byte tableIndex;
	byte stateWaiting;

	/**
	 * Sets all codes and layout defaults, builds netClient and houseScreen around the shared
	 * HouseData, loads images and reads any stored user. It then starts the first worker thread,
	 * whose initPending job leaves the splash.
	 */
	public LandlordGameScreen(Landowner owner, HouseData state) {
		// One alert is shared by showError and showInfoAlert; showAlertWithForm replaces it with a
		// new one.
		alert = new Alert(null, null, null, null);
		subState = -100;
		hasSavedUser = false;
		busy = false;
		// 界面状态
		screenIntro = -5;
		screenLoading = -4;
		screenSplash = -3;
		screenConnecting = -2;
		screenOffline = -1;
		screenMenu = 0;
		screenRegister = 1;
		screenRegistering = 2;
		screenRegistered = 3;
		screenLogin = 4;
		screenLoggingIn = 5;
		screenFatal = 6;
		screenLobbyConnecting = 7;
		screenConnectFailed = 8;
		screenHouse = 9;
		screenLobbyList = 10;
		screenClosing = 11;
		screenGame = 12;
		screenRoomList = 13;
		screenRoomJoining = 14;
		screenRanking = 15;
		screenVerify = 16;
		screenProfile = 17;
		screenAutoPlay = 18;
		screenHelp = 19;
		screenAbout = 20;
		screenProfileSaved = 21;
		// 牌局状态
		stateDealStart = 2;
		this.stateDealing = 1;
		stateCalling = 0;
		stateDoubling = 3;
		statePlaying = 4;
		statePopup = 5;
		statePhrase = 6;
		statePlayerInfo = 7;
		stateRoundEnd = 8;
		stateScore = 9;
		stateWaiting = 10;
		stateResult = 11;
		stateIdle = 12;
		savedGameState = 0;
		savedStateAlt = 1;
		savedStateLast = 2;
		initPending = false;
		dotsPending = false;
		suspended = false;
		paused = false;
		dealPending = false;
		waiting = false;
		warnLeftPending = false;
		warnRightPending = false;
		phraseTimer0 = false;
		phraseTimer1 = false;
		phraseTimer2 = false;
		scorePending = false;
		countdownPending = false;
		bombPending0 = false;
		bombPending1 = false;
		bombPending2 = false;
		repaintPending = false;
		menuIndex = 0;
		// Main menu label cell as {x, y, w, h}. Each menu item is an 80x18 strip of entryMenu.png,
		// drawn at menuItemPos.
		menuItemRect = new short[] { 0, 0, 80, 18 };
		menuItemPos = new short[] { 52, 173 };
		arrowPos = new short[] { 31, 176 };
		entryBackImage = null;
		arrowImage = null;
		entryMenuImage = null;
		registerName = "";
		registerPassword = "";
		noticeText = null;
		tipText = null;
		verifyNameField = null;
		verifyPasswordField = null;
		waitTicks = 40;
		connecting = true;
		lobbyIndex = 0;
		frameCount = 0;
		genders = new int[] { 0, 0, 0 };
		// Avatar corners for position 0 (top-left), position 1 (top-right) and position 2
		// (bottom-right).
		playerPos = new int[][] { { 0, 0 }, { 140, 0 }, { 140, 127 } };
		// Default mapping, used until onGameStart rebuilds it for the own seat.
		seatPositions = new int[] { 2, 0, 1 };
		positionSeats = new int[] { 1, 2, 0 };
		roleMarks = new int[] { 0, 0, 0 };
		avatarIndexes = new int[] { 0, 0, 0 };
		landlordSeat = -1;
		activeSeat = -1;
		hasSelection = false;
		selectedCount = 0;
		// 20 slots hold the largest hand, the landlord's 20 cards.
		selectedCards = new byte[20];
		cardsLeft = new byte[] { 10, 10, 10 };
		menuItems = new byte[] { 1, 2, 3, 4 };
		menuCursor = 0;
		phraseItems = new byte[] { 0, 1, 2, 3, 4 };
		phraseCursor = 0;
		phraseShown0 = false;
		phraseIndex0 = 0;
		phraseShown1 = false;
		phraseIndex1 = 0;
		phraseShown2 = false;
		phraseIndex2 = 0;
		// Cell of one call or double button, 35x19. Two buttons sit side by side at buttonPos.
		this.buttonRect = new short[] { 0, 0, 35, 19 };
		selectionMode = 0;
		selectionIndex = 0;
		buttonPos = new short[] { 53, 90 };
		seatStatus = new byte[] { -2, -2, -2 };
		statusPos = new short[][] { { 36, 34 }, { 108, 34 }, { 109, 112 } };
		statusRect = new short[] { 0, 0, 30, 16 };
		showSeatStatus = true;
		playRounds = 0;
		resultIconPos = new short[] { 88, 101 };
		resultIconDirty = false;
		resultIconType = 0;
		markPos = new short[][] { { 0, 38 }, { 175, 38 }, { 175, 120 } };
		markRect = new short[] { 8, 0, 8, 7 };
		lastCardType = -1;
		lastSeat = 0;
		prevSeat = 0;
		// Anchor of the played cards for each position: the left edge for position 0, the right
		// edge for position 1 and the centre for position 2 (see drawPlayedCards).
		playedPos = new int[][] { { 0, 43 }, { 175, 43 }, { 88, 95 } };
		playedCards0 = new byte[] { -1 };
		playedCards1 = new byte[] { -1 };
		playedCards2 = new byte[] { -1 };
		passPos = new short[][] { { 36, 34 }, { 123, 34 }, { 124, 112 } };
		showBottomCards = true;
		bottomCardPos = new int[] { 60, 0 };
		bottomCardGap = 5;
		cardCursor = 0;
		handRowPos = new int[][] { { 0, 139 }, { 0, 165 } };
		rowCardCounts = new int[] { 9, 11 };
		cardWidth = 15;
		cardHeight = 22;
		cardSpacing = 15;
		cardCount = 0;
		dealCount = 0;
		bombFrame0 = 0;
		bombFrame1 = 0;
		bombFrame2 = 0;
		bombRect = new byte[] { 0, 0, 36, 36 };
		bombDirty0 = false;
		bombDirty1 = false;
		bombDirty2 = false;
		// Length of the turn clock in one-second ticks.
		countdownMax = 60;
		digitRect = new short[] { 0, 110, 7, 9 };
		timerPos = new short[][] { { 1, 41 }, { 155, 41 }, { 155, 110 } };
		timerSeat = 0;
		countdown = countdownMax;
		// Starts stopped, so the end of the first deal starts a countdown thread. A running
		// countdown job exits on its next tick once this is set again.
		timerStopped = true;
		timerDirty = false;
		menuSeat = 0;
		loadingShown = false;
		profilePasswordField = null;
		profileQqField = null;
		profileGenderChoice = null;
		profileSaved = true;
		registered = true;
		turnRepeated = false;
		declineCount = 0;
		biddersLeft = 2;
		doubleCount = 0;
		doublesDone = false;
		roundFlag = false;
		mustPlay = false;
		passCount = 0;
		this.owner = owner;
		this.state = state;
		display = owner.display;
		// The splash shows until the initPending job switches to screenConnecting about 800 ms
		// later.
		stateScreen = screenSplash;
		netClient = new PacketClient(state, this);
		houseScreen = new HouseScreen(this, state, netClient);
		// A failed image load is only printed, and the field stays null.
		try {
			menuImage = Image.createImage("/bMenu.png");
			backgroundImage = Image.createImage("/background.png");
			bottomBar = Image.createImage("/bottom.png");
			bombImage = Image.createImage("/bomb.png");
			bellImage = Image.createImage("/bell.png");
			passImage = Image.createImage("/pass.png");
			doubleImage = Image.createImage("/daopai.png");
			dpButtonImage = Image.createImage("/dpbutton.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure here, such as no store yet, leaves savedName and savedPassword null and
		// hasSavedUser false, so the menu starts on register instead of login.
		try {
			recordStore = RecordStore.openRecordStore("userInfo", false);
			byte[] buffer = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			// writeChars stored two bytes per char, so a 10-byte record gives a 5-char name.
			char[] charr = new char[buffer.length / 2];
			for (int i = 0; i < buffer.length / 2; i++) {
				charr[i] = dis.readChar();
			}
			savedName = new String(charr);
			byte[] temp = recordStore.getRecord(2);
			savedPassword = new String(temp);
			state.playerName = savedName;
			hasSavedUser = true;
		} catch (Exception e) {
			e.printStackTrace();
			savedName = null;
			savedPassword = null;
		}
		initPending = true;
		new Thread(this).start();
	}

	/**
	 * Builds endImage for the round-end screen: the table background centred, end.png over it,
	 * then for each seat its name and a line with this round's score and the new total. Each call
	 * adds the round score into slotStats[tableIndex][seat][3]; run's scorePending job makes the
	 * call, and onHandOver sets that job once.
	 */
	public void showScoreBoard() {
		try {
			Image endBackground = Image.createImage("/end.png");
			endImage = Image.createImage(endBackground.getWidth(),
					endBackground.getHeight());
			Graphics g = endImage.getGraphics();
			g.drawImage(backgroundImage, endImage.getWidth() / 2,
					endImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.HCENTER);
			g.drawImage(endBackground, 0, 0, 0);
			setSmallFont(g);
			g.setColor(255, 255, 255);
			for (int i = 0; i < 3; i++) {
				short score;
				if (i == 0) {
					score = state.roundScore0;
				} else if (i == 1) {
					score = state.roundScore1;
				} else {
					score = state.roundScore2;
				}
				String name = state.slotProfiles[tableIndex][i][0];
				state.slotStats[tableIndex][i][3] += score;
				String point = "得分:" + score + " 总分:"
						+ state.slotStats[tableIndex][i][3];
				// Each seat takes two lines. With a lineHeight of 12, seat 1's name is drawn at y
				// 29 and its score at y 41.
				g.drawString(name, 5, 5 + lineHeight * 2 * i, 0);
				g.drawString(point, 5, 5 + lineHeight + lineHeight * 2 * i, 0);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the same framed endImage with two centred lines in the tiny font. The first line
	 * starts half a line above the centre and the second one line lower, so the pair straddles the
	 * middle; paint and drawAutoScreen draw the result.
	 */
	public void showEndTwoLines(String line1, String line2) {
		try {
			Image endBackground = Image.createImage("/end.png");
			endImage = Image.createImage(endBackground.getWidth(),
					endBackground.getHeight());
			Graphics g = endImage.getGraphics();
			g.drawImage(backgroundImage, endImage.getWidth() / 2,
					endImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.HCENTER);
			g.drawImage(endBackground, 0, 0, 0);
			setTinyFont(g);
			g.setColor(255, 255, 255);
			g.drawString(line1, endImage.getWidth() / 2, endImage.getHeight()
					/ 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(line2, endImage.getWidth() / 2, endImage.getHeight()
					/ 2 - lineHeight / 2 + lineHeight,
					Graphics.TOP | Graphics.HCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One-line variant of showEndTwoLines. handleRoundEndKey uses it for the waiting notice.
	 */
	public void showEndMessage(String line1) {
		try {
			Image endBackground = Image.createImage("/end.png");
			endImage = Image.createImage(endBackground.getWidth(),
					endBackground.getHeight());
			Graphics g = endImage.getGraphics();
			g.drawImage(backgroundImage, endImage.getWidth() / 2,
					endImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.HCENTER);
			g.drawImage(endBackground, 0, 0, 0);
			setTinyFont(g);
			g.setColor(255, 255, 255);
			g.drawString(line1, endImage.getWidth() / 2, endImage.getHeight()
					/ 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One listener serves every form, list, alert and text box, so each command is routed by
	 * stateScreen. Commands are matched by label text because each form builds fresh Command
	 * objects. showInfoAlert alerts wait with this listener, so their dismissal also lands here
	 * and the next screen is chosen from stateScreen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (busy) {
			return;
		}
		if (stateScreen == screenRegister) {
			// Register confirm: stateScreen moves to screenRegistering first, so commands are
			// ignored and the reply is handled under that screen.
			if (c.getLabel().equals("确定")) {
				stateScreen = screenRegistering;
				registerName = nameField.getString();
				if (registerName == null) {
					registerName = "";
				}
				registerPassword = passwordField.getString();
				if (registerPassword == null) {
					registerPassword = "";
				}
				// An empty name or password goes back to screenRegister and clears only the
				// password, so the name is kept for the retry.
				if (registerName.equals("") || registerPassword.equals("")) {
					showAlertWithForm("错误", "用户名或密码不能为空", form);
					registerPassword = "";
					passwordField.setString("");
					stateScreen = screenRegister;
					return;
				}
				// The canvas is made current and painted before sending, so the loading text shows
				// while the reply is pending.
				display.setCurrent(this);
				loadingShown = true;
				loadingText = "正在注册. . . . . .";
				repaint();
				serviceRepaints();
				netClient.sendRegister(registerName, registerPassword,
						(byte) genderChoice.getSelectedIndex(), qqField
								.getString());
			} else if (c.getLabel().equals("返回")) {
				stateScreen = screenMenu;
				form = null;
				owner.display.setCurrent(this);
			}
		} else if (stateScreen != screenRegistering) {
			// Reached when the register result alert is dismissed. Success returns to the menu
			// with login preselected; failure clears the password and reopens the form.
			if (stateScreen == screenRegistered) {
				if (registered) {
					form = null;
					menuIndex = 1;
					stateScreen = screenMenu;
					display.setCurrent(this);
					repaintPending = true;
					// The repaintPending job redraws the menu after a 100 ms pause.
					new Thread(this).start();
				} else {
					registerPassword = "";
					passwordField.setString("");
					stateScreen = screenRegister;
					display.setCurrent(form);
				}
			} else if (stateScreen == screenLogin) {
				if (c.getLabel().equals("返回")) {
					stateScreen = screenMenu;
					form = null;
					display.setCurrent(this);
					repaint();
					serviceRepaints();
				} else {
					// Login confirm: the move to screenLoggingIn comes first so the reply is
					// routed there. Blank input falls back to screenLogin.
					stateScreen = screenLoggingIn;
					loginName = nameField.getString();
					loginPassword = passwordField.getString();
					if (loginName == null || loginName.equals("")
							|| loginPassword == null
							|| loginPassword.equals("")) {
						showAlertWithForm("错误", "用户名或密码不能为空", form);
						stateScreen = screenLogin;
						return;
					}
					// A false return from sendLogin is treated as a lost network. The fatal
					// alert's dismissal exits through the last else branch.
					if (!netClient.sendLogin(nameField.getString(),
							passwordField.getString())) {
						stateScreen = screenFatal;
						showInfoAlert("出错", "网络已中断,程序将会退出!");
					}
				}
			} else if (stateScreen == screenRanking) {
				if (c.getLabel().equals("返回")) {
					stateScreen = screenMenu;
					form = null;
					backCommand = null;
					state.rankingRows = null;
					state.rankingNames = null;
					display.setCurrent(this);
					repaint();
					serviceRepaints();
				}
			} else if (stateScreen == screenVerify) {
				if (c.getLabel().equals("返回")) {
					stateScreen = screenMenu;
					form = null;
					okCommand = null;
					display.setCurrent(this);
					repaint();
					serviceRepaints();
				} else if (c.getLabel().equals("确定")) {
					String user = verifyNameField.getString();
					String pass = verifyPasswordField.getString();
					// Checked locally against the stored pair before anything is sent. With no
					// stored user, savedName is null and equals returns false, so verification is
					// always refused.
					if (!user.equals(savedName) || !pass.equals(savedPassword)) {
						showAlertWithForm("警告", "你可能不是本机用户,用户名或密码错误",
								form);
						return;
					}
					// busy holds input until the verify reply arrives, and that reply opens
					// showProfileForm.
					busy = true;
					netClient.sendVerify(savedName, savedPassword);
				}
			} else if (stateScreen == screenProfile) {
				if (c.getLabel().equals("返回")) {
					stateScreen = screenMenu;
					form = null;
					okCommand = null;
					backCommand = null;
					profileGenderChoice = null;
					profilePasswordField = null;
					profileQqField = null;
					display.setCurrent(this);
					repaint();
					serviceRepaints();
				} else if (c.getLabel().equals("确定")) {
					// Only an empty password is rejected before the profile request is sent.
					if (profilePasswordField.getString().equals("")) {
						showAlertWithForm("错误", "密码不能为空", form);
						return;
					}
					display.setCurrent(this);
					loadingShown = true;
					loadingText = "正在修改资料 !";
					repaint();
					serviceRepaints();
					busy = true;
					netClient.sendProfile(profilePasswordField.getString(),
							(byte) profileGenderChoice.getSelectedIndex(),
							profileQqField.getString());
				}
			} else if (stateScreen == screenProfileSaved) {
				// Reached when the profile result alert is dismissed. Success returns to the menu;
				// failure reopens the same form with the user's edits.
				if (profileSaved) {
					stateScreen = screenMenu;
					menuIndex = 1;
					display.setCurrent(this);
					repaintPending = true;
					new Thread(this).start();
				} else {
					stateScreen = screenProfile;
					display.setCurrent(form);
				}
			} else if (stateScreen != screenFatal
					&& stateScreen != screenLoggingIn) {
				// An IMPLICIT List sends List.SELECT_COMMAND when an item is chosen, so this
				// branch means a lobby was picked.
				if (stateScreen == screenLobbyList) {
					if (c == List.SELECT_COMMAND) {
						stateScreen = screenLobbyConnecting;
						lobbyIndex = roomList.getSelectedIndex();
						// Each lobbyRows row holds the host at [0], the port at [1] and the display
						// name at [2].
						netClient.connect(state.lobbyRows[lobbyIndex][0],
								state.lobbyRows[lobbyIndex][1]);
					} else if (c.getLabel().equals("返回")) {
						// Backing out of the lobby list reconnects to serverHost and restarts the
						// connecting dots.
						form = null;
						stateScreen = screenConnecting;
						display.setCurrent(this);
						dotsPending = true;
						new Thread(this).start();
						netClient.connect(serverHost, serverPort);
						repaint();
						serviceRepaints();
					}
				} else if (stateScreen == screenRoomList) {
					if (c.getLabel().equals("返回")) {
						stateScreen = screenLobbyList;
						showLobbyList();
					} else if (c == List.SELECT_COMMAND) {
						// busy holds input until the enter-room reply arrives. The room id sent is
						// column 0 of the roomRows row at the selected index.
						busy = true;
						stateScreen = screenRoomJoining;
						netClient.sendEnterRoom((byte) state.roomRows[roomList
								.getSelectedIndex()][0]);
					}
				} else if (stateScreen == screenClosing) {
					// Any command on the closing screen exits.
					netClient.close();
					owner.exitApp();
				} else if (stateScreen == screenGame
						&& subState == statePlayerInfo) {
					// The back command on the player info alert returns to the playing phase and
					// redraws the table through the repaintPending job.
					if (c.getLabel().equals("返回")) {
						roomList = null;
						subState = statePlaying;
						display.setCurrent(this);
						repaintPending = true;
						new Thread(this).start();
					}
				} else if (stateScreen == screenGame && subState == stateResult) {
					// Any command on the result alert clears the table and returns to the house
					// view.
					stateScreen = screenHouse;
					clearTable();
					houseScreen.returnToHouse(0);
				} else if (stateScreen == screenAbout) {
					if (c.getLabel().equals("返回")) {
						stateScreen = screenMenu;
						form = null;
						display.setCurrent(this);
					}
				} else if (stateScreen == screenHelp) {
					stateScreen = screenMenu;
					form = null;
					display.setCurrent(this);
				}
			} else {
				// Only screenFatal and screenLoggingIn reach this branch: any command closes the
				// connection and exits.
				netClient.close();
				owner.exitApp();
			}
		}
	}

	// 服务端消息处理
	public void handleServerEvent() {
		// Each server reply enters here. Types 21 and 0 are handled on any screen, then the reply
		// is routed by stateScreen. In the house, types 9 and 7 leave it and free its images, and
		// every other type goes to houseScreen.updateState. At the table, types 14, 18, 33 and 15
		// are taken only in the playing phase.
		busy = false;
		byte messageType;
		synchronized (state) {
			messageType = state.messageType;
		}
		if (messageType == 21) {
			showError(state.notice);
			return;
		}
		if (messageType == 0) {
			stateScreen = screenFatal;
			showInfoAlert("警告", "网络已中断,将退出程序!");
			return;
		}
		if (stateScreen == screenHouse) {
			if (messageType == 9) {
				stateScreen = screenRoomList;
				showRoomChooser();
				houseScreen.releaseImages();
				return;
			}
			if (messageType == 7) {
				onGameStart(state.ownTable, state.ownSeat);
				houseScreen.releaseImages();
				resetRound();
				return;
			}
			if (houseScreen != null) {
				houseScreen.updateState();
				return;
			}
		}
		// On the menu only type 102 is used; openRanking lists state.rankingRows.
		if (stateScreen == screenMenu && messageType == 102) {
			openRanking();
		}
		if (stateScreen == screenConnecting) {
			if (messageType == 1) {
				onConnected();
			} else if (messageType == -1) {
				stateScreen = screenConnectFailed;
				showInfoAlert("错误", "网络故障请稍后再试!");
			}
			return;
		}
		// A lobby connection takes two replies: type 1 sends the enter-lobby request with the
		// login password, and type 4 goes to enterLobby.
		if (stateScreen == screenLobbyConnecting) {
			if (messageType == 1) {
				netClient.sendEnterLobby(loginPassword);
			}
			if (messageType == 4) {
				enterLobby();
			}
			return;
		}
		if (stateScreen == screenRegistering) {
			if (messageType == 100) {
				onRegistered(state);
			}
			return;
		}
		if (stateScreen == screenOffline) {
		}
		if (stateScreen == screenLoggingIn) {
			if (messageType == 101) {
				onLoggedIn();
				return;
			}
			if (messageType == 4) {
				enterLobby();
				return;
			}
		}
		if (stateScreen == screenVerify) {
			if (messageType == 103) {
				showProfileForm();
			}
			return;
		}
		if (stateScreen == screenProfile) {
			if (messageType == 104) {
				onProfileSaved();
			}
			return;
		}
		if (stateScreen == screenRoomJoining && messageType == 5) {
			onRoomSelected();
		}
		// Auto-play also receives table events, so moves made by the countdown and the other
		// seats' plays still update the fields behind the auto-play notice.
		if (stateScreen == screenGame || stateScreen == screenAutoPlay) {
			if (messageType == 7) {
				resetRound();
			} else if (messageType == 12) {
				onTableLeft();
			} else if (messageType == 19) {
				showResultAlert();
			} else if (messageType == 22) {
				onBidReply();
			} else if (messageType == 23) {
				onBid();
			} else if (messageType == 24) {
				onDoubleReply();
			} else if (messageType == 25) {
				onDouble();
			} else if (subState == statePlaying) {
				if (messageType == 14) {
					onPlayReply();
				} else if (messageType == 18) {
					onPlay();
				} else if (messageType == 33) {
					onPhrase();
				} else if (messageType == 15) {
					onHandOver();
				}
			}
		}
	}

	/**
	 * Handles message 22, which names bidReplySeat. When that is the own seat, the own seat
	 * becomes landlord: with accountSeat 1, cardsLeft becomes {17, 20, 17}, cardCount becomes 20
	 * and doubling starts. Whichever seat holds the turn afterwards loses its badge.
	 */
	public void onBidReply() {
		// The same seat named again: the countdown job still restarts the clock.
		if (activeSeat == state.bidReplySeat) {
			turnRepeated = true;
		}
		activeSeat = state.bidReplySeat;
		if (activeSeat == accountSeat) {
			cardsLeft[activeSeat] = 20;
			cardsLeft[(activeSeat + 1) % 3] = 17;
			cardsLeft[(activeSeat + 2) % 3] = 17;
			cardCount = cardsLeft[accountSeat];
			landlordSeat = accountSeat;
			roleMarks[activeSeat] = 2;
			if (subState != statePlaying) {
				subState = stateDoubling;
			}
			// Unless both other seats declined, the turn moves on to the next seat for doubling.
			if (declineCount != 2) {
				activeSeat = (byte) ((accountSeat + 1) % 3);
			}
			setSelection(1, 1);
		}
		if (activeSeat == accountSeat) {
			seatStatus[activeSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Handles message 23. Result 0 shows that seat's pass badge and counts a decline. Result 1
	 * makes that seat landlord with 20 cards, gives the other two 17 each, and moves to doubling.
	 * In both cases the turn moves to bidNextSeat.
	 */
	public void onBid() {
		byte seat = state.bidSeat;
		byte result = state.bidResult;
		if (result == 0) {
			seatStatus[seat] = -1;
		} else {
			seatStatus[seat] = 0;
		}
		if (result == 0) {
			biddersLeft--;
			declineCount++;
			// Once no bidders are left and the own seat is already landlord, play starts without a
			// doubling phase.
			if (biddersLeft == 0 && accountSeat == landlordSeat) {
				subState = statePlaying;
			}
			activeSeat = state.bidNextSeat;
		} else if (result == 1) {
			roleMarks[state.bidSeat] = 2;
			cardsLeft[seat] = 20;
			cardsLeft[(seat + 1) % 3] = 17;
			cardsLeft[(seat + 2) % 3] = 17;
			cardCount = cardsLeft[accountSeat];
			landlordSeat = seat;
			activeSeat = state.bidNextSeat;
			if (subState != statePlaying) {
				subState = stateDoubling;
			}
			setSelection(1, 1);
		}
		if (activeSeat == accountSeat) {
			seatStatus[activeSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * stateScreen moves to screenProfileSaved so that commandAction routes the dismissal of the
	 * alert. On success the new password replaces record 2, so the stored login stays in step; a
	 * failed store write is only printed.
	 */
	public void onProfileSaved() {
		loadingText = "正在切换. . . ";
		loadingShown = true;
		repaint();
		serviceRepaints();
		stateScreen = screenProfileSaved;
		if (state.failed) {
			profileSaved = false;
			showInfoAlert("出错", state.errorText);
		} else {
			savedPassword = profilePasswordField.getString();
			try {
				// 替换保存的密码
				recordStore.setRecord(2, savedPassword.getBytes(), 0,
						savedPassword.getBytes().length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			profileSaved = true;
			showInfoAlert("信息", "成功修改资料,请反回!");
		}
	}

	/**
	 * Handles message 24: play starts and the named seat takes the turn. The same seat named twice
	 * restarts the clock through turnRepeated.
	 */
	public void onDoubleReply() {
		if (activeSeat == state.doubleReplySeat) {
			turnRepeated = true;
		}
		activeSeat = state.doubleReplySeat;
		subState = statePlaying;
		if (activeSeat == accountSeat) {
			seatStatus[activeSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Handles message 25. For a non-landlord seat, result 0 shows the pass badge and counts in
	 * doubleCount, and any other result shows badge row 1; doubling ends when the declines reach
	 * biddersLeft, so with biddersLeft 2 both non-landlord seats must decline. Any answer from the
	 * landlord ends doubling and gives the landlord the turn. Otherwise the turn moves to
	 * doubleNextSeat, and if that is the own landlord seat the buttons switch to row 2.
	 */
	public void onDouble() {
		if (state.doubleSeat != landlordSeat) {
			if (state.doubleResult == 0) {
				seatStatus[state.doubleSeat] = -1;
			} else {
				seatStatus[state.doubleSeat] = 1;
			}
			if (state.doubleResult == 0) {
				doubleCount++;
				if (doubleCount == biddersLeft) {
					doublesDone = true;
					subState = statePlaying;
				}
			}
		}
		if (state.doubleSeat == landlordSeat) {
			if (state.doubleResult == 0) {
				seatStatus[landlordSeat] = -1;
			} else {
				seatStatus[landlordSeat] = 2;
			}
			subState = statePlaying;
			activeSeat = landlordSeat;
		} else {
			activeSeat = state.doubleNextSeat;
			if (activeSeat == accountSeat && accountSeat == landlordSeat) {
				setSelection(2, 1);
			}
		}
		if (activeSeat == accountSeat) {
			seatStatus[activeSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * A one-second error alert. Display.setCurrent(Alert) returns to the screen that was current
	 * before it.
	 */
	public void showError(String message) {
		alert.setTitle("错误");
		alert.setString(message);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(1000);
		display.setCurrent(alert);
	}

	/**
	 * Ends the hand: the clock stops, the table screen is shown, and zeroing cardsLeft ends any
	 * low-card blinking loop. A last play from another seat is recorded and drawn, with the same
	 * bomb rule as onPlay. Both paths then show the score board one second later through
	 * scorePending.
	 */
	public void onHandOver() {
		timerStopped = true;
		if (stateScreen != screenGame) {
			stateScreen = screenGame;
		}
		if (!isShown()) {
			display.setCurrent(this);
		}
		cardsLeft[0] = 0;
		cardsLeft[1] = 0;
		cardsLeft[2] = 0;
		if (state.lastPlaySeat != accountSeat) {
			prevSeat = lastSeat;
			lastSeat = state.lastPlaySeat;
			lastCardType = state.lastPlayType;
			lastCards = state.lastPlayCards;
			repaint();
			serviceRepaints();
			if (lastCardType == 2 || lastCardType == 1) {
				if (lastSeat == landlordSeat) {
					startBombAnimation((landlordSeat + 1) % 3);
					startBombAnimation((landlordSeat + 2) % 3);
				} else {
					startBombAnimation(landlordSeat);
				}
			}
			subState = stateScore;
			scorePending = true;
			new Thread(this).start();
		} else {
			subState = stateScore;
			scorePending = true;
			new Thread(this).start();
		}
	}

	/**
	 * Resets every per-round field before a new deal and starts the dealPending job, which
	 * animates 17 card backs and then enters the calling phase. lastSeat starts at the own seat,
	 * so the own seat counts as leading until someone plays.
	 */
	public void resetRound() {
		landlordSeat = -1;
		declineCount = 0;
		biddersLeft = 2;
		doubleCount = 0;
		doublesDone = false;
		roundFlag = false;
		countdown = countdownMax;
		leftWarned = false;
		rightWarned = false;
		// One {-1} array is shared by all three seats; setPlayedCards replaces the references and
		// never writes into the array.
		byte[] empty = { -1 };
		playedCards0 = empty;
		playedCards1 = empty;
		playedCards2 = empty;
		selectedCount = 0;
		// a hint or reselect of the last hand sized the selection to the cards then left
		selectedCards = new byte[20];
		seatStatus = new byte[] { -2, -2, -2 };
		showSeatStatus = true;
		playRounds = 0;
		dealCount = 0;
		lastCards = null;
		lastSeat = accountSeat;
		cardCount = 17;
		cardsLeft[0] = 0;
		cardsLeft[1] = 0;
		cardsLeft[2] = 0;
		countdown = countdownMax;
		doubleCount = 0;
		doublesDone = false;
		biddersLeft = 2;
		roleMarks[0] = 0;
		roleMarks[1] = 0;
		roleMarks[2] = 0;
		setBottomBar(0, 0, 0, 0);
		Thread thread = new Thread(this);
		dealPending = true;
		thread.start();
	}

	/**
	 * Handles the verify reply. On failure the alert returns to the verify form. On success it
	 * builds the profile form prefilled from the stored password and from state, and moves to
	 * screenProfile so that commandAction handles its commands.
	 */
	public void showProfileForm() {
		if (state.failed) {
			showAlertWithForm("出错", state.errorText, form);
			return;
		}
		form = new Form("用户:" + savedName);
		// TextField rejects initial text that breaks its constraint or size. The sizes and
		// constraints therefore take what the register form takes: a password of up to 8
		// characters and a QQ value of up to 16 digits. state.gender must be 0 or 1.
		profilePasswordField = new TextField("密码", savedPassword, 8,
				TextField.ANY);
		profileQqField = new TextField("QQ", state.playerQQ, 16,
				TextField.NUMERIC);
		profileGenderChoice = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
		profileGenderChoice.append("男", null);
		profileGenderChoice.append("女", null);
		profileGenderChoice.setSelectedIndex(state.gender, true);
		backCommand = new Command("返回", Command.BACK, 1);
		okCommand = new Command("确定", Command.BACK, 2);
		form.append(profilePasswordField);
		form.append(profileQqField);
		form.append(profileGenderChoice);
		form.addCommand(backCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		stateScreen = screenProfile;
		display.setCurrent(form);
	}

	/**
	 * Handles the enter-lobby result. Failure drops back to screenLogin with an alert over the
	 * current form; success resets the house view and hands the screen to houseScreen.
	 */
	public void enterLobby() {
		if (state.failed) {
			showAlertWithForm("出错", state.errorText, form);
			stateScreen = screenLogin;
		} else {
			houseScreen.resetView();
			stateScreen = screenHouse;
		}
	}

	public void onRoomSelected() {
		stateScreen = screenHouse;
		houseScreen.resetView();
	}

	/**
	 * After a successful login the client connects straight to the first row of state.lobbyRows,
	 * and the connect reply is then handled under screenLobbyConnecting.
	 */
	public void onLoggedIn() {
		if (state.failed) {
			showAlertWithForm("出错", state.errorText, form);
			stateScreen = screenLogin;
		} else {
			stateScreen = screenLobbyConnecting;
			netClient.connect(state.lobbyRows[0][0], state.lobbyRows[0][1]);
		}
	}

	/**
	 * Shows the result text and each seat's score in an alert that waits for the user. subState
	 * stateResult makes its dismissal return to the house in commandAction, and the stopped clock
	 * ends the countdown job on its next tick.
	 */
	public void showResultAlert() {
		loadingShown = true;
		loadingText = "正在切换. . .";
		repaint();
		serviceRepaints();
		String info = state.resultText;
		info = info + "\n" + seatNames[0] + " 得分:" + state.resultScore0;
		info = info + "\n" + seatNames[1] + " 得分:" + state.resultScore1;
		info = info + "\n" + seatNames[2] + " 得分:" + state.resultScore2;
		timerStopped = true;
		subState = stateResult;
		showInfoAlert("警告", info);
	}

	/**
	 * Handles message 14: the named seat takes the turn with a cleared badge and a fresh pass
	 * count, so mustPlay is off.
	 */
	public void onPlayReply() {
		if (state.failed) {
		}
		activeSeat = state.playReplySeat;
		if (seatStatus[activeSeat] != -2) {
			seatStatus[activeSeat] = -2;
		}
		mustPlay = false;
		passCount = 0;
		subState = statePlaying;
		if (seatStatus[activeSeat] != -2) {
			seatStatus[activeSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Applies message 18. Type 0 is a pass: the turn moves on, a second pass in a row sets
	 * mustPlay, and a null entry makes that seat show the pass image. Any other type becomes
	 * lastCards and lowers that seat's cardsLeft. Dropping to 2 or fewer starts blinking for the
	 * top-left or top-right position, once per round, because leftWarned and rightWarned are reset
	 * only in resetRound: a top-left seat with 4 cards that plays a pair reaches 2 and starts
	 * blinking.
	 */
	public void onPlay() {
		if (playRounds < 2) {
			playRounds++;
			if (playRounds == 2) {
				showSeatStatus = false;
			}
		}
		if (state.playType == 0) {
			// 过牌
			activeSeat = state.playNextSeat;
			passCount++;
			if (passCount == 2) {
				mustPlay = true;
			}
			setPlayedCards(null, state.playSeat);
		} else {
			prevSeat = lastSeat;
			lastSeat = state.playSeat;
			lastCardType = state.playType;
			lastCards = state.playCards;
			activeSeat = state.playNextSeat;
			passCount = 0;
			setPlayedCards(lastCards, lastSeat);
			cardsLeft[lastSeat] -= lastCards.length;
			if (cardsLeft[lastSeat] <= 2) {
				// The own seat sits at position 2 and never blinks.
				if (seatPositions[lastSeat] == 0 && !leftWarned) {
					warnLeftPending = true;
					new Thread(this).start();
					leftWarned = true;
				} else if (seatPositions[lastSeat] == 1 && !rightWarned) {
					warnRightPending = true;
					new Thread(this).start();
					rightWarned = true;
				}
			}
			if (lastCardType == 2 || lastCardType == 1) {
				if (lastSeat == landlordSeat) {
					startBombAnimation((landlordSeat + 1) % 3);
					startBombAnimation((landlordSeat + 2) % 3);
				} else {
					startBombAnimation(landlordSeat);
				}
			}
		}
		if (seatStatus[activeSeat] != -2) {
			seatStatus[activeSeat] = -2;
		}
		if (seatStatus[landlordSeat] != -2) {
			seatStatus[landlordSeat] = -2;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Handles the register reply and moves to screenRegistered, so that commandAction routes the
	 * dismissal of the alert. On success with saveChoice index 0, the name is written as two-byte
	 * chars to record 1 and the password to record 2.
	 */
	public void onRegistered(HouseData result) {
		stateScreen = screenRegistered;
		if (result.failed) {
			registered = false;
			showInfoAlert("错误", result.errorText);
		} else {
			registered = true;
			// 不保存 on the register form leaves the store as it is.
			if (saveChoice.getSelectedIndex() == 0) {
				try {
					recordStore = RecordStore.openRecordStore("userInfo", true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					new DataOutputStream(baos).writeChars(registerName);
					byte[] nameBytes = baos.toByteArray();
					// setRecord throws when the record does not exist yet, so the catch adds both
					// records instead. In a new store they get IDs 1 and 2, which are the IDs that
					// the constructor and showLoginForm read.
					recordStore.setRecord(1, nameBytes, 0, nameBytes.length);
					recordStore.setRecord(2, registerPassword.getBytes(), 0,
							registerPassword.getBytes().length);
				} catch (Exception e) {
					// 记录不存在时新建
					try {
						recordStore = RecordStore.openRecordStore("userInfo", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						new DataOutputStream(baos).writeChars(registerName);
						byte[] nameBytes = baos.toByteArray();
						recordStore.addRecord(nameBytes, 0, nameBytes.length);
						recordStore.addRecord(registerPassword.getBytes(), 0,
								registerPassword.getBytes().length);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			savedName = registerName;
			result.playerName = savedName;
			savedPassword = registerPassword;
			showInfoAlert("信息", "注册成功");
		}
	}

	/**
	 * Stops the dots loop and opens the menu with login preselected when a stored user exists,
	 * otherwise with register preselected.
	 */
	public void onConnected() {
		connecting = false;
		if (hasSavedUser) {
			menuIndex = 1;
		} else {
			menuIndex = 0;
		}
		stateScreen = screenMenu;
		repaint();
		serviceRepaints();
	}

	public void openRanking() {
		stateScreen = screenRanking;
		showRankingList();
	}

	public void onTableLeft() {
		stateScreen = screenHouse;
		timerStopped = true;
		houseScreen.returnToHouse(1);
	}

	/**
	 * Shows another seat's phrase bubble for one second. Only positions 0 and 1 are handled here;
	 * handlePhraseKey shows the own phrase.
	 */
	public void onPhrase() {
		if (seatPositions[state.phraseSeat] == 0) {
			phraseShown0 = true;
			phraseIndex0 = state.phraseIndex;
			repaint();
			serviceRepaints();
			Thread thread = new Thread(this);
			phraseTimer0 = true;
			thread.start();
		} else if (seatPositions[state.phraseSeat] == 1) {
			phraseShown1 = true;
			phraseIndex1 = state.phraseIndex;
			repaint();
			serviceRepaints();
			Thread thread = new Thread(this);
			phraseTimer1 = true;
			thread.start();
		}
	}

	public void showAbout() {
		String about = "\n发行：星河互动\nwww.publisher.example\n制作：蓝桥工作室\nwww.studio.example";
		backCommand = new Command("返回", Command.BACK, 1);
		TextBox box = new TextBox("关于", about, 100, TextField.ANY);
		box.addCommand(backCommand);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/**
	 * A new one-second error alert that returns to d when it times out; the shared alert field now
	 * refers to it.
	 */
	public void showAlertWithForm(String title, String info, Displayable d) {
		alert = new Alert(title);
		alert.setString(info);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(1000);
		display.setCurrent(alert, d);
	}

	/**
	 * Asks for the stored user's name and password before profile editing. commandAction compares
	 * the entries with savedName and savedPassword.
	 */
	public void showVerifyForm() {
		form = new Form("请输入用户名和密码");
		verifyNameField = new TextField("用户名", null, 16, TextField.ANY);
		verifyPasswordField = new TextField("密码", null, 8,
				TextField.PASSWORD);
		backCommand = new Command("返回", Command.BACK, 1);
		okCommand = new Command("确定", Command.BACK, 2);
		form.append(verifyNameField);
		form.append(verifyPasswordField);
		form.addCommand(backCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public void showMessage(String text) {
	}

	/**
	 * Lists each seat's name, screen position, gender, QQ, score and win rate in an alert that
	 * waits for the user, and its back command returns to play. The win rate is stats[4] * 100 /
	 * stats[5] in integer maths, so 3 and 8 give 37%; when stats[5] is zero it shows 0 and skips
	 * the division.
	 */
	public void showPlayerInfo(int table) {
		Alert infoAlert = new Alert("玩家信息");
		infoAlert.setCommandListener(this);
		backCommand = new Command("返回", Command.BACK, 1);
		infoAlert.addCommand(backCommand);
		infoAlert.setTimeout(Alert.FOREVER);
		StringBuffer buffer = new StringBuffer();
		for (int seat = 0; seat < 3; seat++) {
			buffer.append(state.slotProfiles[table][seat][0]);
			if (seatPositions[seat] == 0) {
				buffer.append("\n当前方位:左上方");
			} else if (seatPositions[seat] == 1) {
				buffer.append("\n当前方位:右上方");
			} else {
				buffer.append("\n当前方位:右下方");
			}
			if (state.slotStats[table][seat][2] == 0) {
				buffer.append("\n性别:男");
			} else {
				buffer.append("\n性别:女");
			}
			buffer.append("\nQQ号:" + state.slotProfiles[table][seat][1]);
			buffer.append("\n积分:" + state.slotStats[table][seat][3]);
			String rate;
			if (state.slotStats[table][seat][5] == 0) {
				rate = "0";
			} else {
				int percent = state.slotStats[table][seat][4] * 100
						/ state.slotStats[table][seat][5];
				rate = percent + "%";
			}
			buffer.append("\n胜率:" + rate + "\n");
		}
		infoAlert.setString(buffer.toString());
		display.setCurrent(infoAlert);
	}

	/**
	 * Builds the lobby list from column 2 of state.lobbyRows while holding the state lock.
	 * Choosing an item connects to that row's host and port.
	 */
	public void showLobbyList() {
		roomList = new List("请选择要进入的大厅", List.IMPLICIT);
		synchronized (state) {
			for (int i = 0; i < state.lobbyRows.length; i++) {
				roomList.append(state.lobbyRows[i][2], null);
			}
		}
		backCommand = new Command("返回", Command.BACK, 1);
		roomList.addCommand(backCommand);
		roomList.setCommandListener(this);
		display.setCurrent(roomList);
	}

	/**
	 * Shown through showInfoAlert, so closing it reaches commandAction under screenHelp and
	 * returns to the menu.
	 */
	public void showHelp() {
		backCommand = new Command("返回", Command.BACK, 1);
		String help = "详细描述请访问:"
				+ "\nhttp://www.studio.example/ddz/"
				+ "\n客户服务："
				+ "\n电话：000-00000000"
				+ "\n简述:"
				+ "\n\"野火春色斗地主\"是蓝桥工作室根据现在最为流行的牌类游戏\"斗地主\"设计的一款令人耳目一新手机联网游戏。这款游戏主要特色是场景化，情趣化和社区化。"
				+ "\n使用规则:"
				+ "\n当一张桌子有三位玩家之后，将自动进入游戏主页面,本游戏基础分固定。在地主叫分之后闲家有一次倒牌的机会，如果有闲家倒牌,则地主也可有一次反倒的机会(反倒只对倒牌的闲家生效)，否则地主不能反倒。每倒一次最后得分就会翻一倍。如果叫牌时直接选择\"不叫\"则都将没有倒牌和跟倒的选择。"
				+ "\n积分规则:"
				+ "\n闲家得分值=基础分x2 的(自己倒牌+自己被反倒+所有炸弹次数)次方"
				+ "\n地主得分值=两闲家的得分之和的负数"
				+ "\n操作方法："
				+ "\n方向左键 方向选择左/向左选择要出的牌"
				+ "\n方向右键 方向选择右/向右选择要出的牌"
				+ "\n方向上键 方向选择上"
				+ "\n方向下键 方向选择下"
				+ "\n功能左键 取消/过牌/退出"
				+ "\n功能右键 确定/选择列表/选择短语/确认出牌"
				+ "\n取消包月"
				+ "\n请编辑短信\"....\"发送到000000退订,退订后次月生效"
				+ "\nE-mail：help@publisher.example。\n\n";
		showInfoAlert("帮助", help);
	}

	/**
	 * Lists state.roomNames by index; commandAction takes the room id from roomRows at the same
	 * index as the selected name.
	 */
	public void showRoomChooser() {
		roomList = new List("请选择要进入的房间", List.IMPLICIT);
		for (int i = 0; i < state.roomNames.length; i++) {
			roomList.append(state.roomNames[i], null);
		}
		backCommand = new Command("返回", Command.BACK, 1);
		roomList.addCommand(backCommand);
		roomList.setCommandListener(this);
		display.setCurrent(roomList);
	}

	/**
	 * Reads the stored user when none is held, then prefills both fields with it; the fields stay
	 * empty when there is no stored user.
	 */
	public void showLoginForm() {
		if (savedName == null) {
			try {
				recordStore = RecordStore.openRecordStore("userInfo", false);
				byte[] buffer = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream dis = new DataInputStream(bais);
				char[] charr = new char[buffer.length / 2];
				for (int i = 0; i < buffer.length / 2; i++) {
					charr[i] = dis.readChar();
				}
				savedName = new String(charr);
				byte[] temp = recordStore.getRecord(2);
				savedPassword = new String(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		form = new Form("请输入登录资料");
		nameField = new TextField("输入用户名", savedName, 16, TextField.ANY);
		passwordField = new TextField("输入用户密码", savedPassword, 8,
				TextField.PASSWORD);
		okCommand = new Command("确定", Command.OK, 2);
		backCommand = new Command("返回", Command.BACK, 1);
		form.append(nameField);
		form.append(passwordField);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * Reuses the shared alert as an info alert that waits for the user and reports to this
	 * listener, so its dismissal goes to commandAction and the next screen is chosen there from
	 * stateScreen.
	 */
	public void showInfoAlert(String subject, String info) {
		alert.setTitle(subject);
		alert.setString(info);
		alert.setType(AlertType.INFO);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	/**
	 * Prefills registerName and registerPassword, so after a failed attempt the name is kept and
	 * the password comes back empty. saveChoice index 0 is 保存 and genderChoice index 0 is 男;
	 * onRegistered reads the first index and sendRegister gets the second.
	 */
	public void showRegisterForm() {
		form = new Form("请输入注册资料");
		nameField = new TextField("输入用户名(最多16个字符)", registerName, 16,
				TextField.ANY);
		passwordField = new TextField("输入用户密码(最多8位)", registerPassword, 8,
				TextField.PASSWORD);
		qqField = new TextField("请输入QQ号(可选)", null, 16, TextField.NUMERIC);
		saveChoice = new ChoiceGroup("是否保存？", ChoiceGroup.EXCLUSIVE);
		saveChoice.append("保存", null);
		saveChoice.append("不保存", null);
		genderChoice = new ChoiceGroup("选择性别", ChoiceGroup.EXCLUSIVE);
		genderChoice.append("男", null);
		genderChoice.append("女", null);
		okCommand = new Command("确定", Command.OK, 2);
		backCommand = new Command("返回", Command.BACK, 1);
		form.append(nameField);
		form.append(passwordField);
		form.append(qqField);
		form.append(genderChoice);
		form.append(saveChoice);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		owner.display.setCurrent(form);
	}

	/**
	 * Adds each ranking row as position, name, score (column 2) and QQ. rankingNames is read at
	 * the same index, so it needs at least as many rows as rankingRows.
	 */
	public void showRankingList() {
		form = new Form("排行榜");
		for (int i = 0; i < state.rankingRows.length; i++) {
			form.append((i + 1) + "." + state.rankingNames[i][0] + "\n  积分:"
					+ state.rankingRows[i][2] + "\n  QQ:"
					+ state.rankingNames[i][1] + "\n");
		}
		backCommand = new Command("返回", Command.BACK, 1);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	// 绘制自己的手牌，分两行，选中的牌上移
	public void drawHand(Graphics g, byte[] cards) {
		// The first row holds rowCardCounts[0], which is 9 cards, and the second up to 11, so a
		// 20-card hand fits. The key handling moves the cursor by 9 to match this split. The
		// cursor is drawn cardCursorHeight above its card, centred on it.
		int index = 0;
		// An empty hand draws nothing, not even the cursor.
		if (cardCount == 0) {
			return;
		}
		for (int col = 0; col < rowCardCounts[0]; col++) {
			if (index >= cardCount) {
				return;
			}
			// A selected card is raised 4 pixels, and its cursor rises with it.
			if (selectedCards[index] == 1) {
				if (cardCursor == index) {
					super.drawCursor(g, handRowPos[0][0] + cardSpacing * col
							+ cardWidth / 2 - cardCursorWidth / 2, handRowPos[0][1]
							- 4 - super.cardCursorHeight);
				}
				drawCardImage(g, handRowPos[0][0] + cardSpacing * col,
						handRowPos[0][1] - 4, cards[index++]);
			} else {
				if (cardCursor == index) {
					super.drawCursor(g, handRowPos[0][0] + cardSpacing * col
							+ cardWidth / 2 - cardCursorWidth / 2, handRowPos[0][1]
							- super.cardCursorHeight);
				}
				drawCardImage(g, handRowPos[0][0] + cardSpacing * col,
						handRowPos[0][1], cards[index++]);
			}
		}
		for (int col = 0; col < rowCardCounts[1]; col++) {
			if (index >= cardCount) {
				return;
			}
			if (selectedCards[index] == 1) {
				if (cardCursor == index) {
					super.drawCursor(g, handRowPos[0][0] + cardSpacing * col
							+ cardWidth / 2 - cardCursorWidth / 2, handRowPos[1][1]
							- super.cardCursorHeight - 4);
				}
				drawCardImage(g, handRowPos[1][0] + cardSpacing * col,
						handRowPos[1][1] - 4, cards[index++]);
			} else {
				if (cardCursor == index) {
					super.drawCursor(g, handRowPos[0][0] + cardSpacing * col
							+ cardWidth / 2 - cardCursorWidth / 2, handRowPos[1][1]
							- super.cardCursorHeight);
				}
				drawCardImage(g, handRowPos[1][0] + cardSpacing * col,
						handRowPos[1][1], cards[index++]);
			}
		}
	}

	/**
	 * Draws each seat's avatar at its screen position and the turn marker over turnSeat; -1 marks
	 * no seat.
	 */
	public void drawPlayers(Graphics g, int turnSeat) {
		for (int i = 0; i < 3; i++) {
			super.drawPlayer(g, playerPos[seatPositions[i]][0],
					playerPos[seatPositions[i]][1], avatarIndexes[i],
					roleMarks[i]);
			if (turnSeat == i) {
				super.drawTurnMarker(g, playerPos[seatPositions[i]][0],
						playerPos[seatPositions[i]][1]);
			}
		}
	}

	/**
	 * Draws only the card back for step count; in the dealing phase paint draws nothing else, so
	 * each frame adds one back to the previous image. Steps 0 to 8 fill the first row and steps 9
	 * to 16 the second: step 12 lands in the second row at x = 3 * 15 = 45.
	 */
	public void drawDealtCard(Graphics g, int count) {
		if (count < 9) {
			super.drawCardBack(g, handRowPos[0][0] + count * cardWidth,
					handRowPos[0][1]);
		}
		if (count >= 9 && count < 17) {
			super.drawCardBack(g, handRowPos[1][0] + (count - 9) * cardWidth,
					handRowPos[1][1]);
		}
	}

	/**
	 * Draws the bell and a two-digit countdown for a screen position; negative values draw
	 * nothing. Each digit is clipped to a 7x9 cell, and iconSheet is shifted left by 7 * n so that
	 * glyph n falls into the cell. A value of 7 becomes "07", and the second digit sits 2 pixels
	 * further right, at x + 9.
	 */
	public void drawTimer(Graphics g, int position, int value) {
		if (value < 0) {
			return;
		}
		String digits = String.valueOf(value);
		if (digits.length() < 2) {
			digits = "0" + digits;
		}
		g.drawImage(bellImage, timerPos[position][0] - 1,
				timerPos[position][1] - 2, 0);
		for (int d = 0; d < 2; d++) {
			int digit = Integer.parseInt(digits.substring(d, d + 1));
			int x;
			if (d == 1) {
				x = timerPos[position][0] + digitRect[2] * d + 2;
			} else {
				x = timerPos[position][0] + digitRect[2] * d;
			}
			g.setClip(x, timerPos[position][1], digitRect[2], digitRect[3]);
			g.drawImage(super.iconSheet, x - digitRect[2] * digit,
					timerPos[position][1] - digitRect[1], 0);
		}
		// Restores the full-screen clip for drawing that follows.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one frame of the bomb strip over the seat's avatar by clipping to a 36x36 cell and
	 * shifting the image up by 36 * frame.
	 */
	public void drawBombFrame(Graphics g, int seat, int frame) {
		int x = playerPos[seatPositions[seat]][0];
		int y = playerPos[seatPositions[seat]][1];
		g.setClip(x, y, bombRect[2], bombRect[3]);
		g.drawImage(bombImage, x, y - bombRect[3] * frame, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// 绘制叫牌/倒牌的选择按钮
	public void drawChoiceButtons(Graphics g, int x, int y, int mode,
			int choice, Image background, Image buttons) {
		// Redraws the background over the button area first, padded 10 pixels on each side and 13
		// pixels below, to erase the previous highlight.
		g.setClip(x - 10, y, buttonRect[2] * 2 + 20, buttonRect[3] + 13);
		g.drawImage(background, 0, 0, 0);
		// The mode picks the image row of the left button (row 0, 1 or 3), and the right button
		// always uses row 2. Choice 0 shows the left button from the image's second column and the
		// right from its first; choice 1 does the reverse, so the chosen button always shows the
		// second column.
		if (mode == 0) {
			if (choice == 0) {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x - buttonRect[2], y, 0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x + buttonRect[2], y - buttonRect[3] * 2,
						0);
			} else {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y, 0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y - buttonRect[3] * 2, 0);
			}
		} else if (mode == 1) {
			if (choice == 0) {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x - buttonRect[2], y - buttonRect[3], 0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x + buttonRect[2], y - buttonRect[3] * 2,
						0);
			} else {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y - buttonRect[3], 0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y - buttonRect[3] * 2, 0);
			}
		} else if (mode == 2) {
			if (choice == 0) {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x - buttonRect[2], y - buttonRect[3] * 3,
						0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x + buttonRect[2], y - buttonRect[3] * 2,
						0);
			} else {
				g.setClip(x, y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y - buttonRect[3] * 3, 0);
				g.setClip(x + buttonRect[2], y, buttonRect[2], buttonRect[3]);
				g.drawImage(buttons, x, y - buttonRect[3] * 2, 0);
			}
		}
	}

	// 牌值高四位为花色，低四位为点数
	public void drawCardImage(Graphics g, int x, int y, int card) {
		// Card 0x23 reads cardImages[2][3]. The cache is 5 by 16, so the suit nibble must be 0 to
		// 4.
		g.drawImage(cardImages[(card & 0xf0) >> 4][card & 0xf],
				x, y, 0);
	}

	/**
	 * Draws three face-down bottom cards, each 15 wide with a 5-pixel gap, at x = 60, 80 and 100.
	 */
	public void drawBottomCardBacks(Graphics g) {
		for (int i = 0; i < 3; i++) {
			super.drawCardBack(g, bottomCardPos[0] + i * cardWidth + i
					* bottomCardGap, bottomCardPos[1]);
		}
	}

	/**
	 * Shows state.bottomCards face up in the same slots as drawBottomCardBacks. Nothing is drawn
	 * until the server has sent them.
	 */
	public void drawBottomCards(Graphics g) {
		if (state.bottomCards == null) {
			return;
		}
		if (showBottomCards) {
			for (int i = 0; i < state.bottomCards.length; i++) {
				super.drawCard(g, bottomCardPos[0] + i * cardWidth + i
						* bottomCardGap, bottomCardPos[1], cardWidth,
						cardHeight, state.bottomCards[i]);
			}
			return;
		}
	}

	/**
	 * Lays out one seat's played cards at its position and wraps after 6 cards into a second row
	 * one card height lower. Position 2 centres each row on playedPos[2][0], position 0 starts
	 * each row at the left edge, and position 1 ends each row at playedPos[1][0]. Example: 8 cards
	 * at position 2 give a row of 6 from x 43, then 2 from x 73.
	 */
	public void drawPlayedCards(Graphics g, byte[] cards, int seat) {
		if (cards == null) {
			return;
		}
		int length = cards.length;
		int position = seatPositions[seat];
		if (position == 2) {
			if (length > 6) {
				int rowWidth = 6 * cardWidth;
				int x = playedPos[2][0] - rowWidth / 2;
				int y = playedPos[2][1];
				int index = 0;
				for (int col = 0; col < 6; col++) {
					super.drawCard(g, x + cardWidth * col, y, cardWidth,
							cardHeight, cards[index]);
					index++;
				}
				int secondWidth = (length - 6) * cardWidth;
				int secondX = playedPos[2][0] - secondWidth / 2;
				int secondY = playedPos[2][1] + cardHeight;
				for (int col = 0; col < length - 6; col++) {
					super.drawCard(g, secondX + cardWidth * col, secondY,
							cardWidth, cardHeight, cards[index]);
					index++;
				}
				return;
			}
			int rowWidth = length * cardWidth;
			int x = playedPos[2][0] - rowWidth / 2;
			int y = playedPos[2][1];
			for (int col = 0; col < length; col++) {
				super.drawCard(g, x + cardWidth * col, y, cardWidth,
						cardHeight, cards[col]);
			}
			return;
		}
		if (position == 0) {
			if (length > 6) {
				int index = 0;
				for (int col = 0; col < 6; col++) {
					super.drawCard(g, playedPos[0][0] + cardWidth * col,
							playedPos[0][1], cardWidth, cardHeight,
							cards[index]);
					index++;
				}
				for (int col = 0; col < length - 6; col++) {
					super.drawCard(g, playedPos[0][0] + cardWidth * col,
							playedPos[0][1] + cardHeight, cardWidth,
							cardHeight, cards[index]);
					index++;
				}
				return;
			}
			for (int col = 0; col < length; col++) {
				super.drawCard(g, playedPos[0][0] + cardWidth * col,
						playedPos[0][1], cardWidth, cardHeight, cards[col]);
			}
			return;
		}
		if (position == 1) {
			if (length > 6) {
				int index = 0;
				int x = playedPos[1][0] - 6 * cardWidth;
				for (int col = 0; col < 6; col++) {
					super.drawCard(g, x + cardWidth * col, playedPos[1][1],
							cardWidth, cardHeight, cards[index]);
					index++;
				}
				int secondX = playedPos[1][0] - (length - 6) * cardWidth;
				for (int col = 0; col < length - 6; col++) {
					super.drawCard(g, secondX + cardWidth * col,
							playedPos[1][1] + cardHeight, cardWidth,
							cardHeight, cards[index]);
					index++;
				}
				return;
			}
			int x = playedPos[1][0] - length * cardWidth;
			for (int col = 0; col < length; col++) {
				super.drawCard(g, x + cardWidth * col, playedPos[1][1],
						cardWidth, cardHeight, cards[col]);
			}
			return;
		}
	}

	/**
	 * The label is right-aligned and the growing dotsText left-aligned at centerX, so the dots
	 * extend from the end of the label. The background image is created again on every repaint.
	 */
	public void drawConnecting(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		try {
			g.drawImage(Image.createImage("/entryBack.png"), centerX, centerY,
					Graphics.VCENTER | Graphics.HCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setFont(smallFont);
		g.setColor(255, 255, 255);
		g.drawString("退出", 0, screenHeight - 1, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawString("正在连接服务器", centerX, screenHeight - 25,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(dotsText, centerX, screenHeight - 25, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	/**
	 * Type 0 draws error.png and any other type draws select.png, centred on x. handlePlayKey uses
	 * 0 for a rejected play and 1 for a pass that is not allowed.
	 */
	public void drawResultIcon(Graphics g, int x, int y, int type) {
		if (type == 0) {
			try {
				g.drawImage(Image.createImage("/error.png"), x, y,
						Graphics.TOP | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				g.drawImage(Image.createImage("/select.png"), x, y,
						Graphics.TOP | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads background.png again if the field is null.
	 */
	public void drawTableBackground(Graphics g) {
		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/background.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.drawImage(backgroundImage, 0, 0, 0);
	}

	public void drawEndImage(Graphics g) {
		g.drawImage(endImage, centerX, centerY, Graphics.VCENTER
				| Graphics.HCENTER);
	}

	public void showRoomJoined() {
		showAlertWithForm("提示", "成功进入房间", form);
	}

	public void drawSplash(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		try {
			g.drawImage(Image.createImage("/hog.png"), centerX, centerY,
					Graphics.VCENTER | Graphics.HCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the background, the arrow and one 80x18 label cut from entryMenu.png by clipping and
	 * shifting the image up by 18 * item; item 2 draws the strip at y 173 - 36 = 137. The three
	 * images are loaded on first use and kept.
	 */
	public void drawMainMenu(Graphics g, byte item) {
		try {
			if (entryBackImage == null) {
				entryBackImage = Image.createImage("/entryBack.png");
			}
			if (arrowImage == null) {
				arrowImage = Image.createImage("/arrow.png");
			}
			if (entryMenuImage == null) {
				entryMenuImage = Image.createImage("/entryMenu.png");
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(entryBackImage, centerX, centerY, Graphics.VCENTER
					| Graphics.HCENTER);
			g.drawImage(arrowImage, arrowPos[0], arrowPos[1], 0);
			g.setClip(menuItemPos[0], menuItemPos[1], menuItemRect[2],
					menuItemRect[3]);
			g.drawImage(entryMenuImage, menuItemPos[0], menuItemPos[1]
					- menuItemRect[3] * item, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws count marks for a seat, 8 pixels apart. At position 0 they run rightward from markPos;
	 * at the other positions they run leftward.
	 */
	public void drawMarks(Graphics g, int seat, int count) {
		if (seatPositions[seat] != 0) {
			for (int n = 0; n < count; n++) {
				g.drawImage(super.markImage, markPos[seatPositions[seat]][0]
						- (n + 1) * markRect[2],
						markPos[seatPositions[seat]][1], 0);
			}
			return;
		}
		for (int n = 0; n < count; n++) {
			g.drawImage(super.markImage, markPos[seatPositions[seat]][0] + n
					* markRect[2], markPos[seatPositions[seat]][1], 0);
		}
	}

	/**
	 * Badge -2 repaints the background patch to erase an old badge, -1 draws the pass image
	 * without a clip, and 0 to 2 clip a 30x16 cell and pick that row of doubleImage.
	 */
	public void drawSeatStatus(Graphics g) {
		for (int i = 0; i < 3; i++) {
			int position = seatPositions[i];
			if (seatStatus[i] == -2) {
				g.setClip(statusPos[position][0], statusPos[position][1],
						statusRect[2], statusRect[3]);
				g.drawImage(backgroundImage, 0, 0, 0);
			} else if (seatStatus[i] == -1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(passImage, passPos[position][0],
						passPos[position][1], 0);
			} else {
				g.setClip(statusPos[position][0], statusPos[position][1],
						statusRect[2], statusRect[3]);
				g.drawImage(doubleImage, statusPos[position][0],
						statusPos[position][1] - seatStatus[i] * statusRect[3],
						0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws each seat's last turn, except for the seat now to move, unless lastCardType is 1. An
	 * entry of {-1} draws nothing, and null draws the pass image.
	 */
	public void drawAllPlayedCards(Graphics g, int turnSeat) {
		for (int seat = 0; seat < 3; seat++) {
			byte[] cards;
			if (seat == 0) {
				cards = playedCards0;
			} else if (seat == 1) {
				cards = playedCards1;
			} else {
				cards = playedCards2;
			}
			if (seat != turnSeat || lastCardType == 1) {
				if (cards == null) {
					g.drawImage(passImage, passPos[seatPositions[seat]][0],
							passPos[seatPositions[seat]][1], 0);
				} else if (cards[0] != -1) {
					drawPlayedCards(g, cards, seat);
				}
			}
		}
	}

	/**
	 * Rebuilds the two-line endImage on every paint of the auto-play screen.
	 */
	public void drawAutoScreen(Graphics g) {
		showEndTwoLines("已进入托管状态", "按任意键返回!");
		g.drawImage(endImage, centerX, centerY, Graphics.VCENTER
				| Graphics.HCENTER);
	}

	/**
	 * Sets up a new table for the own seat: it stores the table and seat, picks avatars by gender,
	 * copies the names, maps seats to screen positions and renders the 80 card faces once. The own
	 * seat is always at position 2, the next seat ((seat + 1) % 3) at position 1 (top-right) and
	 * the seat after that at position 0 (top-left). For seat 1 this gives seatPositions {0, 2, 1},
	 * and positionSeats holds the inverse map.
	 */
	public void onGameStart(int table, int seat) {
		tableIndex = (byte) table;
		accountSeat = (byte) seat;
		stateScreen = screenGame;
		genders[0] = state.slotStats[table][0][2];
		genders[1] = state.slotStats[table][1][2];
		genders[2] = state.slotStats[table][2][2];
		if (genders[seat] == 1) {
			avatarIndexes[seat] = 0;
			avatarIndexes[(seat + 1) % 3] = 1;
			avatarIndexes[(seat + 2) % 3] = 2;
		} else {
			avatarIndexes[seat] = 1;
			avatarIndexes[(seat + 1) % 3] = 2;
			avatarIndexes[(seat + 2) % 3] = 0;
		}
		seatNames = new String[3];
		seatNames[0] = state.slotProfiles[table][0][0];
		seatNames[1] = state.slotProfiles[table][1][0];
		seatNames[2] = state.slotProfiles[table][2][0];
		// 自己固定在右下方
		seatPositions[seat] = 2;
		positionSeats[2] = seat;
		if (seat == 0) {
			seatPositions[2] = 0;
			positionSeats[0] = 2;
			seatPositions[1] = 1;
			positionSeats[1] = 1;
		} else if (seat == 1) {
			seatPositions[0] = 0;
			positionSeats[0] = 0;
			seatPositions[2] = 1;
			positionSeats[1] = 2;
		} else {
			seatPositions[1] = 0;
			positionSeats[0] = 1;
			seatPositions[0] = 1;
			positionSeats[1] = 0;
		}
		// Each of the 5 x 16 images is drawn once with drawCard, so drawHand only blits them. The
		// card byte passed is suit << 4 | rank.
		cardImages = new Image[5][16];
		for (int suit = 0; suit < cardImages.length; suit++) {
			for (int rank = 0; rank < cardImages[0].length; rank++) {
				Image temp = Image.createImage(cardWidth, cardHeight);
				super.drawCard(temp.getGraphics(), 0, 0, cardWidth, cardHeight,
						(byte) ((suit & 0xf) << 4 | rank & 0xf));
				cardImages[suit][rank] = temp;
			}
		}
		lastSeat = (byte) seat;
	}

	/**
	 * Synchronized entry for keys; the countdown job also calls it for auto-play. The clear key
	 * exits even while busy. Other keys are dropped while busy, then routed by stateScreen, and at
	 * the table by subState.
	 */
	protected synchronized void keyPressed(int code) {
		if (code == keyClear) {
			netClient.close();
			owner.exitApp();
			return;
		}
		if (busy) {
			return;
		}
		if (stateScreen == screenConnecting) {
			handleConnectingKey(code);
			return;
		}
		if (stateScreen == screenOffline) {
			if (code == keySoftLeft) {
				connecting = false;
				netClient.close();
				owner.exitApp();
			}
			return;
		}
		if (stateScreen == screenMenu) {
			handleMainMenuKey(code);
			return;
		}
		if (stateScreen == screenGame) {
			if (subState == stateCalling) {
				handleCallKey(code);
				return;
			}
			if (subState == stateDoubling) {
				handleDoubleKey(code);
				return;
			}
			if (subState == statePlaying) {
				handlePlayKey(code);
				return;
			}
			if (subState == statePopup) {
				handlePopupKey(code);
				return;
			}
			if (subState == statePhrase) {
				handlePhraseKey(code);
				return;
			}
			if (subState == stateRoundEnd) {
				handleRoundEndKey(code);
				return;
			}
			if (subState == stateWaiting) {
				handleWaitingKey(code);
				return;
			}
		}
		if (stateScreen == screenAutoPlay) {
			handleAutoPlayKey(code);
			return;
		}
	}

	/**
	 * Acts only on the own turn. Left and right choose a button, and fire sends (selectionIndex +
	 * 1) % 2, so the left button sends 1 and the right sends 0. Declining, or accepting after two
	 * declines, goes straight to the playing phase on this side.
	 */
	private void handleCallKey(int code) {
		if (activeSeat == accountSeat) {
			if (code == keyLeft) {
				setSelection(0, 0);
				repaint();
				serviceRepaints();
			} else if (code == keyRight) {
				setSelection(0, 1);
				repaint();
				serviceRepaints();
			} else if (code == keyFire) {
				// busy holds keys until the server answers; the badge is painted before the
				// request goes out.
				busy = true;
				byte choice = (byte) ((selectionIndex + 1) % 2);
				if (choice == 0 || declineCount == 2 && choice == 1) {
					subState = statePlaying;
				}
				if (choice == 0) {
					seatStatus[accountSeat] = -1;
				} else {
					seatStatus[accountSeat] = 0;
				}
				repaint();
				serviceRepaints();
				netClient.sendBid(choice);
			}
		}
	}

	/**
	 * On the own turn the cursor wraps over 0 to 4: hint, clear selection, phrase, player info,
	 * leave. On another seat's turn it wraps over 0 to 2: phrase, player info, leave. Soft-right
	 * closes the popup.
	 */
	private void handlePopupKey(int code) {
		int step = 0;
		int maxItem;
		if (menuSeat == accountSeat) {
			maxItem = 4;
		} else {
			maxItem = 2;
		}
		if (code == keySoftRight) {
			subState = statePlaying;
			repaint();
			serviceRepaints();
		} else if (code == keyUp) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = maxItem;
			}
			repaint();
			serviceRepaints();
		} else if (code == keyDown) {
			menuCursor++;
			if (menuCursor > maxItem) {
				menuCursor = 0;
			}
			repaint();
			serviceRepaints();
		} else if (code == keyFire) {
			if (menuCursor == 0) {
				if (menuSeat == accountSeat) {
					// 提示出牌
					byte[] hint;
					if (lastSeat == accountSeat) {
						hint = netClient.findMove(null, (byte) 0,
								state.handCards, (byte) cardCount);
					} else {
						hint = netClient.findMove(lastCards, lastCardType,
								state.handCards, (byte) cardCount);
					}
					// findMove returns a flag in [0], followed by the hand indexes to select. {1,
					// 3, 4} selects cards 3 and 4 and sets selectedCount to 2; a 0 flag just
					// closes the popup.
					if (hint[0] != 0) {
						selectedCards = new byte[cardCount];
						for (int i = 1; i < hint.length; i++) {
							selectedCards[hint[i]] = 1;
						}
						selectedCount = hint.length - 1;
						hasSelection = true;
						subState = statePlaying;
						repaint();
						serviceRepaints();
					} else {
						subState = statePlaying;
						repaint();
						serviceRepaints();
					}
				}
				if (menuSeat != accountSeat) {
					subState = statePhrase;
					repaint();
					serviceRepaints();
				}
			} else if (menuCursor == 1) {
				if (menuSeat == accountSeat) {
					// Item 1 on the own turn clears the selection by replacing the array with
					// cardCount zeros.
					selectedCards = new byte[cardCount];
					subState = statePlaying;
					selectedCount = 0;
					hasSelection = false;
					repaint();
					serviceRepaints();
				} else {
					subState = statePlayerInfo;
					showPlayerInfo(tableIndex);
				}
			} else if (menuCursor == 2) {
				if (menuSeat == accountSeat) {
					subState = statePhrase;
					repaint();
					serviceRepaints();
				} else {
					loadingShown = true;
					loadingText = "正在切换. . .";
					repaint();
					serviceRepaints();
					clearTable();
					netClient.sendLeave();
				}
			} else if (menuCursor == 3) {
				subState = statePlayerInfo;
				showPlayerInfo(tableIndex);
			} else if (menuCursor == 4) {
				loadingShown = true;
				loadingText = "正在切换. . .";
				repaint();
				serviceRepaints();
				clearTable();
				netClient.sendLeave();
			}
		}
	}

	/**
	 * Acts only on the own turn. Fire sends (selectionIndex + 1) % 2 and sets the badge at once:
	 * pass for 0, row 2 for the landlord and row 1 for the others. The phase changes when the
	 * server's reply arrives.
	 */
	private void handleDoubleKey(int code) {
		if (activeSeat == accountSeat) {
			if (code == keyLeft) {
				setSelection(1, 0);
				repaint();
				serviceRepaints();
			} else if (code == keyRight) {
				setSelection(1, 1);
				repaint();
				serviceRepaints();
			} else if (code == keyFire) {
				busy = true;
				byte choice = (byte) ((selectionIndex + 1) % 2);
				if (choice == 0) {
					seatStatus[accountSeat] = -1;
				} else if (accountSeat == landlordSeat) {
					seatStatus[accountSeat] = 2;
				} else {
					seatStatus[accountSeat] = 1;
				}
				netClient.sendDouble(choice);
			}
		}
	}

	private void handleConnectingKey(int code) {
		if (code == keySoftLeft) {
			connecting = false;
			netClient.close();
			owner.exitApp();
		}
	}

	/**
	 * Cycles over 5 phrases with wrap-around. Fire sends the choice, shows it at the own position
	 * for one second through phraseTimer2, and returns to play.
	 */
	private void handlePhraseKey(int code) {
		if (code == keyUp) {
			phraseCursor--;
			if (phraseCursor < 0) {
				phraseCursor = 4;
			}
			repaint();
			serviceRepaints();
		} else if (code == keyDown) {
			phraseCursor++;
			if (phraseCursor > 4) {
				phraseCursor = 0;
			}
			repaint();
			serviceRepaints();
		} else if (code == keyFire) {
			netClient.sendPhrase((byte) phraseCursor);
			this.phraseIndex2 = (byte) phraseCursor;
			phraseTimer2 = true;
			phraseShown2 = true;
			new Thread(this).start();
			subState = statePlaying;
			repaint();
			serviceRepaints();
		} else if (code == keySoftRight) {
			subState = statePlaying;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Soft-left leaves the table and zeroes the card counts first so the blinking loops stop.
	 * Soft-right sends ready and shows a waiting notice in endImage.
	 */
	private void handleRoundEndKey(int code) {
		if (code == keySoftLeft) {
			busy = true;
			timerStopped = true;
			cardCount = 0;
			cardsLeft[0] = 0;
			cardsLeft[1] = 0;
			cardsLeft[2] = 0;
			netClient.sendLeave();
		} else if (code == keySoftRight) {
			netClient.sendReady();
			showEndMessage("请等待对方开始...");
			subState = stateWaiting;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Left and right wrap menuIndex over 0 to 6. Fire opens register, login, ranking, the profile
	 * check, help or about, or exits. The ranking request sends the stored name, or an empty
	 * string when there is none.
	 */
	private void handleMainMenuKey(int code) {
		if (code == keyFire) {
			if (menuIndex == 0) {
				loadingShown = true;
				loadingText = "正在切换. . .";
				repaint();
				serviceRepaints();
				stateScreen = screenRegister;
				showRegisterForm();
			} else if (menuIndex == 1) {
				loadingShown = true;
				loadingText = "正在切换. . .";
				repaint();
				serviceRepaints();
				stateScreen = screenLogin;
				showLoginForm();
			} else if (menuIndex == 2) {
				busy = true;
				loadingText = "正在请求排行榜数据!";
				loadingShown = true;
				repaint();
				serviceRepaints();
				if (savedName == null) {
					netClient.sendRankingQuery("");
				} else {
					netClient.sendRankingQuery(savedName);
				}
			} else if (menuIndex == 3) {
				loadingShown = true;
				loadingText = "正在切换. . .";
				repaint();
				serviceRepaints();
				stateScreen = screenVerify;
				showVerifyForm();
			} else if (menuIndex == 4) {
				stateScreen = screenHelp;
				showHelp();
			} else if (menuIndex == 5) {
				stateScreen = screenAbout;
				showAbout();
			} else if (menuIndex == 6) {
				netClient.close();
				owner.exitApp();
			}
		} else if (code == keyLeft) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 6;
			}
			repaint();
			serviceRepaints();
		} else if (code == keyRight) {
			menuIndex++;
			if (menuIndex > 6) {
				menuIndex = 0;
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Keys on the own turn; the countdown job also drives it in auto-play. Soft-left opens the
	 * five-item popup, soft-right plays the selection, passes or refuses, the arrows move the
	 * cursor, and fire toggles the card under it. On another seat's turn only soft-left works,
	 * opening the three-item popup.
	 */
	private void handlePlayKey(int code) {
		if (activeSeat == accountSeat) {
			if (code == keySoftLeft) {
				// 展开托管菜单
				menuItems = new byte[] { 0, 1, 2, 3, 4 };
				menuSeat = activeSeat;
				savedGameState = subState;
				subState = statePopup;
				repaint();
				serviceRepaints();
			} else if (code == keySoftRight) {
				// 出牌按钮
				if (hasSelection) {
					// Selected cards are collected in hand order. matchType returns 0 for a play
					// that is not allowed, and it checks against lastCards unless the own seat
					// leads.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					for (int i = 0; i < cardCount; i++) {
						try {
							if (selectedCards[i] == 1) {
								dos.writeByte(state.handCards[i]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					byte[] sendCard = baos.toByteArray();
					byte type;
					if (lastSeat == accountSeat) {
						type = netClient.matchType(null, (byte) 0, sendCard);
					} else {
						type = netClient.matchType(lastCards, lastCardType,
								sendCard);
					}
					if (type != 0) {
						lastCardType = type;
						lastCards = sendCard;
						for (int i = 0; i < cardCount; i++) {
							if (selectedCards[i] == 1) {
								// Played slots are set to -1 before compact is called on the hand,
								// and cardCount then drops by the number of cards played.
								state.handCards[i] = -1;
								selectedCards[i] = 0;
							}
						}
						netClient.compact(state.handCards);
						cardCount -= lastCards.length;
						prevSeat = lastSeat;
						lastSeat = accountSeat;
						setPlayedCards(sendCard, accountSeat);
						// Card types 1 and 2 start the bomb animation on the opposing side. That
						// is both other seats when the landlord plays, otherwise the landlord
						// only. onPlay and onHandOver apply the same rule.
						if (lastCardType == 2 || lastCardType == 1) {
							if (accountSeat == landlordSeat) {
								startBombAnimation((landlordSeat + 1) % 3);
								startBombAnimation((landlordSeat + 2) % 3);
							} else {
								startBombAnimation(landlordSeat);
							}
						}
						busy = true;
						netClient.sendPlay(lastCardType, lastCards);
						cardCursor = 0;
						selectedCount = 0;
						hasSelection = false;
						repaint();
						serviceRepaints();
						return;
					}
					// 牌型不符
					resultIconType = 0;
					resultIconDirty = true;
					repaint();
					serviceRepaints();
					return;
				}
				// With nothing selected, a pass is allowed only when the own seat is following and
				// two passes have not forced a lead. Otherwise the select.png hint is shown and
				// mustPlay is cleared.
				if (!mustPlay && lastSeat != accountSeat) {
					// 过牌，发送空牌
					busy = true;
					netClient.sendPlay((byte) 0, null);
					setPlayedCards(null, accountSeat);
				} else {
					mustPlay = false;
					resultIconType = 1;
					resultIconDirty = true;
					repaint();
					serviceRepaints();
				}
			} else if (code == keyLeft) {
				cardCursor--;
				if (cardCursor < 0) {
					cardCursor = cardCount - 1;
				}
				// Cursor moves repaint only the hand area, 176 wide and 192 tall from y 127.
				repaint(0, 127, 176, 192);
				serviceRepaints();
			} else if (code == keyRight) {
				cardCursor++;
				if (cardCursor >= cardCount) {
					cardCursor = 0;
				}
				repaint(0, 127, 176, 192);
				serviceRepaints();
			} else if (code == keyDown) {
				// Down moves from the first row to the card 9 places on in the second row, clamped
				// to the last card: with 14 cards, cursor 7 goes to 13 rather than 16. Up works
				// only from the second row.
				if (cardCursor >= 9) {
					return;
				}
				if (cardCursor < 9) {
					cardCursor += 9;
					if (cardCursor >= cardCount) {
						cardCursor = cardCount - 1;
					}
				}
				repaint(0, 127, 176, 192);
				serviceRepaints();
			} else if (code == keyUp) {
				if (cardCursor < 9) {
					return;
				}
				if (cardCursor >= 9) {
					cardCursor -= 9;
				}
				repaint(0, 127, 176, 192);
				serviceRepaints();
			} else if (code == keyFire) {
				if (selectedCards[cardCursor] == 1) {
					selectedCount--;
					selectedCards[cardCursor] = 0;
				} else {
					selectedCards[cardCursor] = 1;
					selectedCount++;
				}
				if (selectedCount > 0) {
					hasSelection = true;
				} else {
					hasSelection = false;
				}
				repaint(0, 127, 176, 192);
				serviceRepaints();
			}
		} else if (activeSeat != accountSeat) {
			if (code == keySoftLeft) {
				menuItems = new byte[] { 2, 3, 4 };
				menuSeat = activeSeat;
				subState = statePopup;
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * Any key in auto-play returns to the table view. The countdown sets screenAutoPlay again if
	 * the own turn times out again.
	 */
	private void handleAutoPlayKey(int code) {
		stateScreen = screenGame;
		repaint();
		serviceRepaints();
	}

	/**
	 * Only soft-left works while waiting for the next round; it leaves the table in the same way
	 * as the round-end key.
	 */
	private void handleWaitingKey(int code) {
		if (code == keySoftLeft) {
			busy = true;
			timerStopped = true;
			cardCount = 0;
			cardsLeft[0] = 0;
			cardsLeft[1] = 0;
			cardsLeft[2] = 0;
			netClient.sendLeave();
		}
	}

	/**
	 * Stops the clock, empties all hands and drops the card image cache; onGameStart builds the
	 * cache again.
	 */
	public void clearTable() {
		timerStopped = true;
		cardCount = 0;
		cardsLeft[0] = 0;
		cardsLeft[1] = 0;
		cardsLeft[2] = 0;
		cardImages = null;
	}

	/**
	 * Draws by priority. A pending loading text is shown once and then cleared; then come the
	 * splash, connecting and menu screens. At the table a set dirty flag draws only its overlay on
	 * top of the last frame; otherwise the current phase is redrawn in full.
	 */
	protected void paint(Graphics g) {
		if (loadingShown) {
			loadingShown = false;
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.drawString(loadingText, centerX, centerY, Graphics.TOP
					| Graphics.HCENTER);
			return;
		}
		if (stateScreen == screenSplash) {
			drawSplash(g);
			return;
		}
		if (stateScreen == screenConnecting) {
			drawConnecting(g);
			return;
		}
		if (stateScreen == screenOffline) {
		}
		if (stateScreen == screenMenu) {
			drawMainMenu(g, menuIndex);
			return;
		}
		if (stateScreen == screenGame) {
			if (resultIconDirty) {
				resultIconDirty = false;
				drawResultIcon(g, resultIconPos[0], resultIconPos[1],
						resultIconType);
				return;
			}
			if (bombDirty0) {
				bombDirty0 = false;
				drawBombFrame(g, 0, bombFrame0);
				return;
			}
			if (bombDirty1) {
				bombDirty1 = false;
				drawBombFrame(g, 1, bombFrame1);
				return;
			}
			if (bombDirty2) {
				bombDirty2 = false;
				drawBombFrame(g, 2, bombFrame2);
				return;
			}
			if (super.warnLeftDirty) {
				warnLeftDirty = false;
				super.drawCardsLeft(g, 0, super.warnFrameLeft,
						cardsLeft[positionSeats[0]]);
				return;
			}
			if (super.warnRightDirty) {
				warnRightDirty = false;
				super.drawCardsLeft(g, 1, super.warnFrameRight,
						cardsLeft[positionSeats[1]]);
				return;
			}
			// The clock overlay is drawn at the position of the seat whose turn it is.
			if (timerDirty) {
				timerDirty = false;
				drawTimer(g, seatPositions[activeSeat], countdown);
				return;
			}
			// Deal start draws the empty table; the dealing phase then adds the card backs frame
			// by frame.
			if (subState == stateDealStart) {
				drawTableBackground(g);
				drawPlayers(g, activeSeat);
				setBottomBar(0, 0, 0, 0);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				return;
			}
			if (subState == stateDealing) {
				drawDealtCard(g, dealCount);
				return;
			}
			// On the own turn the background is not repainted: the buttons clear their own area.
			// On another seat's turn the table is redrawn with a waiting note.
			if (subState == stateCalling) {
				if (activeSeat != accountSeat) {
					drawTableBackground(g);
					g.setColor(255, 255, 255);
					g.drawString("等待对方叫牌中...", centerX, buttonPos[1],
							Graphics.TOP | Graphics.HCENTER);
					drawBottomCardBacks(g);
					drawPlayers(g, activeSeat);
					drawHand(g, state.handCards);
				} else {
					drawBottomCardBacks(g);
					drawPlayers(g, activeSeat);
					drawHand(g, state.handCards);
					drawChoiceButtons(g, buttonPos[0], buttonPos[1],
							selectionMode, selectionIndex, backgroundImage,
							dpButtonImage);
				}
				if (showSeatStatus) {
					drawSeatStatus(g);
				}
				setBottomBar(0, 0, 0, 0);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				return;
			}
			if (subState == stateDoubling) {
				if (activeSeat == accountSeat) {
					drawTableBackground(g);
					drawBottomCards(g);
					drawPlayers(g, activeSeat);
					drawHand(g, state.handCards);
					drawChoiceButtons(g, buttonPos[0], buttonPos[1],
							selectionMode, selectionIndex, backgroundImage,
							dpButtonImage);
				} else {
					drawTableBackground(g);
					g.setColor(255, 255, 255);
					g.drawString("等待对方倒牌中...", centerX, buttonPos[1],
							Graphics.TOP | Graphics.HCENTER);
					drawBottomCards(g);
					drawPlayers(g, activeSeat);
					drawHand(g, state.handCards);
				}
				if (showSeatStatus) {
					drawSeatStatus(g);
				}
				setBottomBar(0, 0, 0, 0);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				return;
			}
			// On the own turn the bottom bar uses right code 1 when a pass is allowed (nothing
			// selected, no forced lead, not leading) and right code 2 otherwise. On another seat's
			// turn it uses right code 0.
			if (subState == statePlaying) {
				drawTableBackground(g);
				drawBottomCards(g);
				drawMarks(g, 0, state.slotStats[tableIndex][0][6]);
				drawMarks(g, 1, state.slotStats[tableIndex][1][6]);
				drawMarks(g, 2, state.slotStats[tableIndex][2][6]);
				drawPlayers(g, activeSeat);
				drawHand(g, state.handCards);
				if (showSeatStatus) {
					drawSeatStatus(g);
				}
				drawAllPlayedCards(g, activeSeat);
				if (activeSeat == accountSeat) {
					if (!hasSelection && !mustPlay && lastSeat != accountSeat) {
						setBottomBar(6, 0, 1, 0);
					} else {
						setBottomBar(6, 0, 2, 0);
					}
				} else {
					setBottomBar(6, 0, 0, 0);
				}
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				if (phraseShown0) {
					super.drawPhrase(g, 0, phraseIndex0);
				}
				if (phraseShown1) {
					super.drawPhrase(g, 1, phraseIndex1);
				}
				if (phraseShown2) {
					super.drawPhrase(g, 2, phraseIndex2);
				}
				return;
			}
			if (subState == statePopup) {
				// 弹出托管菜单
				super.drawItemList(g, listHeaderBox[2], screenHeight
						- bottomBar.getHeight() / 2, menuItems, menuCursor);
				setBottomBar(6, 1, 3, 0);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				return;
			}
			if (subState == statePhrase) {
				super.drawFramedItemList(g, listHeaderBox[2], screenHeight
						- bottomBar.getHeight() / 2, phraseItems, phraseCursor);
				return;
			}
			// Both end phases draw endImage, which showScoreBoard or showEndMessage built.
			if (subState == stateRoundEnd) {
				setBottomBar(5, 0, 4, 0);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
				drawEndImage(g);
			}
			if (subState == stateWaiting) {
				setBottomBar(5, 0, 0, 0);
				g.drawImage(endImage, centerX, centerY, Graphics.VCENTER
						| Graphics.HCENTER);
				drawBottomBar(g, barLeftKey, barLeftIndex, barRightKey, barRightIndex);
			}
		}
		if (stateScreen == screenAutoPlay) {
			drawAutoScreen(g);
		}
	}

	/**
	 * Body of every worker thread. Each start services the first pending flag it finds, in this
	 * order: init, dots, deal, low-card blinks, phrase timers, score, countdown, bombs, repaint.
	 * Several threads can run different jobs at the same time, so a job's flag must be set before
	 * its thread starts.
	 */
	public void run() {
		// 初始化
		if (initPending) {
			initPending = false;
			// The splash stays up for 800 ms. A second thread then runs the dots while this one
			// connects.
			try {
				Thread.sleep(800L);
			} catch (Exception e) {
			}
			this.stateScreen = screenConnecting;
			dotsPending = true;
			new Thread(this).start();
			netClient.connect(serverHost, serverPort);
			return;
		}
		if (dotsPending) {
			dotsPending = false;
			runDotAnimation();
			return;
		}
		if (suspended) {
			return;
		}
		if (paused) {
		}
		if (dealPending) {
			// 发牌动画
			dealPending = false;
			// 17 card backs at 100 ms each, about 1.7 s. Then the first caller gets the turn with
			// the right button highlighted.
			subState = stateDealStart;
			if (!isShown()) {
				display.setCurrent(this);
			}
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			subState = stateDealing;
			do {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
				serviceRepaints();
				dealCount++;
			} while (dealCount < 17);
			activeSeat = state.firstBidSeat;
			timerSeat = activeSeat;
			subState = stateCalling;
			setSelection(0, 1);
			repaint();
			serviceRepaints();
			// A countdown thread starts only when timerStopped shows that none is running;
			// otherwise the running one just gets a fresh countdownMax.
			if (timerStopped) {
				countdownPending = true;
				timerStopped = false;
				countdown = countdownMax;
				new Thread(this).start();
				return;
			}
			countdown = countdownMax;
			return;
		}
		if (waiting) {
		}
		if (warnLeftPending) {
			warnLeftPending = false;
			while (true) {
				try {
					Thread.sleep(400L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The blinking runs until that position's seat has no cards left. clearTable,
				// onHandOver and the round-end keys zero cardsLeft, and that is what stops these
				// loops. The frame cycles through 0 to 3.
				if (cardsLeft[positionSeats[0]] <= 0) {
					return;
				}
				warnFrameLeft++;
				if (warnFrameLeft >= 4) {
					warnFrameLeft = 0;
				}
				if (this.stateScreen == screenGame) {
					warnLeftDirty = true;
				} else {
					warnLeftDirty = false;
				}
				repaint();
				serviceRepaints();
			}
		}
		if (warnRightPending) {
			warnRightPending = false;
			while (true) {
				try {
					Thread.sleep(400L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (cardsLeft[positionSeats[1]] <= 0) {
					return;
				}
				warnFrameRight++;
				if (warnFrameRight >= 4) {
					warnFrameRight = 0;
				}
				if (this.stateScreen == screenGame) {
					warnRightDirty = true;
				} else {
					warnRightDirty = false;
				}
				repaint();
				serviceRepaints();
			}
		}
		// Each phrase timer hides its bubble after one second.
		if (phraseTimer0) {
			phraseTimer0 = false;
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			phraseShown0 = false;
			repaint();
			serviceRepaints();
			return;
		}
		if (phraseTimer1) {
			phraseTimer1 = false;
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			phraseShown1 = false;
			repaint();
			serviceRepaints();
			return;
		}
		if (phraseTimer2) {
			phraseTimer2 = false;
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			phraseShown2 = false;
			repaint();
			serviceRepaints();
			return;
		}
		// The hand's last play stays visible for one second before the score board replaces it.
		if (scorePending) {
			scorePending = false;
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showScoreBoard();
			subState = stateRoundEnd;
			repaint();
			serviceRepaints();
			return;
		}
		if (countdownPending) {
			// 出牌倒计时，超时自动出牌
			countdownPending = false;
			// Ticks once a second until timerStopped is set. Each tick repaints only the clock
			// region, through timerDirty.
			while (true) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (timerStopped) {
					return;
				}
				countdown--;
				if (this.stateScreen == screenGame) {
					timerDirty = true;
					repaint(timerPos[seatPositions[activeSeat]][0] - 1,
							timerPos[seatPositions[activeSeat]][1] - 2, 20, 16);
					serviceRepaints();
				} else {
					timerDirty = false;
				}
				// A new turn, or the same seat named again, restarts the clock: 3 seconds when the
				// own seat is in auto-play, countdownMax otherwise.
				if (activeSeat != timerSeat || turnRepeated) {
					turnRepeated = false;
					if (this.stateScreen == screenAutoPlay
							&& activeSeat == accountSeat) {
						countdown = 3;
					} else {
						countdown = countdownMax;
					}
					timerSeat = activeSeat;
				}
				// At zero on the own turn, the screen switches to auto-play and a move is made for
				// the player. For another seat, countdown is raised back to 1 and reaches 0 again
				// on each tick, so the clock shows 0 until the turn moves.
				if (countdown == 0) {
					if (activeSeat == accountSeat) {
						if (this.stateScreen != screenAutoPlay) {
							this.stateScreen = screenAutoPlay;
							if (isShown()) {
								repaint();
								serviceRepaints();
							} else {
								display.setCurrent(this);
							}
						}
						// A popup or player info left open is dropped by restoring the phase that
						// was saved when the popup opened.
						if (subState == statePlayerInfo || subState == statePopup) {
							subState = savedGameState;
						}
						if (subState == statePlaying) {
							// When leading, the last card in the hand is selected, so soft-right
							// submits it. When following with nothing selected, soft-right passes,
							// or shows the hint icon if mustPlay is set. stateScreen is set to
							// screenGame around the call and then put back.
							if (this.stateScreen == screenAutoPlay) {
								this.stateScreen = screenGame;
								if (lastSeat == accountSeat) {
									selectedCards[cardCount - 1] = 1;
									hasSelection = true;
								}
								handlePlayKey(keySoftRight);
								this.stateScreen = screenAutoPlay;
								repaint();
								serviceRepaints();
								continue;
							}
							byte savedScreen = this.stateScreen;
							this.stateScreen = screenGame;
							if (lastSeat == accountSeat) {
								selectedCards[cardCount - 1] = 1;
								hasSelection = true;
							}
							handlePlayKey(keySoftRight);
							this.stateScreen = savedScreen;
							continue;
						}
						// keyPressed routes by stateScreen, so it is set to screenGame for the
						// call. In the calling or doubling phase fire sends the highlighted
						// button; since index 1 is set on entering those phases, that sends choice
						// 0 unless the player moved the selection.
						if (this.stateScreen == screenAutoPlay) {
							this.stateScreen = screenGame;
							keyPressed(keyFire);
							this.stateScreen = screenAutoPlay;
							repaint();
							serviceRepaints();
							continue;
						}
						byte savedScreen = this.stateScreen;
						this.stateScreen = screenGame;
						keyPressed(keyFire);
						this.stateScreen = savedScreen;
						continue;
					}
					countdown++;
				}
			}
		}
		// Seat 0's bomb runs 7 frames, 100 ms apart. At the end the role icon becomes 3 for the
		// landlord or 1 for another seat. Frames are flagged for paint only while the table screen
		// is up.
		if (bombPending0) {
			bombPending0 = false;
			while (true) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bombFrame0++;
				if (bombFrame0 >= 7) {
					if (0 == landlordSeat) {
						roleMarks[landlordSeat] = 3;
					} else {
						roleMarks[0] = 1;
					}
					bombFrame0 = 0;
					repaint();
					serviceRepaints();
					return;
				}
				if (this.stateScreen == screenGame) {
					bombDirty0 = true;
				} else {
					bombDirty0 = false;
				}
				repaint();
				serviceRepaints();
			}
		}
		if (bombPending1) {
			bombPending1 = false;
			while (true) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bombFrame1++;
				if (bombFrame1 >= 7) {
					if (1 == landlordSeat) {
						roleMarks[landlordSeat] = 3;
					} else {
						roleMarks[1] = 1;
					}
					bombFrame1 = 0;
					repaint();
					serviceRepaints();
					return;
				}
				if (this.stateScreen == screenGame) {
					bombDirty1 = true;
				} else {
					bombDirty1 = false;
				}
				repaint();
				serviceRepaints();
			}
		}
		if (bombPending2) {
			bombPending2 = false;
			while (true) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bombFrame2++;
				if (bombFrame2 >= 7) {
					if (2 == landlordSeat) {
						roleMarks[landlordSeat] = 3;
					} else {
						roleMarks[2] = 1;
					}
					bombFrame2 = 0;
					repaint();
					serviceRepaints();
					return;
				}
				if (this.stateScreen == screenGame) {
					bombDirty2 = true;
				} else {
					bombDirty2 = false;
				}
				repaint();
				serviceRepaints();
			}
		}
		// Redraws once after a 100 ms pause, after a form or alert hands the display back.
		if (repaintPending) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaintPending = false;
			repaint();
			serviceRepaints();
			return;
		}
	}

	/**
	 * Grows dotsText by one character every 100 ms, from empty up to all 20 characters, then
	 * starts over, until connecting is cleared. For example, p = 5 shows the first five
	 * characters, which are three dots.
	 */
	public void runDotAnimation() {
		String dots = ". . . . . . . . . . ";
		int p = 0;
		while (connecting) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!connecting) {
				return;
			}
			p++;
			if (p > dots.length()) {
				p = 0;
			}
			dotsText = dots.substring(0, p);
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Sets the button row and the highlighted button that drawChoiceButtons shows.
	 */
	public void setSelection(int mode, int index) {
		this.selectionMode = mode;
		this.selectionIndex = index;
	}

	/**
	 * Stores the bottom bar codes that paint passes to drawBottomBar.
	 */
	public void setBottomBar(int leftKey, int leftIndex, int rightKey, int rightIndex) {
		this.barLeftKey = leftKey;
		this.barLeftIndex = leftIndex;
		this.barRightKey = rightKey;
		this.barRightIndex = rightIndex;
	}

	/**
	 * Starts a bomb animation thread for a seat. Any value other than 0 or 1 animates seat 2.
	 */
	public void startBombAnimation(int seat) {
		if (seat == 0) {
			bombPending0 = true;
			new Thread(this).start();
		} else if (seat == 1) {
			bombPending1 = true;
			new Thread(this).start();
		} else {
			bombPending2 = true;
			new Thread(this).start();
		}
	}

	/**
	 * Stores a seat's latest turn for drawAllPlayedCards: null for a pass, otherwise the cards.
	 * Seats outside 0 to 2 are ignored.
	 */
	public void setPlayedCards(byte[] cards, int seat) {
		if (seat == 0) {
			this.playedCards0 = cards;
		} else if (seat == 1) {
			playedCards1 = cards;
		} else if (seat == 2) {
			playedCards2 = cards;
		}
	}
}
