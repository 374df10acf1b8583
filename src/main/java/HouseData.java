/**
 * Shared state for the screens. slotStats is [table][seat][field]: 0 occupied, 2 gender and sprite
 * row, 3 score, 4 wins, 5 games, 6 level. slotProfiles[table][seat] holds two strings, name first.
 */
public class HouseData {
	byte[] itemCounts;
	byte rank;
	byte hostSlot;
	byte visitCount;
	byte level;
	short appearance;
	byte gridSize;
	byte[] tileBytes;
	byte index;
	byte width;
	byte stage;
	byte sortOrder;
	byte ownerLevel;
	byte screenId;
	byte encounterCount;
	byte hidden;
	byte towerLevel;
	byte pageIndex;
	byte[] layoutBytes;
	String byteName;
	String nickName;
	String label;
	short iconId;
	short fee;
	short lastLevel;
	byte pageMode;
	String[][] textTable;
	int[][][] slotStats;
	String[][][] slotProfiles;
	byte pageCount;
	int[][] flagRows;
	int[][] friendRows;
	String[][] userRows;
	short counter;
	byte kind;
	String[] names;
	byte intensity;
	boolean paused;
	byte[] bitmask;
	byte cooldown;
	short tryCount;
	short newCount;
	short forCount;
	byte busy;
	byte visible;
	byte weatherType;
	byte zone;
	String statusText;
	byte fallbackMode;
	byte jumpStep;
	int[][] scoreRows;
	String[][] gotoNames;
	byte tileIndex;
	byte moneyType;
	short caseCount;
	int usage;
	String playerName;
	String playerQQ;
	int balance;
	byte tier;
	byte selectedHouse;
	byte shownFlag;
	short cost;

	public HouseData() {
		this.paused = false;
		this.shownFlag = 0;
		this.usage = 0;
		this.textTable = null;
		this.itemCounts = new byte[] { 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0 };
		this.pageIndex = 0;
	}
}
