/*
 * Tests PacketClient's card rules directly, without the emulator: matchType classifying a play
 * against the last one, compact packing a hand, and findMove hinting a play. Plays are built by
 * cards. Where a play stands as the last play on the table, played first orders it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PacketClient's card rules that play and the hint rest on. Cards are suit << 4 | rank; a play is
 * given in hand order, highest rank first, as LandlordGameScreen collects it.
 */
public class PacketClientTest {
	private final PacketClient client = new PacketClient(new HouseData(), null);

	private static byte[] cards(int... ranks) {
		byte[] cards = new byte[ranks.length];
		for (int i = 0; i < ranks.length; i++) {
			// The suit is the card's position modulo 4, so equal ranks differ: ranks 6, 6, 6 give
			// 6, 22 and 38.
			cards[i] = (byte) ((i % 4) << 4 | ranks[i]);
		}
		return cards;
	}

	/** The last play as the table keeps it: the same cards after matchType has ordered them. */
	private byte[] played(int... ranks) {
		byte[] last = cards(ranks);
		// This call is made only to order last in place; its result is ignored.
		client.matchType(null, (byte) 0, last);
		return last;
	}

	private byte match(byte[] last, int pattern, int... ranks) {
		return client.matchType(last, (byte) pattern, cards(ranks));
	}

	@Test
	public void everyPlayTypeLeadsAndBeatsOnlyAWeakerPlayOfItsType() {
		// The type codes, as the rows use them: 3 single, 4 pair, 5 three, 6 three with one, 7
		// straight, 8 run of pairs, 9 run of threes, 10 run of threes with two, 11 four with two,
		// 2 bomb.
		int[][][] plays = {
				// type, weaker play, the play, stronger play
				{ { 3 }, { 4 }, { 6 }, { 9 } },
				{ { 4 }, { 4, 4 }, { 6, 6 }, { 9, 9 } },
				{ { 5 }, { 4, 4, 4 }, { 6, 6, 6 }, { 9, 9, 9 } },
				{ { 6 }, { 4, 4, 4, 12 }, { 6, 6, 6, 2 }, { 9, 9, 9, 1 } },
				{ { 7 }, { 5, 4, 3, 2, 1 }, { 7, 6, 5, 4, 3 }, { 9, 8, 7, 6, 5 } },
				{ { 8 }, { 3, 3, 2, 2, 1, 1 }, { 5, 5, 4, 4, 3, 3 }, { 9, 9, 8, 8, 7, 7 } },
				{ { 9 }, { 2, 2, 2, 1, 1, 1 }, { 5, 5, 5, 4, 4, 4 }, { 9, 9, 9, 8, 8, 8 } },
				{ { 10 }, { 12, 11, 2, 2, 2, 1, 1, 1 }, { 9, 8, 5, 5, 5, 4, 4, 4 }, { 3, 2, 9, 9, 9, 8, 8, 8 } },
				{ { 11 }, { 13, 12, 4, 4, 4, 4 }, { 9, 6, 6, 6, 6, 1 }, { 2, 1, 10, 10, 10, 10 } },
				{ { 2 }, { 4, 4, 4, 4 }, { 6, 6, 6, 6 }, { 9, 9, 9, 9 } } };
		for (int[][] play : plays) {
			int type = play[0][0];
			// matchType answers the type when the play leads, with null as the last play, or when
			// it beats the last play; otherwise it answers 0.
			assertEquals("lead of type " + type, type, match(null, 0, play[2]));
			assertEquals("over a weaker " + type, type, match(played(play[1]), type, play[2]));
			assertEquals("over a stronger " + type, 0, match(played(play[3]), type, play[2]));
		}
	}

	@Test
	public void bombsAndRocketBeatOtherTypesAndNothingBeatsTheRocket() {
		byte[] rocket = { 79, 78 };
		// The rocket leads as type 1, a bomb beats a pair as type 2, and the rocket beats a bomb.
		// A bomb never beats the rocket.
		assertEquals(1, client.matchType(null, (byte) 0, rocket));
		assertEquals(2, match(played(9, 9), 4, 3, 3, 3, 3));
		assertEquals(1, client.matchType(played(9, 9, 9, 9), (byte) 2, new byte[] { 79, 78 }));
		assertEquals(0, match(new byte[] { 78, 79 }, 1, 13, 13, 13, 13));
		// a pair against a single, and cards that form no play
		assertEquals(0, match(played(3), 3, 6, 6));
		assertEquals(0, match(null, 0, 6, 3));
	}

	@Test
	public void compactMovesPlayedSlotsToTheEnd() {
		byte[] hand = { 9, -1, 7, -1, 5, 3 };
		client.compact(hand);
		assertArrayEquals(new byte[] { 9, 7, 5, 3, -1, -1 }, hand);
	}

	@Test
	public void findMoveHintsIndexesIntoTheHand() {
		byte[] hand = cards(13, 11, 9, 9, 9, 9, 7, 7, 7, 5, 5, 3);
		byte len = (byte) hand.length;
		// findMove answers the type first, then indexes into the hand. A lead takes index 11, the
		// lowest card. Over a single 4 it takes index 10, the lowest 5. The bomb of 9s sits at
		// indexes 2 to 5.
		assertArrayEquals("a lead takes the lowest card", new byte[] { 3, 11 }, client.findMove(null, (byte) 0, hand, len));
		assertArrayEquals("single", new byte[] { 3, 10 }, client.findMove(cards(4), (byte) 3, hand, len));
		assertArrayEquals("pair", new byte[] { 4, 7, 8 }, client.findMove(cards(5, 5), (byte) 4, hand, len));
		assertArrayEquals("three", new byte[] { 5, 6, 7, 8 }, client.findMove(cards(6, 6, 6), (byte) 5, hand, len));
		assertArrayEquals("bomb", new byte[] { 2, 2, 3, 4, 5 }, client.findMove(cards(8, 8, 8, 8), (byte) 2, hand, len));
		assertEquals("nothing beats", 0, client.findMove(cards(13), (byte) 3, hand, len)[0]);
		// a hand as the game holds it: played cards are -1 at the end
		byte[] few = cards(13, 9, 5, 5, -1);
		// The length argument keeps the -1 slot out of the search. With no answer the result is
		// just { 0 }.
		assertArrayEquals("the lowest pair", new byte[] { 4, 2, 3 }, client.findMove(cards(4, 4), (byte) 4, few, (byte) 4));
		assertArrayEquals("four with two and no bomb", new byte[] { 0 },
				client.findMove(played(9, 6, 6, 6, 6, 1), (byte) 11, few, (byte) 4));
		byte[] triples = cards(13, 9, 9, 9, 8, 8, 8, 6, 3);
		assertArrayEquals("three run", new byte[] { 9, 1, 2, 3, 4, 5, 6 },
				client.findMove(played(5, 5, 5, 4, 4, 4), (byte) 9, triples, (byte) triples.length));
	}
}
