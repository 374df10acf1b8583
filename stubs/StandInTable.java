import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Stand-in for the game server's table: deals when the third seat fills, runs the bidding,
 * doubling and play of a hand as shared/PROTOCOL.md's "Table flow" says, scores it and plays the
 * bots' seats. A bot declines a bid unless the two seats before it declined, never doubles, leads
 * its lowest single, follows a single with the lowest higher one and passes on anything else.
 */
public class StandInTable {
	static final int BASE = 10;
	static final int IDLE = 0, BIDDING = 1, DOUBLING = 2, PLAYING = 3, OVER = 4;

	final StandInServer server;
	final int room;
	final int index;
	final StandInServer.User[] seats = new StandInServer.User[3];
	final List<List<Integer>> hands = new ArrayList<List<Integer>>();
	int[] bottom;
	int phase = IDLE;
	int turn;
	int bids;
	int landlord;
	boolean[] declined;
	boolean[] doubled;
	boolean doubledBack;
	List<Integer> doublers;
	int bombs;
	int lastSeat;
	int lastType;
	int[] lastCards;
	boolean[] ready = new boolean[3];
	/** Counts hands and moves, so a bot's scheduled move that is no longer due does nothing. */
	int moves;

	StandInTable(StandInServer server, int room, int index) {
		this.server = server;
		this.room = room;
		this.index = index;
	}

	boolean isFull() {
		return seats[0] != null && seats[1] != null && seats[2] != null;
	}

	void to(int seat, StandInServer.Out out) {
		if (seats[seat] != null && seats[seat].conn != null) {
			seats[seat].conn.send(out);
		}
	}

	void toOthers(int seat, StandInServer.Out out) {
		for (int s = 0; s < 3; s++) {
			if (s != seat) {
				to(s, out);
			}
		}
	}

	static int rank(int card) {
		return card & 15;
	}

