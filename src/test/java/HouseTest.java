/*
 * Exercises the house map of a lobby against a StandInServer started once for the class. It covers
 * seats, cursor and scrolling, sitting down and standing up, the menu's free-seat search, the
 * users list with friends, moving between rooms and lobbies, another player's moves and server
 * notices. HouseScreen's private fields are read through Emulator's reflection helpers.
 * HouseData's arrays, indexed by table then seat, are read or changed directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9 to 14 and 19: the house map of a lobby against the stand-in server. */
public class HouseTest {
	@BeforeClass
	public static void server() throws Exception {
		Emulator.startServer();
	}

	@Test
	public void houseMapShowsSeatsScrollsAndShowsAPlayersCard() throws Exception {
		LandlordGameScreen game = Emulator.inHouse();
		HouseScreen house = game.houseScreen;
		int[][][] seats = game.state.slotStats;
		assertEquals(27, seats.length);
		// Table 0 has seats 0 and 1 taken and seat 2 free; a nonzero first value marks a taken
		// seat.
		assertTrue(seats[0][0][0] > 0 && seats[0][1][0] > 0 && seats[0][2][0] == 0);
		assertEquals("机器人2", game.state.slotProfiles[0][1][0]);

		// up from table 0's free seat to the bot on seat 1, whose card -7 shows
		Emulator.moveFromTableZero(house, -1, -1, -1);
		assertEquals(17, Emulator.intField(house, "cursorSeat"));
		Emulator.press(house, -7);
		assertEquals(-7, Emulator.intField(house, "lastKey"));
		// drawSeatInfo is private, so it is invoked by reflection to paint onto a TextGraphics,
		// and the text it gathered is compared.
		TextGraphics g = new TextGraphics();
		Method card = HouseScreen.class.getDeclaredMethod("drawSeatInfo", Graphics.class);
		card.setAccessible(true);
		card.invoke(house, g);
		assertEquals(" 机器人2\n女\n QQ: 100001\n 积分: 90\n 等级: 1\n 胜率: --\n", g.text.toString());

		// After thirty presses of -4 the cursor sits at x 162 and the view is shifted to -195.
		for (int i = 0; i < 30; i++) {
			Emulator.press(house, -4);
		}
		assertEquals(162, Emulator.intField(house, "cursorX"));
		assertEquals(-195, Emulator.intField(house, "viewX"));
	}

	@Test
	public void freeSeatIsTakenAndLeftOnTheServer() {
		final LandlordGameScreen game = Emulator.inHouse();
		final HouseScreen house = game.houseScreen;
		// Two presses of -4 and four of -2 bring the cursor from table 0's free seat to seat 1 of
		// table 3, the server's rooms[0][3].
		Emulator.moveFromTableZero(house, -4, -4, -2, -2, -2, -2);
		assertEquals(1, Emulator.intField(house, "cursorSeat"));
		final StandInTable table = Emulator.server.rooms[0][3];
		// One -5 sits down, first on the server, then on the map once the update arrives. A second
		// -5 on that seat stands up and clears both.
		Emulator.press(house, -5);
		Emulator.waitFor("the seat", () -> table.seats[1] != null);
		assertEquals(game.state.playerName, table.seats[1].name);
		Emulator.waitFor("the seat on the map", () -> game.state.playerName.equals(game.state.slotProfiles[3][1][0]));
		Emulator.press(house, -5);
		Emulator.waitFor("standing up", () -> table.seats[1] == null && game.state.slotStats[3][1][0] == 0);
	}

	@Test
	public void menuFindsTheBestFreeSeat() {
		LandlordGameScreen game = Emulator.inHouse();
		HouseScreen house = game.houseScreen;
		Emulator.houseMenu(house, 0);
		// On the map as the server sent it, the search picks table 0's seat 2 and puts the cursor
		// on that seat's position.
		assertEquals(0, Emulator.intField(house, "selectedTable"));
		assertEquals(2, Emulator.intField(house, "cursorSeat"));
		assertEquals(43, Emulator.intField(house, "cursorX"));
		assertEquals(121, Emulator.intField(house, "cursorY"));

		// table 0's bots leave seat 0 and move from seat 1 to seat 2, which leaves seats 0 and 1
		// free; table 2, later, has only seat 2 free and wins
		int[][][] seats = game.state.slotStats;
		// The clone gives seat 2 its own copy of seat 1's values; the profile row is shared.
		seats[0][2] = seats[0][1].clone();
		game.state.slotProfiles[0][2] = game.state.slotProfiles[0][1];
		seats[0][0][0] = 0;
		seats[0][1][0] = 0;
		Emulator.houseMenu(house, 0);
		assertEquals(2, Emulator.intField(house, "selectedTable"));
		assertEquals(2, Emulator.intField(house, "cursorSeat"));
	}

