import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15 to 18: hands at a table, with the stand-in's bots and a second player. */
public class TableTest {
	@BeforeClass
	public static void server() throws Exception {
		Emulator.startServer();
	}

	/** A new player sat at the first table with two bots and one free seat: the table deals. */
	private static LandlordGameScreen dealt() {
		final LandlordGameScreen game = Emulator.inHouse();
		Emulator.moveFromTableZero(game.houseScreen, -5);
		Emulator.waitFor("the deal", () -> game.subState == game.stateCalling && game.dealCount == 17);
		return game;
	}

	private static boolean myTurn(LandlordGameScreen game) {
		return !game.busy && game.activeSeat == game.accountSeat;
	}

	/** Calls at the own bid and declines to double, for each player, until the hand is in play. */
	private static void bid(final LandlordGameScreen... players) {
		Emulator.waitFor("play", 120000L, () -> {
			boolean playing = true;
			for (LandlordGameScreen game : players) {
				if (myTurn(game) && game.subState == game.stateCalling) {
					Emulator.press(game, -3);
					Emulator.press(game, -5);
				} else if (myTurn(game) && game.subState == game.stateDoubling) {
					Emulator.press(game, -4);
					Emulator.press(game, -5);
				}
				playing &= game.subState == game.statePlaying && game.landlordSeat > -1;
			}
			return playing;
		});
	}

	private static int rank(byte card) {
		return card & 15;
	}

	/** Moves the hand cursor to a card and toggles its selection. */
	private static void toggle(LandlordGameScreen game, int index) {
		while (game.cardCursor != index) {
			Emulator.press(game, -4);
		}
		Emulator.press(game, -5);
	}

