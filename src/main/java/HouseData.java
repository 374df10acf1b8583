/**
 * Mutable game state kept in package fields: the player's profile and seat, per-table seat stats
 * and profiles, room and user lists, and card, bid and score values. Landowner builds one instance
 * in startApp and passes it to LandlordGameScreen, and HouseScreen receives it through its
 * constructor.
 */
public class HouseData {
	byte[] handCards;
	byte playNextSeat;
	byte firstBidSeat;
	byte bidSeat;
	byte level;
	short resultScore2;
	byte doubleSeat;
	byte[] bottomCards;
	byte index;
	byte phraseIndex;
	byte playSeat;
	byte playType;
	byte bidNextSeat;
	byte messageType;
	byte doubleResult;
	byte doubleNextSeat;
	byte playReplySeat;
	byte doubleReplySeat;
	byte[] playCards;
	String errorText;
	String resultText;
	String label;
	short resultScore1;
	short userCount;
	short resultScore0;
	byte winnerSeat;
	String[][] lobbyRows;
	/**
	 * Indexed [table][seat][field]; HouseScreen reads field 0 above 0 as occupied, then 2 gender,
	 * 3 score, 4 wins, 5 games, 6 level.
	 */
	int[][][] slotStats;
	String[][][] slotProfiles;
	byte playCount;
	int[][] rankingRows;
	int[][] friendRows;
	String[][] userRows;
	short counter;
	byte lastPlayCount;
	String[] roomNames;
	byte tableCount;
	boolean failed;
	byte[] lastPlayCards;
	byte seatCount;
	short roundScore0;
	short roundScore1;
	short roundScore2;
	byte lastPlaySeat;
	byte lastPlayType;
	byte bidResult;
	byte phraseSeat;
	String notice;
	byte fallbackMode;
	byte jumpStep;
	int[][] roomRows;
	String[][] rankingNames;
	byte ownSeat;
	byte bidReplySeat;
	short games;
	int sessionId;
	String playerName;
	String playerQQ;
	int score;
	byte gender;
	byte ownTable;
	byte seatFlag;
	short wins;

	public HouseData() {
		this.failed = false;
		this.seatFlag = 0;
		this.sessionId = 0;
		this.lobbyRows = null;
		// handCards starts as 20 zeroed entries; the other array fields start null.
		this.handCards = new byte[] { 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0 };
		this.doubleReplySeat = 0;
	}
}