	@Test
	public void usersListAddsAFriendAndSavesIt() {
		final LandlordGameScreen game = Emulator.inHouse();
		final HouseScreen house = game.houseScreen;
		Emulator.houseMenu(house, 1);
		Emulator.waitFor("the users list", () -> game.display.getCurrent() instanceof List);
		List users = (List) game.display.getCurrent();
		assertTrue(users.size() >= 8);
		assertTrue(users.getString(0).startsWith("机器人1: 男 QQ:100000 积分:100"));
		int last = users.size() - 1;
		// Column 0 of friendRows holds the user id that the server's friend list stores.
		final int friend = game.state.friendRows[last][0];
		Emulator.choose(users, last);
		Emulator.command(house, (Command) Emulator.field(house, "addFriendCommand"), users);
		Emulator.command(house, (Command) Emulator.field(house, "saveCommand"), users);
		final StandInServer.User me = Emulator.server.findUser(game.state.playerName);
		Emulator.waitFor("the saved friend", () -> me.friends.contains(Integer.valueOf(friend)));

		Emulator.command(house, (Command) Emulator.field(house, "backCommand"), users);
		// Clearing friendRows lets the wait below tell the reloaded list from the old one. The
		// reload puts the friend first, with 1 in column 6.
		game.state.friendRows = null;
		Emulator.houseMenu(house, 1);
		Emulator.waitFor("the users list again", () -> game.state.friendRows != null && game.display.getCurrent() instanceof List);
		assertEquals(friend, game.state.friendRows[0][0]);
		assertEquals(1, game.state.friendRows[0][6]);

		users = (List) game.display.getCurrent();
		Emulator.choose(users, 0);
		Emulator.command(house, (Command) Emulator.field(house, "removeFriendCommand"), users);
		Emulator.command(house, (Command) Emulator.field(house, "saveCommand"), users);
		Emulator.waitFor("the dropped friend", () -> me.friends.isEmpty());
	}

	@Test
	public void roomsAndLobbiesAreEnteredAndLeft() {
		final LandlordGameScreen game = Emulator.inHouse();
		final HouseScreen house = game.houseScreen;
		final StandInServer.User me = Emulator.server.findUser(game.state.playerName);
		Emulator.houseMenu(house, 2);
		Emulator.waitFor("the room list", () -> game.stateScreen == game.screenRoomList
				&& game.display.getCurrent() == game.roomList);
		// Choosing room 1 moves the player there on the server. The map is replaced by room 1's,
		// where table 1 is taken and table 3 empty.
		assertEquals("高手房", game.roomList.getString(1));
		Emulator.choose(game.roomList, 1);
		Emulator.command(game, List.SELECT_COMMAND, game.roomList);
		Emulator.waitFor("the second room", () -> game.stateScreen == game.screenHouse);
		assertEquals(1, me.room);
		assertTrue(game.state.slotStats[1][0][0] > 0);
		assertEquals(0, game.state.slotStats[3][0][0]);

		Emulator.houseMenu(house, 2);
		Emulator.waitFor("the room list", () -> game.stateScreen == game.screenRoomList
				&& game.display.getCurrent() == game.roomList);
		// Back from the room list gives the lobby list in the same List; lobby 1 returns the
		// player to room 0.
		Emulator.command(game, game.backCommand, game.roomList);
		assertEquals(game.screenLobbyList, game.stateScreen);
		assertEquals("网通大厅", game.roomList.getString(1));
		Emulator.choose(game.roomList, 1);
		Emulator.command(game, List.SELECT_COMMAND, game.roomList);
		Emulator.waitFor("the lobby's house", () -> game.stateScreen == game.screenHouse);
		assertEquals(0, me.room);

		Emulator.houseMenu(house, 2);
		Emulator.waitFor("the room list", () -> game.stateScreen == game.screenRoomList
				&& game.display.getCurrent() == game.roomList);
		// Two backs, room list then lobby list, reach the main menu, and the server drops the
		// connection.
		Emulator.command(game, game.backCommand, game.roomList);
		Emulator.command(game, game.backCommand, game.roomList);
		Emulator.waitFor("the main menu", () -> game.stateScreen == game.screenMenu);
		Emulator.waitFor("the lobby left", () -> me.conn == null);
	}

	@Test
	public void othersSittingDownAndLeavingRedrawTheMap() {
		final LandlordGameScreen first = Emulator.inHouse();
		final LandlordGameScreen second = Emulator.secondPlayer();
		Emulator.moveFromTableZero(second.houseScreen, -4, -4, -2, -2, -2, -2);
		Emulator.press(second.houseScreen, -5);
		Emulator.waitFor("the seat on the first map", () -> second.state.playerName.equals(first.state.slotProfiles[3][1][0]));
		Emulator.press(second.houseScreen, -5);
		Emulator.waitFor("the seat left on the first map", () -> first.state.slotStats[3][1][0] == 0);
	}

	@Test
	public void serverNoticeShowsAnErrorAlert() throws Exception {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.server.notice("今晚十点维护");
		Emulator.waitFor("the notice", () -> "今晚十点维护".equals(game.alert.getString()));
		assertEquals("错误", game.alert.getTitle());
		Emulator.waitFor("the notice to time out", () -> game.display.getCurrent() == game);

		// a notice that arrives in two parts, the second with the next notice behind it
		byte[] first = new StandInServer.Out(21, 0).utf16("甲").toBytes();
		byte[] second = new StandInServer.Out(21, 0).utf16("乙").toBytes();
		byte[] rest = new byte[first.length - 5 + second.length];
		System.arraycopy(first, 5, rest, 0, first.length - 5);
		System.arraycopy(second, 0, rest, first.length - 5, second.length);
		OutputStream out;
		// The newest connection in conns belongs to this test's client; the list is read under the
		// server's lock.
		synchronized (Emulator.server) {
			out = Emulator.server.conns.get(Emulator.server.conns.size() - 1).socket.getOutputStream();
		}
		out.write(first, 0, 5);
		out.flush();
		// The pause gives the client time to read the five bytes before the rest arrives.
		Thread.sleep(300L);
		out.write(rest);
		out.flush();
		Emulator.waitFor("the second notice", () -> "乙".equals(game.state.notice));
	}
}