	/** The index of the lowest card above the last single, or -1. */
	private static int higherSingle(LandlordGameScreen game) {
		for (int i = game.cardCount - 1; i >= 0; i--) {
			if (rank(game.state.handCards[i]) > rank(game.lastCards[0])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Plays the player's turns until the hand is over: the first lead is the lowest card, later
	 * leads all cards of the lowest rank; it passes on the first single it could follow, then
	 * follows singles with the lowest higher one. Returns how often it passed.
	 */
	private static int playToTheEnd(final LandlordGameScreen game) {
		final int[] moves = new int[2];
		Emulator.waitFor("the end of the hand", 120000L, () -> {
			if (game.subState == game.stateRoundEnd) {
				return true;
			}
			if (game.subState != game.statePlaying || !myTurn(game)) {
				return false;
			}
			// reselect, which sizes the selection to the cards left
			popup(game, 1);
			int last = game.cardCount - 1;
			if (game.lastSeat == game.accountSeat) {
				int from = last;
				while (moves[0] > 0 && from > 0 && rank(game.state.handCards[from - 1]) == rank(game.state.handCards[last])) {
					from--;
				}
				for (int i = from; i <= last; i++) {
					toggle(game, i);
				}
				moves[0]++;
			} else if (game.lastCardType == 3 && moves[1] > 0 && higherSingle(game) > -1) {
				toggle(game, higherSingle(game));
			} else {
				moves[1]++;
				Emulator.press(game, -7);
				byte[][] played = { game.playedCards0, game.playedCards1, game.playedCards2 };
				assertNull(played[game.accountSeat]);
				return false;
			}
			Emulator.press(game, -7);
			return false;
		});
		return moves[1];
	}

	/** Opens the play popup with -6 and chooses an entry. */
	private static void popup(LandlordGameScreen game, int entry) {
		Emulator.press(game, -6);
		while (game.menuCursor != entry) {
			Emulator.press(game, -2);
		}
		Emulator.press(game, -5);
	}

	@Test
	public void handIsDealtBidPlayedAndScored() {
		final LandlordGameScreen game = dealt();
		bid(game);
		assertEquals(game.accountSeat, game.landlordSeat);
		assertEquals(20, game.cardCount);
		int found = 0;
		for (byte bottom : game.state.bottomCards) {
			for (byte card : game.state.handCards) {
				found += card == bottom ? 1 : 0;
			}
		}
		assertEquals(3, found);
		Emulator.waitFor("the lead", () -> myTurn(game));

		Emulator.press(game, -7);
		assertEquals("a lead must play", 1, game.resultIconType);
		int other = game.cardCount - 1;
		while (rank(game.state.handCards[other]) == rank(game.state.handCards[game.cardCount - 1])) {
			other--;
		}
		toggle(game, game.cardCount - 1);
		toggle(game, other);
		Emulator.press(game, -7);
		assertEquals("no play of two ranks", 0, game.resultIconType);
		assertEquals(20, game.cardCount);
		assertFalse(game.busy);
		toggle(game, game.cardCount - 1);
		toggle(game, other);

		assertTrue(playToTheEnd(game) > 0);
		assertNotNull(game.endImage);
		assertEquals(0, game.state.roundScore0 + game.state.roundScore1 + game.state.roundScore2);
		Emulator.press(game, -6);
		Emulator.waitFor("the house", () -> game.stateScreen == game.screenHouse);
		assertNull(Emulator.server.findUser(game.state.playerName).table);
	}

	@Test
	public void popupHintsReselectsSendsPhrasesShowsInfoAndLeaves() {
		final LandlordGameScreen game = dealt();
		bid(game);
		Emulator.waitFor("the lead", () -> myTurn(game));
		popup(game, 0);
		byte[] lead = new byte[game.cardCount];
		lead[game.cardCount - 1] = 1;
		assertArrayEquals(lead, game.selectedCards);
		// the hinted card counts: with one more chosen, dropping the hinted one leaves a selection
		toggle(game, 0);
		toggle(game, game.cardCount - 1);
		assertTrue(game.hasSelection);
		popup(game, 1);
		assertFalse(game.hasSelection);
		assertArrayEquals(new byte[game.cardCount], game.selectedCards);
		// and reselect leaves none: a card chosen and dropped again leaves no selection
		toggle(game, 0);
		toggle(game, 0);
		assertFalse(game.hasSelection);

		popup(game, 2);
		assertEquals(game.statePhrase, game.subState);
		Emulator.press(game, -2);
		Emulator.press(game, -5);
		assertTrue(game.phraseShown2);
		assertEquals(1, game.phraseIndex2);
		Emulator.waitFor("the phrase to go", () -> !game.phraseShown2);

		popup(game, 3);
		assertEquals(game.statePlayerInfo, game.subState);
		Emulator.waitFor("the player info", () -> game.display.getCurrent() instanceof Alert);
		Alert info = (Alert) game.display.getCurrent();
		assertTrue(info.getString().startsWith(game.state.slotProfiles[game.tableIndex][0][0] + "\n当前方位:"));
		Emulator.command(game, game.backCommand, info);
		assertEquals(game.statePlaying, game.subState);

		// lead single cards until a bot's single is to be followed, then ask for a hint
		Emulator.waitFor("a single to follow", 120000L, () -> {
			if (myTurn(game) && game.lastSeat == game.accountSeat) {
				toggle(game, game.cardCount - 1);
				Emulator.press(game, -7);
			}
			return myTurn(game) && game.lastSeat != game.accountSeat && game.lastCardType == 3;
		});
		int expected = higherSingle(game);
		popup(game, 0);
		assertEquals(expected > -1, game.hasSelection);
		if (expected > -1) {
			assertEquals(1, game.selectedCards[expected]);
		}

		final StandInServer.User me = Emulator.server.findUser(game.state.playerName);
		popup(game, 4);
		Emulator.waitFor("the house", () -> game.stateScreen == game.screenHouse);
		assertNull(me.table);
		assertEquals(-20, me.score);
	}

	@Test
	public void handOverShowsTheScoreOnceAndReadyDealsAgain() {
		final LandlordGameScreen game = dealt();
		bid(game);
		playToTheEnd(game);
		int seat = game.accountSeat;
		short[] round = { game.state.roundScore0, game.state.roundScore1, game.state.roundScore2 };
		assertEquals(round[seat], game.state.slotStats[game.tableIndex][seat][3]);
		Emulator.press(game, -7);
		assertEquals(game.stateWaiting, game.subState);
		Emulator.waitFor("the next deal", () -> game.subState == game.stateCalling && game.cardCount == 17);
		// the last hand's reselect left fewer cards than the landlord's 20: the last one is chosen
		bid(game);
		Emulator.waitFor("the lead", () -> myTurn(game));
		toggle(game, 19);
		assertEquals(1, game.selectedCards[19]);
	}

	/** Two players, at seats 1 and 2 of table 6 beside its bot, bid until the hand is in play. */
	private static LandlordGameScreen[] twoInPlay() {
		final LandlordGameScreen first = Emulator.inHouse();
		Emulator.moveFromTableZero(first.houseScreen, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -2, -2, -2, -5);
		final LandlordGameScreen second = Emulator.secondPlayer();
		Emulator.moveFromTableZero(second.houseScreen, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -2, -2, -2, -2, -2, -2,
				-2, -2, -5);
		// a player bids once the own deal animation is over, or it would reset a bid that came in
		Emulator.waitFor("the deal", () -> first.subState == first.stateCalling && first.dealCount == 17
				&& second.subState == second.stateCalling && second.dealCount == 17);
		bid(first, second);
		return new LandlordGameScreen[] { first, second };
	}

	@Test
	public void anotherPlayersPhraseShowsForOneSecond() {
		LandlordGameScreen[] players = twoInPlay();
		final LandlordGameScreen first = players[0];
		LandlordGameScreen second = players[1];
		popup(second, myTurn(second) ? 2 : 0);
		Emulator.press(second, -2);
		Emulator.press(second, -5);
		Emulator.waitFor("the phrase", () -> first.phraseShown1);
		assertEquals(1, first.phraseIndex1);
		long shown = System.currentTimeMillis();
		Emulator.waitFor("the phrase to go", () -> !first.phraseShown1);
		assertTrue(System.currentTimeMillis() - shown < 2000L);
	}

	@Test
	public void anotherPlayerLeavingMidHandEndsItWithTheResult() {
		LandlordGameScreen[] players = twoInPlay();
		final LandlordGameScreen first = players[0];
		final LandlordGameScreen second = players[1];
		popup(second, myTurn(second) ? 4 : 2);
		Emulator.waitFor("the result", () -> first.subState == first.stateResult
				&& first.alert.getString().startsWith(second.state.playerName + "离开了牌桌\n"));
		assertTrue(first.alert.getString().endsWith(second.state.playerName + " 得分:-20"));
		Emulator.command(first, Alert.DISMISS_COMMAND, first.alert);
		assertEquals(first.screenHouse, first.stateScreen);
		assertTrue((Boolean) Emulator.field(first.houseScreen, "seated"));
		assertEquals(1, Emulator.server.findUser(first.state.playerName).seat);
	}
}