	void deal() {
		List<Integer> deck = new ArrayList<Integer>();
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 1; rank <= 13; rank++) {
				deck.add(suit << 4 | rank);
			}
		}
		deck.add(78);
		deck.add(79);
		Collections.shuffle(deck);
		hands.clear();
		for (int s = 0; s < 3; s++) {
			hands.add(new ArrayList<Integer>(deck.subList(s * 17, s * 17 + 17)));
		}
		bottom = new int[] { deck.get(51), deck.get(52), deck.get(53) };
		phase = BIDDING;
		turn = (int) (Math.random() * 3);
		bids = 0;
		landlord = -1;
		declined = new boolean[3];
		doubled = new boolean[3];
		doubledBack = false;
		bombs = 0;
		ready = new boolean[3];
		moves++;
		for (int s = 0; s < 3; s++) {
			StandInServer.Out out = new StandInServer.Out(7, 0).u8(turn);
			for (int card : hands.get(s)) {
				out.u8(card);
			}
			out.u8(1);
			for (StandInServer.User user : seats) {
				server.writePlayer(out, user);
			}
			to(s, out);
		}
		// the client animates the deal before the first bid
		scheduleBot(2500L);
	}

	void handle(int cmd, StandInServer.User user, StandInServer.In in, int session) {
		int seat = user.seat;
		if (cmd == 33) {
			toOthers(seat, new StandInServer.Out(33, 0).u8(seat).u8(in.u8()));
		} else if (cmd == 11) {
			ready[seat] = true;
			to(seat, new StandInServer.Out(11, session).u8(0).u8(0));
			dealWhenReady();
		} else if (cmd == 22) {
			bid(seat, in.u8());
		} else if (cmd == 24) {
			doubleBid(seat, in.u8());
		} else if (cmd == 14) {
			int type = in.u8();
			play(seat, type, type > 0 ? in.cards(in.u8()) : new int[0]);
		}
	}

	void dealWhenReady() {
		if (phase != OVER && phase != IDLE || !isFull()) {
			return;
		}
		for (int s = 0; s < 3; s++) {
			if (!ready[s] && !seats[s].bot) {
				return;
			}
		}
		deal();
	}

	void bid(int seat, int choice) {
		if (phase != BIDDING || seat != turn) {
			to(seat, new StandInServer.Out(22, 0).u8(0).u8(1));
			return;
		}
		bids++;
		if (choice == 1) {
			landlord = seat;
			for (int card : bottom) {
				hands.get(seat).add(card);
			}
			doublers = new ArrayList<Integer>();
			for (int s = seat + 1; s < seat + 3; s++) {
				if (!declined[s % 3]) {
					doublers.add(s % 3);
				}
			}
			if (doublers.isEmpty()) {
				startPlay();
			} else {
				phase = DOUBLING;
				turn = doublers.get(0);
			}
			to(seat, new StandInServer.Out(22, 0).u8(0).u8(0).u8(seat).cards(bottom));
			toOthers(seat, new StandInServer.Out(23, 0).u8(seat).u8(1).u8(turn).cards(bottom));
		} else {
			declined[seat] = true;
			turn = (seat + 1) % 3;
			to(seat, new StandInServer.Out(22, 0).u8(0).u8(0).u8(turn));
			toOthers(seat, new StandInServer.Out(23, 0).u8(seat).u8(0).u8(turn));
			if (bids == 3) {
				// all three declined: deal again
				moves++;
				final int hand = moves;
				server.timer.schedule(new TimerTask() {
					public void run() {
						synchronized (server) {
							if (moves == hand && isFull()) {
								deal();
							}
						}
					}
				}, 1000L);
				return;
			}
		}
		scheduleBot(1000L);
	}

	void doubleBid(int seat, int choice) {
		if (phase != DOUBLING || seat != turn) {
			to(seat, new StandInServer.Out(24, 0).u8(0).u8(1));
			return;
		}
		if (seat == landlord) {
			doubledBack = choice == 1;
			startPlay();
		} else {
			doubled[seat] = choice == 1;
			doublers.remove(0);
			if (!doublers.isEmpty()) {
				turn = doublers.get(0);
			} else if (doubled[(landlord + 1) % 3] || doubled[(landlord + 2) % 3]) {
				turn = landlord;
			} else {
				startPlay();
			}
		}
		to(seat, new StandInServer.Out(24, 0).u8(0).u8(0).u8(turn));
		toOthers(seat, new StandInServer.Out(25, 0).u8(seat).u8(choice).u8(turn));
		scheduleBot(1000L);
	}

	void startPlay() {
		phase = PLAYING;
		turn = landlord;
		lastSeat = landlord;
		lastType = 0;
	}

	void play(int seat, int type, int[] cards) {
		if (phase != PLAYING || seat != turn) {
			to(seat, new StandInServer.Out(14, 0).u8(0).u8(1));
			return;
		}
		if (type > 0) {
			for (int card : cards) {
				hands.get(seat).remove(Integer.valueOf(card));
			}
			lastSeat = seat;
			lastType = type;
			lastCards = cards;
			if (type == 1 || type == 2) {
				bombs++;
			}
		}
		if (hands.get(seat).isEmpty()) {
			handOver(seat);
			return;
		}
		turn = (seat + 1) % 3;
		to(seat, new StandInServer.Out(14, 0).u8(0).u8(0).u8(turn));
		StandInServer.Out played = new StandInServer.Out(18, 0).u8(seat).u8(type);
		if (type > 0) {
			played.u8(cards.length).cards(cards);
		}
		toOthers(seat, played.u8(turn));
		scheduleBot(1000L);
	}

	void handOver(int winner) {
		phase = OVER;
		moves++;
		int[] scores = new int[3];
		for (int s = 0; s < 3; s++) {
			if (s != landlord) {
				int times = bombs + (doubled[s] ? 1 : 0) + (doubled[s] && doubledBack ? 1 : 0);
				scores[s] = (winner == landlord ? -BASE : BASE) << times;
				scores[landlord] -= scores[s];
			}
		}
		score(scores);
		StandInServer.Out out = new StandInServer.Out(15, 0).u16(scores[0]).u16(scores[1]).u16(scores[2]).u8(winner)
				.u8(lastType).u8(lastCards.length).cards(lastCards);
		for (int s = 0; s < 3; s++) {
			to(s, out);
		}
	}

	void score(int[] scores) {
		for (int s = 0; s < 3; s++) {
			StandInServer.User user = seats[s];
			if (user != null) {
				user.score += scores[s];
				user.games++;
				if (scores[s] > 0) {
					user.wins++;
				}
			}
		}
	}

	/**
	 * Called when a seat has been freed. During a hand the leaver loses twice the base, shared by
	 * the other two, who get 19 and the hand ends. Returns the points lost.
	 */
	int left(int seat, StandInServer.User user) {
		ready[seat] = false;
		if (phase != BIDDING && phase != DOUBLING && phase != PLAYING) {
			phase = IDLE;
			return 0;
		}
		phase = IDLE;
		moves++;
		int[] scores = new int[3];
		scores[seat] = -2 * BASE;
		scores[(seat + 1) % 3] = BASE;
		scores[(seat + 2) % 3] = BASE;
		score(scores);
		user.score += scores[seat];
		user.games++;
		StandInServer.Out out = new StandInServer.Out(19, 0).u8((seat + 1) % 3).utf16(user.name + "离开了牌桌")
				.u16(scores[0]).u16(scores[1]).u16(scores[2]);
		server.writeSeats(out, room);
		toOthers(seat, out);
		return 2 * BASE;
	}

	void scheduleBot(long delay) {
		if (phase == IDLE || phase == OVER || !seats[turn].bot) {
			return;
		}
		moves++;
		final int move = moves;
		server.timer.schedule(new TimerTask() {
			public void run() {
				synchronized (server) {
					if (move == moves) {
						botMove();
					}
				}
			}
		}, delay);
	}

	void botMove() {
		int seat = turn;
		if (phase == BIDDING) {
			bid(seat, declined[(seat + 1) % 3] && declined[(seat + 2) % 3] ? 1 : 0);
		} else if (phase == DOUBLING) {
			doubleBid(seat, 0);
		} else if (phase == PLAYING) {
			int pick = -1;
			for (int card : hands.get(seat)) {
				boolean fits = lastSeat == seat || lastType == 3 && rank(card) > rank(lastCards[0]);
				if (fits && (pick < 0 || rank(card) < rank(pick))) {
					pick = card;
				}
			}
			if (pick < 0) {
				play(seat, 0, new int[0]);
			} else {
				play(seat, 3, new int[] { pick });
			}
		}
	}
}
