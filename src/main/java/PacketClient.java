/*
 * Runs the client side of a binary socket protocol for a card game played at tables of three
 * slots, and holds helpers that classify a set of cards and suggest plays from a hand. connect or
 * reconnect start a thread whose run opens the socket, reports the outcome through handlePacket,
 * then enters readLoop, which reads whole packets into receiveBuffer and passes each to
 * handlePacket. handlePacket decodes fields with readPos as a shared cursor, writes them into the
 * shared HouseData under its lock, then notifies the listener. Every send method refills the one
 * sendBuffer, whose header carries the version byte, session bytes copied from the first received
 * packet, a sequence byte and a two-byte length, and writes it through sendPacket.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Implements Runnable so that each connect or reconnect runs the opening of the socket and the
 * read loop on a fresh thread.
 */
public class PacketClient implements Runnable {
	/**
	 * Notified after every decoded packet, including the synthetic reports of a connect, a failed
	 * connect and a lost connection.
	 */
	private LandlordGameScreen listener;
	/**
	 * Shared with the listener; handlePacket writes into it only while holding its monitor, and
	 * readLoop checks its sessionId.
	 */
	private HouseData state;

	/**
	 * Holds one whole packet including its 10-byte header; readLoop swaps in a larger array when a
	 * packet names a length above its size, and nothing shrinks it again.
	 */
	private byte[] receiveBuffer;

	private StreamConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Incremented before each send and written to header byte 7; as a byte it wraps from 127 to
	 * -128.
	 */
	private byte sequence = 0;
	/**
	 * 100 bytes reused for every outgoing packet; only the header bytes set by the constructor and
	 * adoptSession keep their values between sends.
	 */
	private byte[] sendBuffer = null;
	private int port;
	/**
	 * Total length from the header while readLoop reads a packet; by the time handlePacket runs,
	 * the 10 header bytes have been subtracted.
	 */
	private int packetLength = 0;
	/**
	 * Set by run once the socket is open; sendPacket and sendHeartbeat refuse to write while it is
	 * false.
	 */
	private boolean connected = false;
	/**
	 * Marks a deliberate shutdown, so that readLoop's finally neither clears connected nor reports
	 * a lost connection; that finally also clears it again.
	 */
	private boolean closing = false;
	/**
	 * Cursor into receiveBuffer. The read helpers pre-increment it, so it points at the last byte
	 * consumed, not at the next one.
	 */
	private int readPos = 0;
	/**
	 * Scratch buffer shared by readString and readUtf16, emptied at the start of each call.
	 */
	private StringBuffer textBuffer = new StringBuffer(40);
	/**
	 * When set, handlePacket closes the connection after the listener has seen the current packet.
	 */
	private boolean closePending = false;

	private boolean debug = true;
	private int mode = 0;
	/**
	 * readLoop sleeps pollDelay ms while no bytes are available and counts each sleep in
	 * idleCount. After more than idleLimit such sleeps, 301 sleeps or about 30 seconds, it sends a
	 * heartbeat; any sendPacket call resets the count.
	 */
	private final int pollDelay = 100;
	private final int idleLimit = 300;
	private int idleCount = 0;
	private String host;

	/**
	 * Presets the fixed header bytes of sendBuffer. Byte 0 is the protocol version that readLoop
	 * also requires on incoming packets, and bytes 5 and 6 stay constant; session bytes 1 to 4 are
	 * filled later by adoptSession.
	 */
	public PacketClient(HouseData state, LandlordGameScreen listener) {
		this.state = state;
		this.listener = listener;
		this.receiveBuffer = new byte[1024];
		this.sendBuffer = new byte[100];
		this.sendBuffer[0] = 34;
		this.sendBuffer[5] = 1;
		this.sendBuffer[6] = 0;
	}

	/**
	 * Builds a socket URL from host and port for the MIDP Connector; an IOException here is caught
	 * by run and reported as a failed connect.
	 */
	private void openConnection() throws IOException {
		this.connection = (StreamConnection) Connector.open("socket://" + this.host + ":" + this.port);
		this.output = this.connection.openOutputStream();
		this.input = this.connection.openInputStream();
	}

	/**
	 * Looks in playerHand for a play that answers cards of the given pattern.
	 * The first byte of the result names the suggested play, 0 when nothing fits.
	 */
	public byte[] findMove(byte[] cards, byte pattern, byte[] playerHand, byte handLen) {
		byte[] result;
		byte start;
		// cases that leave the switch with a plain break fall back to looking for a pair
		pairSearch:
		{
			// playerHand is expected sorted from highest rank at index 0 to lowest at the end, as
			// quickSort leaves it. Each search therefore starts at the end, skips cards not above
			// the rank to beat, and walks toward higher cards; the returned numbers after the type
			// byte are indexes into playerHand.
			switch (pattern) {
				// With nothing to beat, the last card, the lowest ranked, is offered as a single
				// of type 3.
				case 0:
					result = new byte[2];
					result[0] = 3;
					result[1] = (byte) (handLen - 1);
					return result;
				// A four of a kind is answered only by a higher four, or by the two cards that
				// findBomb checks for.
				case 2:
					return this.findBomb(playerHand, (byte) (cards[0] & 15), handLen);
				// The first card from the low end that is strictly higher wins. Example: ranks
				// [12,9,5,3] against a 5 step back from index 3 past the 3 and the 5, stop at
				// index 1 with rank 9, and return {3,1}.
				case 3: {
					--handLen;
					while (handLen > -1 && (playerHand[handLen] & 15) <= (cards[0] & 15)) {
						--handLen;
					}

					if (handLen > -1) {
						return new byte[]{3, handLen};
					}
					break;
				}
				case 4:
					break;
				// Needs at least three cards. findGroup gives the lowest index of a group of
				// exactly three equal ranks above the played rank, and the group fills that index
				// and the next two.
				case 5:
					if (handLen > 2) {
						start = this.findGroup(playerHand, (byte) (cards[0] & 15), (byte) 3, handLen);
						if (start > -1) {
							result = new byte[4];
							result[0] = 5;
							result[1] = start;
							result[2] = (byte) (start + 1);
							result[3] = (byte) (start + 2);
							return result;
						}
					}
					break pairSearch;
				// The attached single is the last, lowest card unless the triple ends there, in
				// which case it is start-1. Example: five cards with the triple at 2..4 give
				// lastCard 4, result[3] is 4, which is not below 4, so result[4] becomes 1.
				case 6:
					if (handLen > 3) {
						start = this.findGroup(playerHand, (byte) (cards[0] & 15), (byte) 3, handLen);
						if (start > -1) {
							result = new byte[5];
							result[0] = 6;
							result[1] = start;
							result[2] = (byte) (start + 1);
							result[3] = (byte) (start + 2);
							byte lastCard = (byte) (handLen - 1);
							if (result[3] < lastCard) {
								result[4] = lastCard;
							} else {
								result[4] = (byte) (result[3] - 3);
							}

							return result;
						}
					}
					break pairSearch;
				// Walks upward collecting one card per rank. An equal rank is skipped, a rank
				// exactly one higher extends the run, and any gap restarts the run at the current
				// card, because idx is bumped back so the loop revisits it. Example: ranks
				// [9,8,8,7,5] against a 3-card run starting at rank 4 restart at index 3, take 3,
				// 2 and 0, and return {7,0,2,3}.
				case 7: {
					// A hand with fewer cards than were played cannot answer with the same count.
					if (handLen < cards.length) {
						break pairSearch;
					}
					result = new byte[cards.length + 1];
					result[0] = 7;
					byte idx = (byte) (handLen - 1);
					byte found = 0;

					while (idx > -1 && (playerHand[idx] & 15) <= (cards[0] & 15)) {
						--idx;
					}

					for (; idx > -1; --idx) {
						if (found == 0) {
							result[result.length - 1] = idx;
							found = 1;
						} else if ((playerHand[idx] & 15) != (playerHand[idx + 1] & 15)) {
							if ((playerHand[idx] & 15) == (playerHand[idx + 1] & 15) + 1) {
								++found;
								result[result.length - found] = idx;
								if (found >= cards.length) {
									return result;
								}
							} else {
								++idx;
								found = 0;
							}
						}
					}
					break pairSearch;
				}
				// Collects adjacent pairs upward. paired records whether the current rank already
				// has two cards, and a rank one higher is accepted only right after a pair; found
				// counts filled slots, and result fills from the end two at a time. Example: ranks
				// [6,6,5,5,3] against 4 cards starting at rank 4 return {8,0,1,2,3}.
				case 8: {
					if (handLen < cards.length) {
						break pairSearch;
					}
					result = new byte[cards.length + 1];
					result[0] = 8;
					byte idx = (byte) (handLen - 1);
					byte found = 0;

					while (idx > -1 && (playerHand[idx] & 15) <= (cards[0] & 15)) {
						--idx;
					}

					boolean paired = false;

					for (; idx > -1; --idx) {
						if (found == 0) {
							result[result.length - 1] = idx;
							found = 1;
						} else if ((playerHand[idx] & 15) == (playerHand[idx + 1] & 15)) {
							if (!paired) {
								++found;
							}

							// A third card of the same rank rewrites these two slots with the
							// higher pair instead of adding one.
							result[result.length - found + 1] = (byte) (idx + 1);
							result[result.length - found] = idx;
							paired = true;
							if (found > cards.length - 1) {
								return result;
							}
						} else {
							if (paired && (playerHand[idx] & 15) == (playerHand[idx + 1] & 15) + 1) {
								++found;
							} else {
								++idx;
								found = 0;
							}
							paired = false;
						}
					}
					break pairSearch;
				}
				// same counts the cards taken from the current rank and is capped at three, so a
				// fourth card of a rank is passed over. A rank one higher is accepted only after
				// exactly three cards of the one before.
				case 9: {
					if (handLen < cards.length) {
						break pairSearch;
					}
					result = new byte[cards.length + 1];
					result[0] = 9;
					byte idx = (byte) (handLen - 1);
					byte found = 0;

					while (idx > -1 && (playerHand[idx] & 15) <= (cards[0] & 15)) {
						--idx;
					}

					// cards of the current rank in the run: three of each rank
					byte same = 0;

					for (; idx > -1; --idx) {
						if (found == 0) {
							result[result.length - 1] = idx;
							found = 1;
							same = 1;
						} else if ((playerHand[idx] & 15) == (playerHand[idx + 1] & 15)) {
							if (same < 3) {
								++found;
								++same;
								result[result.length - found] = idx;
							}

							if (found > cards.length - 1) {
								return result;
							}
						} else {
							if (same == 3 && (playerHand[idx] & 15) == (playerHand[idx + 1] & 15) + 1) {
								++found;
								result[result.length - found] = idx;
								same = 1;
							} else {
								++idx;
								found = 0;
							}
						}
					}
					break pairSearch;
				}
				// Any four of a kind answers this pattern: a minRank of -1 skips no card, and the
				// result is tagged 2.
				case 11:
					start = this.findGroup(playerHand, (byte) -1, (byte) 4, handLen);
					if (start > -1) {
						result = new byte[5];
						result[0] = 2;
						result[1] = start;
						result[2] = (byte) (start + 1);
						result[3] = (byte) (start + 2);
						result[4] = (byte) (start + 3);
						return result;
					}

					return new byte[]{0};
				default:
					break pairSearch;
			}

			// Starts one card above the last, because each candidate is compared with the card
			// after it.
			byte idx = (byte) (handLen - 2);

			while (idx > -1 && (playerHand[idx] & 15) <= (cards[0] & 15)) {
				--idx;
			}

			// The first equal pair found going upward is returned as {4, pos, pos+1}.
			for (byte pos = idx; pos > -1; --pos) {
				if ((playerHand[pos] & 15) == (playerHand[pos + 1] & 15)) {
					result = new byte[3];
					result[0] = 4;
					result[1] = pos;
					result[2] = (byte) (pos + 1);
					return result;
				}
			}
		}

		return new byte[]{0};
	}

	/**
	 * Reverses the first size bytes in place; an odd size leaves the middle byte where it is.
	 * Example: size 5 gives half 2 and swaps 0 with 4 and 1 with 3. matchType uses this to turn
	 * the hand's descending order into the ascending order classifyPattern expects.
	 */
	private void reverseBytes(byte[] buf, byte size) {
		byte last = (byte) (size - 1);
		byte half = (byte) (size / 2);

		for (byte i = 0; i < half; ++i) {
			byte temp = buf[i];
			buf[i] = buf[last - i];
			buf[last - i] = temp;
		}
	}

	/**
	 * Searches a hand sorted high to low, upward from the end, for at least groupSize equal ranks
	 * above minRank and returns the lowest index of the group, or -1 when the loop runs out. A run
	 * longer than groupSize resets the count and is passed over, so a three-card search does not
	 * break up a four. Example: for ranks [8,8,8,8], at i=1 the count reaches 3 but hand[0]
	 * matches, so the count restarts.
	 */
	private byte findGroup(byte[] hand, byte minRank, byte groupSize, byte len) {
		byte i = (byte) (len - 1);
		byte sameCount = 1;

		while (i > -1 && (hand[i] & 15) <= minRank) {
			--i;
		}

		for (; i > -1; --i) {
			if ((hand[i] & 15) == (hand[i + 1] & 15)) {
				++sameCount;
				if (sameCount >= groupSize) {
					// a longer group of the same rank is skipped
					if (i > 0 && (hand[i - 1] & 15) == (hand[i] & 15)) {
						sameCount = 1;
						continue;
					}
					break;
				}
			} else {
				sameCount = 1;
			}
		}

		return i;
	}

	/**
	 * Moves every non-negative value toward the front in order, filling the gaps left by -1
	 * entries and writing -1 where a value left. emptySpot is the first free slot. Example:
	 * [5,-1,7,-1,9] becomes [5,7,9,-1,-1].
	 */
	public void compact(byte[] cardData) {
		byte emptySpot = -1;
		byte i = 0;

		while (i < (byte) cardData.length) {
			if (cardData[i] > -1) {
				if (i != emptySpot && emptySpot > -1) {
					cardData[emptySpot] = cardData[i];
					cardData[i] = -1;
					++emptySpot;
				}
			} else if (emptySpot < 0) {
				emptySpot = i;
			}

			++i;
		}

	}

	/**
	 * Maps cards in ascending rank order to a pattern code and may reorder them so the main group
	 * comes first. It returns 3 for a single, 4 for a pair, 1 for the two values 78 and 79, 5 for
	 * three equal, 2 for four equal, 6 for three plus one, 11 for four plus two, 7 for a run of
	 * singles, 8 for a run of pairs, 9 for a run of triples, 10 for triples each with one attached
	 * card, and 0 otherwise.
	 */
	private byte classifyPattern(byte[] cards) {
		switch (cards.length) {
			case 1:
				return 3;
			case 2:
				if ((cards[0] & 15) == (cards[1] & 15)) {
					return 4;
				}
				if (cards[0] == 78 && cards[1] == 79) {
					return 1;
				}
				break;
			case 3:
				if ((cards[0] & 15) == (cards[1] & 15) && (cards[0] & 15) == (cards[2] & 15)) {
					return 5;
				}
				break;
			case 4:
				if ((cards[0] & 15) == (cards[1] & 15) && (cards[0] & 15) == (cards[2] & 15)) {
					if ((cards[0] & 15) == (cards[3] & 15)) {
						return 2;
					}
					return 6;
				}
				// The odd card comes first, so it is swapped to the end to let the triple lead.
				// Example: ranks [3,7,7,7] become [7,7,7,3].
				if ((cards[1] & 15) == (cards[2] & 15) && (cards[1] & 15) == (cards[3] & 15)) {
					byte temp = cards[3];
					cards[3] = cards[0];
					cards[0] = temp;
					return 6;
				}
				break;
			case 6:
				// In six sorted cards a four of a kind fills 0-3, 1-4 or 2-5, and all three share
				// positions 2 and 3. The swaps in the second and third forms move it to 0-3.
				if ((cards[2] & 15) == (cards[3] & 15)) {
					if ((cards[0] & 15) == (cards[1] & 15) && (cards[0] & 15) == (cards[2] & 15)) {
						return 11;
					}
					if ((cards[1] & 15) == (cards[4] & 15) && (cards[1] & 15) == (cards[2] & 15)) {
						byte temp = cards[0];
						cards[0] = cards[4];
						cards[4] = temp;
						return 11;
					}
					if ((cards[4] & 15) == (cards[5] & 15) && (cards[3] & 15) == (cards[4] & 15)) {
						byte temp = cards[0];
						cards[0] = cards[4];
						cards[4] = temp;
						byte temp2 = cards[1];
						cards[1] = cards[5];
						cards[5] = temp2;
						return 11;
					}
				}
				// falls through to the general checks
			default: {
				// Counts the steps in which the next card is exactly one rank higher; reaching the
				// last index means every card steps up, as in [3,4,5,6,7].
				byte idx = 0;
				byte last = (byte) (cards.length - 1);

				for (; idx < last && (cards[idx] & 15) == (cards[idx + 1] & 15) - 1; ++idx) {
				}

				if (idx == last) {
					return 7;
				}

				// Runs of pairs are tested first, then runs of triples; checkGroups returns 8 or
				// 9, or 0 when the form does not fit.
				byte groups = this.checkGroups(cards, (byte) 2);
				if (groups > 0) {
					return groups;
				}

				groups = this.checkGroups(cards, (byte) 3);
				if (groups > 0) {
					return groups;
				}

				// A multiple of four cards can hold needed triples with one attached card each.
				// tripleCount counts equal-rank steps inside triples plus the one-rank steps
				// between them, and a run of needed triples has needed*3-1 of them. Example:
				// [3,5,5,5,6,6,6,9] reaches 5 at j=5, which gives shift 1 and the order
				// [5,5,5,6,6,6,3,9].
				byte count = (byte) (last + 1);
				if (count % 4 == 0) {
					byte tripleCount = 0;
					byte lastTripleIdx = 0;
					int needed = count / 4;

					for (byte j = 0; j < count - 1; ++j) {
						if ((cards[j] & 15) == (cards[j + 1] & 15)) {
							++tripleCount;
							if (tripleCount == needed * 3 - 1) {
								lastTripleIdx = j;
								break;
							}
						} else if (tripleCount % 3 == 2 && (cards[j] & 15) == (cards[j + 1] & 15) - 1) {
							++tripleCount;
						} else {
							tripleCount = 0;
						}
					}

					if (tripleCount == needed * 3 - 1) {
						// move the run of triples to the front, the attached cards behind it
						int shift = lastTripleIdx - (tripleCount - 1);
						// A run already starting at index 0 needs no move. Otherwise the leading
						// cards keep their order behind the run, and cards after the run stay in
						// place.
						if (shift > 0) {
							byte[] temp = new byte[count];
							System.arraycopy(cards, 0, temp, 0, count);
							System.arraycopy(temp, shift, cards, 0, needed * 3);
							System.arraycopy(temp, 0, cards, needed * 3, shift);
						}

						return 10;
					}
				}
				break;
			}
		}

		return 0;
	}

	/**
	 * Decides whether the cards given as playerHand may be played against the table cards of the
	 * given pattern, returning their pattern code, or 0 when they may not. Pattern 1 on the table
	 * admits nothing. The array is reversed and may be reordered by classifyPattern, so the
	 * caller's array changes. With no pattern to beat any valid code goes; code 1 always goes, and
	 * code 2 beats any pattern above 2. Otherwise the code and count must match and the first rank
	 * must be higher.
	 */
	public byte matchType(byte[] cards, byte pattern, byte[] playerHand) {
		if (pattern == 1) {
			return 0;
		}

		if (playerHand.length > 1) {
			this.reverseBytes(playerHand, (byte) playerHand.length);
		}

		byte type = this.classifyPattern(playerHand);
		if (type > 0) {
			if (pattern == 0) {
				return type;
			}

			if (type == 1) {
				return type;
			}

			if (type == 2 && pattern > 2) {
				return type;
			}

			if (type == pattern && playerHand.length == cards.length && (playerHand[0] & 15) > (cards[0] & 15)) {
				return type;
			}
		}

		return 0;
	}

	/**
	 * Decodes the packet whose command byte sits at readPos and writes the results into state,
	 * then notifies the listener. run and readLoop also call it with readPos 0 and a synthetic
	 * code in byte 0: 1 after a connect and -1 after a failed one, both reaching default, and 0
	 * for a lost connection. Most replies put a two-byte status after the command. Their error
	 * paths rewind readPos so that readShort logs that status.
	 */
	private void handlePacket() {
		// replies that end with the slot list
		boolean readSlots = false;

		// Other threads that lock state see either none or all of this packet's fields; failed is
		// cleared first, so it reflects only this packet.
		synchronized (this.state) {
			this.state.failed = false;
			this.state.messageType = this.receiveBuffer[this.readPos];
			if (this.debug) {
				this.appendLog("收到命令字:0x");
				this.log(Integer.toHexString(this.state.messageType));
			}

			switch (this.state.messageType) {
				// Code 0 arrives from readLoop's finally when a connection ends without a
				// deliberate close.
				case 0:
					this.state.failed = true;
					this.state.errorText = "网络故障";
					this.log("网络断开");
					break;
				// Reply to command 4 from sendEnterLobby. Status 0 is followed by gender, score,
				// wins, games, a UTF-16 name, index, seatFlag and tableCount, then the slot list;
				// status 1 gets its own message.
				case 4: {
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.state.failed = true;
						if (this.receiveBuffer[this.readPos + 2] == 1) {
							this.state.errorText = "不能重复登录";
						} else {
							this.state.errorText = "服务故障";
						}

						this.appendLog("0x04状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					this.state.gender = this.receiveBuffer[++this.readPos];
					this.state.score = this.readInt();
					this.state.wins = (short) this.readShort();
					this.state.games = (short) this.readShort();
					// Text fields carry a one-byte length. readUtf16 reads the bytes after readPos
					// without moving it, so readPos is advanced past the text by hand.
					int nameLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.playerName = this.readUtf16(this.readPos, nameLen);
					this.readPos += nameLen;
					this.state.index = this.receiveBuffer[++this.readPos];
					this.state.seatFlag = this.receiveBuffer[++this.readPos];
					this.state.tableCount = this.receiveBuffer[++this.readPos];
					readSlots = true;
					break;
				}
				// Replies to commands 5 (sendEnterRoom) and 12 (sendLeave). Status 2 refreshes
				// roomRows in place, and status 0 carries tableCount and the slot list; for
				// command 12 a short is first subtracted from score in both forms.
				case 5:
				case 12:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0 && this.receiveBuffer[this.readPos] != 2) {
						this.readPos -= 2;
						this.state.failed = true;
						this.state.errorText = "服务故障";
						this.appendLog("0x");
						this.appendLog(Integer.toHexString(this.receiveBuffer[this.readPos]));
						this.appendLog("状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					if (this.receiveBuffer[this.readPos] == 2) {
						if (this.state.messageType == 12) {
							this.state.score -= this.readShort();
						}

						// roomRows and roomNames must already exist from a command 9 reply. The
						// row index comes from the packet, not from the loop counter.
						for (int i1 = 0; i1 < this.state.roomNames.length; ++i1) {
							byte row = this.receiveBuffer[++this.readPos];
							this.state.roomRows[row][1] = this.readShort();
							this.state.roomRows[row][2] = this.receiveBuffer[++this.readPos];
						}
						break;
					}

					if (this.state.messageType == 12) {
						this.state.score -= this.readShort();
					}

					this.state.tableCount = this.receiveBuffer[++this.readPos];
					readSlots = true;
					break;
				// Reply to sendSit: statuses 3 and 4 go on to the slot list, status 0 ends with
				// nothing more read, and any other status is a failure.
				case 6:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 3 && this.receiveBuffer[this.readPos] != 4) {
						if (this.receiveBuffer[this.readPos] != 0) {
							this.readPos -= 2;
							this.state.failed = true;
							this.state.errorText = "服务故障";
							if (this.debug) {
								this.appendLog("0x06状态码:0x");
								this.log(Integer.toHexString(this.readShort()));
							}
						}
						break;
					}

					readSlots = true;
					break;
				// Deal: the first bidding seat, then 17 cards; slots 17 to 19 hold -1 until a
				// command 22 reply fills them. A non-zero flag is followed by three seat records
				// for ownTable, laid out like the slot list but without house and slot bytes.
				case 7:
					this.state.firstBidSeat = this.receiveBuffer[++this.readPos];
					if (this.state.handCards == null) {
						this.state.handCards = new byte[20];
					}

					for (byte i = 0; i < 17; ++i) {
						this.state.handCards[i] = this.receiveBuffer[++this.readPos];
					}

					this.state.handCards[17] = -1;
					this.state.handCards[18] = -1;
					this.state.handCards[19] = -1;
					if (this.receiveBuffer[++this.readPos] > 0) {
						for (byte slot = 0; slot < 3; ++slot) {
							byte house = this.state.ownTable;
							this.state.slotStats[house][slot][0] = this.readInt();
							this.state.slotStats[house][slot][1] = this.receiveBuffer[++this.readPos];
							this.state.slotStats[house][slot][2] = this.receiveBuffer[++this.readPos];
							this.state.slotStats[house][slot][3] = this.readInt();
							this.state.slotStats[house][slot][4] = this.readShort();
							this.state.slotStats[house][slot][5] = this.readShort();
							int nameLen = this.receiveBuffer[++this.readPos] & 255;
							this.state.slotProfiles[house][slot][0] = this.readUtf16(this.readPos, nameLen);
							this.readPos += nameLen;
							int textLen = this.receiveBuffer[++this.readPos] & 255;
							this.state.slotProfiles[house][slot][1] = this.readString(this.readPos, textLen);
							this.readPos += textLen;
							this.state.slotStats[house][slot][6] = this.receiveBuffer[++this.readPos];
						}
					}

					// Sorts only indexes 0 to 16, high rank first, leaving the -1 placeholders at
					// the end.
					this.quickSort(this.state.handCards, 0, 16);
					break;
				// Reply to sendStand. Only the status is checked, and since readPos is not moved,
				// a failure log reads the status short directly.
				case 8:
					if (this.receiveBuffer[this.readPos + 2] != 0) {
						this.state.failed = true;
						this.state.errorText = "服务故障";
						if (this.debug) {
							this.appendLog("0x08状态码:0x");
							this.log(Integer.toHexString(this.readShort()));
						}
					}
					break;
				// Reply to sendRoomQuery: both arrays are replaced, sized by a count byte. Each
				// row holds a byte, a short, a byte and a UTF-16 name.
				case 9:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.state.failed = true;
						this.state.errorText = "服务故障";
						if (this.debug) {
							this.appendLog("0x09状态码:0x");
							this.log(Integer.toHexString(this.readShort()));
						}
						break;
					}

					this.state.roomRows = new int[this.receiveBuffer[++this.readPos]][3];
					this.state.roomNames = new String[this.receiveBuffer[this.readPos]];

					for (int i1 = 0; i1 < this.state.roomNames.length; ++i1) {
						this.state.roomRows[i1][0] = this.receiveBuffer[++this.readPos];
						this.state.roomRows[i1][1] = this.readShort();
						this.state.roomRows[i1][2] = this.receiveBuffer[++this.readPos];
						int nameLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.roomNames[i1] = this.readUtf16(this.readPos, nameLen);
						this.readPos += nameLen;
					}
					break;
				// Reply to sendReady; only the status is checked.
				case 11:
					if (this.receiveBuffer[this.readPos + 2] != 0) {
						this.state.failed = true;
						this.state.errorText = "服务故障";
						this.appendLog("0x0B状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
					}
					break;
				// Reply to sendPlay. Unlike most replies, a non-zero status here is only logged
				// and failed stays false.
				case 14:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.appendLog("0x0E状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					this.state.playReplySeat = this.receiveBuffer[++this.readPos];
					break;
				// Three signed round scores, then the last play: its seat, type, count and that
				// many card bytes.
				case 15:
					this.state.roundScore0 = (short) this.readShort();
					this.state.roundScore1 = (short) this.readShort();
					this.state.roundScore2 = (short) this.readShort();
					this.state.lastPlaySeat = this.receiveBuffer[++this.readPos];
					this.state.lastPlayType = this.receiveBuffer[++this.readPos];
					this.state.lastPlayCount = this.receiveBuffer[++this.readPos];
					this.state.lastPlayCards = new byte[this.state.lastPlayCount];

					for (byte i = 0; i < this.state.lastPlayCount; ++i) {
						this.state.lastPlayCards[i] = this.receiveBuffer[++this.readPos];
					}
					break;
				// Slot update chosen by the byte after the command. Value 0 zeroes element 0 of
				// one slot, 1 and 3 fill a slot with a full record and set element 0 to 1, 2 moves
				// a record between slots, and 4 zeroes element 0 of all three slots of a house.
				// For 0, 1 and 3, errorText gets "house/slot" without setting failed.
				case 16:
					++this.readPos;
					if (this.receiveBuffer[this.readPos] == 0) {
						++this.readPos;
						byte house = this.receiveBuffer[++this.readPos];
						byte slot = this.receiveBuffer[++this.readPos];
						this.state.errorText = new StringBuffer().append(house).append("/").append(slot).toString();
						this.state.slotStats[house][slot][0] = 0;
					} else if (this.receiveBuffer[this.readPos] != 1 && this.receiveBuffer[this.readPos] != 3) {
						if (this.receiveBuffer[this.readPos] == 2) {
							++this.readPos;
							byte house = this.receiveBuffer[++this.readPos];
							byte secondSlot = this.receiveBuffer[++this.readPos];
							byte fromHouse = this.receiveBuffer[++this.readPos];
							byte fromSlot = this.receiveBuffer[++this.readPos];
							// All seven values are copied, then element 0 of the source slot is
							// zeroed.
							this.state.slotStats[house][secondSlot][0] = this.state.slotStats[fromHouse][fromSlot][0];
							this.state.slotStats[house][secondSlot][1] = this.state.slotStats[fromHouse][fromSlot][1];
							this.state.slotStats[house][secondSlot][2] = this.state.slotStats[fromHouse][fromSlot][2];
							this.state.slotStats[house][secondSlot][3] = this.state.slotStats[fromHouse][fromSlot][3];
							this.state.slotStats[house][secondSlot][4] = this.state.slotStats[fromHouse][fromSlot][4];
							this.state.slotStats[house][secondSlot][5] = this.state.slotStats[fromHouse][fromSlot][5];
							this.state.slotStats[house][secondSlot][6] = this.state.slotStats[fromHouse][fromSlot][6];
							this.state.slotStats[fromHouse][fromSlot][0] = 0;
						} else if (this.receiveBuffer[this.readPos] == 4) {
							// This form has no skipped byte: the house index follows the subtype
							// directly.
							byte house = this.receiveBuffer[++this.readPos];
							this.state.slotStats[house][0][0] = 0;
							this.state.slotStats[house][1][0] = 0;
							this.state.slotStats[house][2][0] = 0;
						}
					} else {
						++this.readPos;
						byte house = this.receiveBuffer[++this.readPos];
						byte slot = this.receiveBuffer[++this.readPos];
						this.state.errorText = new StringBuffer().append(house).append("/").append(slot).toString();
						// Element 1 takes the byte that was skipped before house and slot, two
						// bytes back.
						this.state.slotStats[house][slot][1] = this.receiveBuffer[this.readPos - 2];
						this.state.slotStats[house][slot][2] = this.receiveBuffer[++this.readPos];
						this.state.slotStats[house][slot][3] = this.readInt();
						this.state.slotStats[house][slot][4] = this.readShort();
						this.state.slotStats[house][slot][5] = this.readShort();
						int nameLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.slotProfiles[house][slot][0] = this.readUtf16(this.readPos, nameLen);
						this.readPos += nameLen;
						int textLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.slotProfiles[house][slot][1] = this.readString(this.readPos, textLen);
						this.readPos += textLen;
						this.state.slotStats[house][slot][6] = this.receiveBuffer[++this.readPos];
						this.state.slotStats[house][slot][0] = 1;
					}
					break;
				// Play broadcast: seat and type, with count and cards only for a type above 0, so
				// a type of 0 leaves playCards from the previous play; then the next seat.
				case 18:
					this.state.playSeat = this.receiveBuffer[++this.readPos];
					this.state.playType = this.receiveBuffer[++this.readPos];
					if (this.state.playType > 0) {
						this.state.playCount = this.receiveBuffer[++this.readPos];
						this.state.playCards = new byte[this.state.playCount];

						for (byte i = 0; i < this.state.playCount; ++i) {
							this.state.playCards[i] = this.receiveBuffer[++this.readPos];
						}
					}

					this.state.playNextSeat = this.receiveBuffer[++this.readPos];
					break;
				// Game result: winner seat, a UTF-16 text, three signed scores, then the slot
				// list.
				case 19: {
					this.state.winnerSeat = this.receiveBuffer[++this.readPos];
					int nameLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.resultText = this.readUtf16(this.readPos, nameLen);
					this.readPos += nameLen;
					this.state.resultScore0 = (short) this.readShort();
					this.state.resultScore1 = (short) this.readShort();
					this.state.resultScore2 = (short) this.readShort();
					readSlots = true;
					break;
				}
				// Notice text. readPos is not moved past it, since nothing follows.
				case 21: {
					int nameLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.notice = this.readUtf16(this.readPos, nameLen);
					break;
				}
				// Reply to sendBid. If the seat equals ownSeat, three cards fill handCards 17 to
				// 19 and are copied to bottomCards, and all 20 cards are sorted again; handCards
				// must exist from a command 7 packet.
				case 22:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.appendLog("0x16状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					this.state.bidReplySeat = this.receiveBuffer[++this.readPos];
					if (this.state.bidReplySeat == this.state.ownSeat) {
						this.state.handCards[17] = this.receiveBuffer[++this.readPos];
						this.state.handCards[18] = this.receiveBuffer[++this.readPos];
						this.state.handCards[19] = this.receiveBuffer[++this.readPos];
						if (this.state.bottomCards == null) {
							this.state.bottomCards = new byte[3];
						}

						this.state.bottomCards[0] = this.state.handCards[17];
						this.state.bottomCards[1] = this.state.handCards[18];
						this.state.bottomCards[2] = this.state.handCards[19];
						this.quickSort(this.state.handCards, 0, 19);
					}
					break;
				// Bid broadcast: seat, result and next seat; the three bottom cards follow only
				// when bidResult is above 0.
				case 23:
					this.state.bidSeat = this.receiveBuffer[++this.readPos];
					this.state.bidResult = this.receiveBuffer[++this.readPos];
					this.state.bidNextSeat = this.receiveBuffer[++this.readPos];
					if (this.state.bidResult > 0) {
						if (this.state.bottomCards == null) {
							this.state.bottomCards = new byte[3];
						}

						this.state.bottomCards[0] = this.receiveBuffer[++this.readPos];
						this.state.bottomCards[1] = this.receiveBuffer[++this.readPos];
						this.state.bottomCards[2] = this.receiveBuffer[++this.readPos];
					}
					break;
				// Reply to sendDouble; on success it stores the replying seat.
				case 24:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.appendLog("0x18状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					this.state.doubleReplySeat = this.receiveBuffer[++this.readPos];
					break;
				// Double broadcast: seat, result and next seat.
				case 25:
					this.state.doubleSeat = this.receiveBuffer[++this.readPos];
					this.state.doubleResult = this.receiveBuffer[++this.readPos];
					this.state.doubleNextSeat = this.receiveBuffer[++this.readPos];
					break;
				// Reply to sendFriendChanges; only the status is checked.
				case 32:
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.state.failed = true;
						this.state.errorText = "出错";
						this.appendLog("0x20状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
					}
					break;
				// Broadcast of a sendPhrase: the seat and phrase index.
				case 33:
					this.state.phraseSeat = this.receiveBuffer[++this.readPos];
					this.state.phraseIndex = this.receiveBuffer[++this.readPos];
					break;
				// Reply to sendUserQuery. Each of userCount rows holds an int, a byte, an int, two
				// shorts, a UTF-16 name, a byte-length text and a byte.
				case 34: {
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.appendLog("0x22状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					this.state.userCount = (short) this.readShort();
					// Both tables are replaced by new arrays sized to userCount.
					this.state.friendRows = new int[this.state.userCount][7];
					this.state.userRows = new String[this.state.userCount][2];
					// the first rows up to this count get their flag set
					short flaggedCount = (short) this.readShort();

					for (int i1 = 0; i1 < this.state.userCount; ++i1) {
						this.state.friendRows[i1][0] = this.readInt();
						this.state.friendRows[i1][1] = this.receiveBuffer[++this.readPos];
						this.state.friendRows[i1][2] = this.readInt();
						this.state.friendRows[i1][3] = this.readShort();
						this.state.friendRows[i1][4] = this.readShort();
						int nameLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.userRows[i1][0] = this.readUtf16(this.readPos, nameLen);
						this.readPos += nameLen;
						int textLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.userRows[i1][1] = this.readString(this.readPos, textLen);
						this.readPos += textLen;
						this.state.friendRows[i1][5] = this.receiveBuffer[++this.readPos];
						if (i1 < flaggedCount) {
							this.state.friendRows[i1][6] = 1;
						}
					}
					break;
				}
				// Reply to command 100 from sendRegister; status 1 means the name is taken.
				case 100:
					if (this.receiveBuffer[this.readPos + 2] == 1) {
						this.state.failed = true;
						this.state.errorText = "用户名已经被注册";
						if (this.debug) {
							this.appendLog("0x64状态码:0x");
							this.log(Integer.toHexString(this.readShort()));
						}
						break;
					}
					// falls through: otherwise the reply is read like a login reply
				case 101:
					// Reply to sendLogin; status 1 means bad credentials. Otherwise a row count
					// follows. Each row holds four bytes joined as dotted decimal text, a short as
					// decimal text, a UTF-16 name and four skipped text fields; a count of 0 is
					// reported as a failure.
					if (this.receiveBuffer[this.readPos + 2] == 1) {
						this.state.failed = true;
						this.state.errorText = "用户名或密码错误";
						if (this.debug) {
							this.appendLog("0x65状态码:0x");
							this.log(Integer.toHexString(this.readShort()));
						}
					} else {
						// Moves to byte 13, past the command and the two status bytes.
						this.readPos += 3;
						if (this.receiveBuffer[this.readPos] != 0) {
							byte count = this.receiveBuffer[this.readPos];
							this.state.lobbyRows = new String[count][3];

							for (byte row = 0; row < count; ++row) {
								this.state.lobbyRows[row][0] = new StringBuffer().append(this.receiveBuffer[++this.readPos] & 255).append(".").append(this.receiveBuffer[++this.readPos] & 255).append(".").append(this.receiveBuffer[++this.readPos] & 255).append(".").append(this.receiveBuffer[++this.readPos] & 255).toString();
								this.state.lobbyRows[row][1] = Integer.toString(this.readShort());
								int nameLen = this.receiveBuffer[++this.readPos] & 255;
								this.state.lobbyRows[row][2] = this.readUtf16(this.readPos, nameLen);
								this.readPos += nameLen;
								// four more length-prefixed fields are skipped
								int skipLen = this.receiveBuffer[++this.readPos] & 255;
								this.readPos += skipLen;
								skipLen = this.receiveBuffer[++this.readPos] & 255;
								this.readPos += skipLen;
								skipLen = this.receiveBuffer[++this.readPos] & 255;
								this.readPos += skipLen;
								skipLen = this.receiveBuffer[++this.readPos] & 255;
								this.readPos += skipLen;
							}
							break;
						}

						this.state.failed = true;
						this.state.errorText = "服务暂停，请稍候再试";
					}
					break;
				// Reply to sendRankingQuery: count rows, each with one skipped byte, a UTF-16
				// name, a byte, a text, an int, two shorts and a byte. The arrays have one extra
				// row, filled only when readPos is still below packetLength minus 2. It uses a
				// different layout with no skipped byte and "--" as its text.
				case 102: {
					if (this.receiveBuffer[this.readPos + 2] > 0) {
						this.state.failed = true;
						this.state.errorText = "程序错误";
						if (this.debug) {
							this.appendLog("0x66状态码:0x");
							this.log(Integer.toHexString(this.readShort()));
						}
						break;
					}

					this.readPos += 3;
					byte count = this.receiveBuffer[this.readPos];
					this.state.rankingRows = new int[count + 1][6];
					this.state.rankingNames = new String[count + 1][2];

					for (byte row = 0; row < count; ++row) {
						++this.readPos;
						int nameLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.rankingNames[row][0] = this.readUtf16(this.readPos, nameLen);
						this.readPos += nameLen;
						this.state.rankingRows[row][1] = this.receiveBuffer[++this.readPos];
						int textLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.rankingNames[row][1] = this.readString(this.readPos, textLen);
						this.readPos += textLen;
						this.state.rankingRows[row][2] = this.readInt();
						this.state.rankingRows[row][3] = this.readShort();
						this.state.rankingRows[row][4] = this.readShort();
						this.state.rankingRows[row][5] = this.receiveBuffer[++this.readPos];
					}

					if (this.readPos < this.packetLength - 2) {
						int nameLen = this.receiveBuffer[++this.readPos] & 255;
						this.state.rankingNames[count][0] = this.readUtf16(this.readPos, nameLen);
						this.readPos += nameLen;
						this.state.rankingNames[count][1] = "--";
						this.state.rankingRows[count][0] = this.receiveBuffer[++this.readPos];
						this.state.rankingRows[count][2] = this.readInt();
						this.state.rankingRows[count][3] = this.readShort();
						this.state.rankingRows[count][4] = this.readShort();
						this.state.rankingRows[count][5] = this.receiveBuffer[++this.readPos];
					}
					break;
				}
				// Reply to sendVerify: the UTF-16 name, a text that is read and dropped, gender,
				// and a final byte-length text.
				case 103: {
					this.readPos += 2;
					if (this.receiveBuffer[this.readPos] != 0) {
						this.readPos -= 2;
						this.state.failed = true;
						this.state.errorText = "用户名或密码错误";
						this.appendLog("0x67状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
						break;
					}

					int nameLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.playerName = this.readUtf16(this.readPos, nameLen);
					this.readPos += nameLen;
					int skipLen = this.receiveBuffer[++this.readPos] & 255;
					this.readString(this.readPos, skipLen);
					this.readPos += skipLen;
					this.state.gender = this.receiveBuffer[++this.readPos];
					int qqLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.playerQQ = this.readString(this.readPos, qqLen);
					break;
				}
				// Reply to sendProfile; only the status is checked.
				case 104:
					if (this.receiveBuffer[this.readPos + 2] != 0) {
						this.state.failed = true;
						this.state.errorText = "用户名或密码错误";
						this.appendLog("0x68状态码:0x");
						this.log(Integer.toHexString(this.readShort()));
					}
					break;
				default:
					break;
			}

			// Slot list used by replies 4, 5, 12, 6 and 19: a seat count, then one record per seat
			// naming its house and slot. Both arrays are rebuilt with tableCount houses of three
			// slots, so tableCount must be set by this or an earlier packet, and each house byte
			// must be below it.
			if (readSlots) {
				this.state.seatCount = (byte) this.readShort();
				this.state.slotStats = new int[this.state.tableCount][3][7];
				this.state.slotProfiles = new String[this.state.tableCount][3][2];

				for (int i1 = 0; i1 < this.state.seatCount; ++i1) {
					byte house = this.receiveBuffer[++this.readPos];
					byte slot = this.receiveBuffer[++this.readPos];
					this.state.slotStats[house][slot][0] = this.readInt();
					this.state.slotStats[house][slot][1] = this.receiveBuffer[++this.readPos];
					this.state.slotStats[house][slot][2] = this.receiveBuffer[++this.readPos];
					this.state.slotStats[house][slot][3] = this.readInt();
					this.state.slotStats[house][slot][4] = this.readShort();
					this.state.slotStats[house][slot][5] = this.readShort();
					int nameLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.slotProfiles[house][slot][0] = this.readUtf16(this.readPos, nameLen);
					this.readPos += nameLen;
					int textLen = this.receiveBuffer[++this.readPos] & 255;
					this.state.slotProfiles[house][slot][1] = this.readString(this.readPos, textLen);
					this.readPos += textLen;
					this.state.slotStats[house][slot][6] = this.receiveBuffer[++this.readPos];
				}
			}
		}

		// Called outside the lock for every packet, errors included, so the listener can lock
		// state itself.
		this.listener.handleServerEvent();
		// A pending close takes effect only after the listener has seen the current packet;
		// closing makes readLoop end without reporting a loss.
		if (this.closePending) {
			this.closing = true;
			this.closePending = false;
			this.close();
		}

	}

	/**
	 * Searches a hand sorted high to low, upward from the end, for four equal ranks above minCard,
	 * and returns {2, i, i+1, i+2, i+3} with i the lowest index. Example: ranks [9,7,7,7,7,3] with
	 * minCard 5 give {2,1,2,3,4}. Failing that, it returns {1,0,1} when the two highest cards both
	 * have 4 in their upper nibble, else {0}.
	 */
	final byte[] findBomb(byte[] cards, byte minCard, byte len) {
		byte[] result = new byte[5];
		result[0] = 2;
		byte i = (byte) (len - 1);

		while (i > -1 && (cards[i] & 15) <= minCard) {
			--i;
		}

		byte cardCount = 1;

		for (; i > -1; --i) {
			if ((cards[i] & 15) == (cards[i + 1] & 15)) {
				++cardCount;
				if (cardCount > 3) {
					result[1] = i;
					result[2] = (byte) (i + 1);
					result[3] = (byte) (i + 2);
					result[4] = (byte) (i + 3);
					return result;
				}
			} else {
				cardCount = 1;
			}
		}

		if (cards[0] >> 4 == 4 && cards[1] >> 4 == 4) {
			return new byte[]{1, 0, 1};
		} else {
			return new byte[]{0};
		}
	}

	/**
	 * Takes the big-endian session id from bytes 1 to 4 of a received packet and copies those
	 * bytes into sendBuffer's header, so later sends carry them. readLoop calls it only while
	 * state.sessionId is 0.
	 */
	private void adoptSession() {
		this.state.sessionId = (this.receiveBuffer[1] << 24 & -16777216) + (this.receiveBuffer[2] << 16 & 16711680) + (this.receiveBuffer[3] << 8 & 0xff00) + (this.receiveBuffer[4] & 255);
		this.sendBuffer[1] = this.receiveBuffer[1];
		this.sendBuffer[2] = this.receiveBuffer[2];
		this.sendBuffer[3] = this.receiveBuffer[3];
		this.sendBuffer[4] = this.receiveBuffer[4];
	}

	/**
	 * Returns 8 for groupSize 2, or 9 for groupSize 3, when ascending cards split into groups of
	 * equal rank, each group one rank above the previous. Example: [4,4,5,5,6,6] gives 8. A count
	 * not divisible by groupSize, a mixed group or a gap gives 0.
	 */
	private final byte checkGroups(byte[] cards, byte groupSize) {
		byte count = (byte) cards.length;
		if (count % groupSize != 0) {
			return 0;
		}

		byte expectedFirst = (byte) (cards[0] & 15);
		byte groupCount = (byte) (count / groupSize);
		byte group;

		for (group = 0; group < groupCount; ++group) {
			if (expectedFirst != (cards[group * groupSize] & 15)) {
				// Zeroing group makes the group == groupCount check below fail.
				group = 0;
				break;
			}

			for (byte i = 1; i < groupSize; ++i) {
				if ((cards[group * groupSize + i - 1] & 15) != (cards[group * groupSize + i] & 15)) {
					return 0;
				}
			}

			expectedFirst = (byte) ((cards[group * groupSize] & 15) + 1);
		}

		if (group == groupCount) {
			if (groupSize == 2) {
				return 8;
			}

			if (groupSize == 3) {
				return 9;
			}
		}

		return 0;
	}

	/**
	 * Closes the streams and the socket, ignoring errors, and drops sendBuffer, which neither
	 * connect nor reconnect recreates. It does not set closing itself; handlePacket sets it before
	 * calling this.
	 */
	public void close() {
		try {
			if (this.input != null) {
				this.input.close();
				this.input = null;
			}

			if (this.output != null) {
				this.output.close();
				this.output = null;
			}

			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Exception e) {
		}

		this.sendBuffer = null;
	}

	/**
	 * Parses the port from text, which throws NumberFormatException for text that is not a number,
	 * then starts a connection thread through reconnect.
	 */
	public void connect(String host, String port) {
		this.log("重连网络");
		this.host = host;
		this.port = Integer.parseInt(port);
		this.reconnect();
	}

	/**
	 * Sorts array[l..r] in place by rank, the low four bits, highest first; equal ranks end in no
	 * set order. l + r >> 1 means (l + r) / 2, because + binds tighter than >>. Example: ranks
	 * [3,9,5] become [9,5,3].
	 */
	private void quickSort(byte[] array, int l, int r) {
		int i = l;
		int j = r;
		if (r > l) {
			int pivot = array[l + r >> 1] & 15;

			while (i <= j) {
				while (i < r && (array[i] & 15) > pivot) {
					++i;
				}

				while (j > l && (array[j] & 15) < pivot) {
					--j;
				}

				if (i <= j) {
					byte temp = array[i];
					array[i] = array[j];
					array[j] = temp;
					++i;
					--j;
				}
			}

			if (l < j) {
				this.quickSort(array, l, j);
			}

			if (i < r) {
				this.quickSort(array, i, r);
			}

		}
	}

	/**
	 * When connected, marks the shutdown as deliberate and closes everything, so the old readLoop
	 * ends without a loss report. In every case it then starts a new thread that runs run.
	 */
	public void reconnect() {
		if (this.connected) {
			this.closing = true;

			try {
				if (this.output != null) {
					this.output.close();
					this.output = null;
				}

				if (this.input != null) {
					this.input.close();
					this.input = null;
				}

				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
				}
			} catch (Exception e) {
			}
		}

		(new Thread(this)).start();
	}

	final void appendLog(String s) {
	}

	final void log(String message) {
	}

	/**
	 * Called by sendPacket, so any send attempt postpones the next heartbeat.
	 */
	private void resetIdle() {
		this.idleCount = 0;
	}

	/**
	 * Loops until available() reports -1 or a read throws; closing the stream from another thread
	 * is how reconnect, disconnect and close end it.
	 */
	private void readLoop() {
		// this connection's stream: reconnect may open the next connection while this loop sleeps
		DataInputStream in = new DataInputStream(this.input);
		try {
			while (true) {
				int available = in.available();
				if (available == -1) {
					break;
				}

				// With no data it sleeps and counts idle polls. The count is reset here after a
				// heartbeat, because sendHeartbeat writes directly and does not go through
				// sendPacket.
				if (available == 0) {
					Thread.sleep(this.pollDelay);
					++this.idleCount;
					if (this.idleCount > this.idleLimit) {
						this.sendHeartbeat();
						this.idleCount = 0;
					}
					continue;
				}

				// one whole packet: the header, then the rest of the length it names; a packet that
				// came in parts is put together, and the next one stays in the stream
				in.readFully(this.receiveBuffer, 0, 10);
				// The big-endian length in bytes 8 and 9 includes the header. Example: bytes 0x01
				// and 0x2C give 300, so 290 more bytes are read.
				this.packetLength = (this.receiveBuffer[8] << 8 & 0xff00) + (this.receiveBuffer[9] & 255);
				// The 10 header bytes already read are carried into the larger buffer.
				if (this.packetLength > this.receiveBuffer.length) {
					byte[] header = this.receiveBuffer;
					this.receiveBuffer = new byte[this.packetLength];
					System.arraycopy(header, 0, this.receiveBuffer, 0, 10);
				}

				in.readFully(this.receiveBuffer, 10, this.packetLength - 10);
				int read = this.packetLength;
				if (this.state.sessionId == 0) {
					this.adoptSession();
				}

				if (read != this.packetLength && read < 3) {
					if (this.debug) {
						this.log(new StringBuffer().append("丢掉包,包长度:").append(read).toString());
					}
					continue;
				}

				// A packet whose first byte is not the version 34 set in the constructor is
				// dropped; the stream stays aligned because its full length was already consumed.
				if (this.receiveBuffer[0] != 34) {
					if (this.debug) {
						this.log("协议版本不正确:");
					}
					continue;
				}

				// handlePacket sees the length without the header and starts at byte 10, the
				// command byte.
				this.packetLength -= 10;
				this.readPos = 10;
				this.handlePacket();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.debug) {
				this.log(new StringBuffer().append("网络错误而程序处理错误").append(e.toString()).toString());
			}
		} finally {
			// a loop that reconnect ended must not mark the new connection as closed
			if (!this.closing) {
				this.connected = false;
			}
			if (this.debug) {
				this.log("断开服务器了");
			}

			// report the lost connection unless it was closed on purpose
			if (!this.closing) {
				// readPos 0 with byte 0 set to 0 routes handlePacket to case 0, which sets failed
				// for the listener.
				this.readPos = 0;
				this.receiveBuffer[0] = 0;
				this.handlePacket();
			} else {
				// Clears the deliberate-close mark that this loop has consumed.
				this.closing = false;
			}
		}
	}

	/**
	 * Reads len bytes after start, one char per byte, without moving readPos. Bytes above 127
	 * sign-extend to chars from U+FF80 upward, and any exception, such as reading past the buffer,
	 * yields an empty string.
	 */
	private final String readString(int start, int len) {
		try {
			int i = start;
			this.textBuffer.delete(0, this.textBuffer.length());

			for (int j = 0; j < len; ++j) {
				this.textBuffer.append((char) this.receiveBuffer[++i]);
			}

			return this.textBuffer.toString().substring(0, len);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Big-endian int from the four bytes after readPos, which advances by 4. The masks undo the
	 * sign extension of each byte; e.g. bytes 0x00,0x00,0x01,0xF4 give 500.
	 */
	private final int readInt() {
		return (this.receiveBuffer[++this.readPos] << 24 & -16777216) + (this.receiveBuffer[++this.readPos] << 16 & 16711680) + (this.receiveBuffer[++this.readPos] << 8 & 0xff00) + (this.receiveBuffer[++this.readPos] & 255);
	}

	/**
	 * Unsigned big-endian value from 0 to 65535 taken from the two bytes after readPos. Callers
	 * cast to short where the field is signed; e.g. bytes 0xFF,0xFE give 65534, or -2 after the
	 * cast.
	 */
	private final int readShort() {
		return (this.receiveBuffer[++this.readPos] << 8 & 0xffff) + (this.receiveBuffer[++this.readPos] & 255);
	}

	/**
	 * len is a byte count, halved to a char count, so an odd length leaves its last byte unread.
	 * Each char is two bytes, high byte first, and the cast to char keeps the low 16 bits, so a
	 * negative high byte still gives the intended char. Any exception yields an empty string.
	 */
	private String readUtf16(int start, int len) {
		try {
			len >>= 1;
			int idx = start;
			this.textBuffer.delete(0, this.textBuffer.length());

			for (int i = 0; i < len; ++i) {
				this.textBuffer.append((char) ((this.receiveBuffer[++idx] << 8) + (this.receiveBuffer[++idx] & 255)));
			}

			return this.textBuffer.toString().substring(0, len);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * connected is cleared first, so sends made while the socket opens are refused. The outcome
	 * goes to handlePacket as code 1 or -1 in byte 0; on success byte 0 is reset and this thread
	 * stays in readLoop until the connection ends.
	 */
	public void run() {
		this.connected = false;

		try {
			this.openConnection();
			this.connected = true;
			this.receiveBuffer[0] = 1;
		} catch (Exception e) {
			this.receiveBuffer[0] = -1;
		} finally {
			this.readPos = 0;
			this.handlePacket();
		}

		if (this.connected) {
			this.receiveBuffer[0] = 0;
			this.readLoop();
		}

	}

	/**
	 * Writes the first packetLen bytes of sendBuffer, whose header the caller has already filled.
	 * It returns false when not connected or when the write fails, without closing anything. As a
	 * byte, the length must stay below 128.
	 */
	private boolean sendPacket(byte packetLen) {
		if (this.debug) {
			this.log(new StringBuffer().append("send cmd:0x").append(Integer.toHexString(this.sendBuffer[10])).toString());
		}

		this.resetIdle();
		if (!this.connected) {
			return false;
		} else {
			try {
				this.output.write(this.sendBuffer, 0, packetLen);
				this.output.flush();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Sends one 16-byte command 32 packet per key: the key parsed as a decimal int in big-endian
	 * order, then the low byte of its Integer value. A key that is not a decimal string, or a
	 * value that is not an Integer, throws. Send results are ignored, and the method returns true.
	 */
	public boolean sendFriendChanges(Hashtable friends) {
		this.sendBuffer[10] = 32;
		this.sendBuffer[8] = 0;
		this.sendBuffer[9] = 16;
		Enumeration e = friends.keys();

		while (e.hasMoreElements()) {
			this.sendBuffer[7] = ++this.sequence;
			String userId = (String) e.nextElement();
			int value = Integer.parseInt(userId);
			this.sendBuffer[11] = (byte) (value >> 24 & 255);
			this.sendBuffer[12] = (byte) (value >> 16 & 255);
			this.sendBuffer[13] = (byte) (value >> 8 & 255);
			this.sendBuffer[14] = (byte) (value & 255);
			this.sendBuffer[15] = (byte) ((Integer) friends.get(userId)).intValue();
			this.sendPacket((byte) 16);
		}

		return true;
	}

	/**
	 * Same steps as the other small senders: bump the sequence, write the command at byte 10 and
	 * any arguments after it, then store the final position as the total length in bytes 8 and 9,
	 * here 11.
	 */
	public boolean sendLeave() {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 12;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 22 with one choice byte, 12 bytes in all.
	 */
	public boolean sendBid(byte choice) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 22;
		this.sendBuffer[pos++] = choice;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 24 with one choice byte, 12 bytes in all.
	 */
	public boolean sendDouble(byte choice) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 24;
		this.sendBuffer[pos++] = choice;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 103, then the username as UTF-16 and the password one byte per char. The writers
	 * start after the given position, and each field moves pos to its own last byte; the final ++
	 * turns that index into a length. Example: username "ab" and password "xyz" take pos from 10
	 * to 15, then 19, then 20, giving a 20-byte packet.
	 */
	public boolean sendVerify(String username, String password) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos] = 103;
		this.writeUtf16(username, pos);
		pos += (byte) (1 + (username.length() << 1));
		this.writeString(password, pos);
		pos += (byte) (1 + password.length());
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 20 with no arguments, written directly as 11 bytes. Unlike sendPacket it throws on
	 * failure, and readLoop's catch then treats that as a lost connection.
	 */
	private void sendHeartbeat() throws Exception {
		if (!this.connected) {
			return;
		}

		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[10] = 20;
		this.sendBuffer[8] = 0;
		this.sendBuffer[9] = 11;
		this.output.write(this.sendBuffer, 0, 11);
		this.output.flush();
	}

	/**
	 * Command 4 carrying only the password text. Example: a 6-char password gives 10 + 7 + 1 = 18
	 * bytes.
	 */
	public boolean sendEnterLobby(String password) {
		this.sendBuffer[7] = ++this.sequence;
		byte pos = 10;
		this.sendBuffer[pos] = 4;
		this.writeString(password, pos);
		pos += (byte) (1 + password.length());
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 5 with the room byte, 12 bytes in all.
	 */
	public boolean sendEnterRoom(byte room) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 5;
		this.sendBuffer[pos++] = room;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 6 with table and seat, 13 bytes in all.
	 */
	public boolean sendSit(byte table, byte seat) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 6;
		this.sendBuffer[pos++] = table;
		this.sendBuffer[pos++] = seat;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Same shutdown as reconnect, without starting a new thread; it does nothing when not
	 * connected.
	 */
	public void disconnect() {
		if (this.connected) {
			this.closing = true;

			try {
				if (this.output != null) {
					this.output.close();
					this.output = null;
				}

				if (this.input != null) {
					this.input.close();
					this.input = null;
				}

				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Command 9 with no arguments; the constant length 11 equals pos after the command.
	 */
	public boolean sendRoomQuery() {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 9;
		this.sendBuffer[8] = 0;
		this.sendBuffer[9] = 11;
		return this.sendPacket(pos);
	}

	/**
	 * Command 8 with table and seat, 13 bytes in all.
	 */
	public boolean sendStand(byte table, byte seat) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 8;
		this.sendBuffer[pos++] = table;
		this.sendBuffer[pos++] = seat;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 101, then fixed bytes 11 and 32 at positions 11 and 12, then the UTF-16 username and
	 * the password. writeUtf16 starts after pos 12, so the 32 stays. Example: username "ab" and
	 * password "xyz" take pos from 12 to 17, then 21, then 22.
	 */
	public boolean sendLogin(String username, String password) {
		this.sendBuffer[7] = ++this.sequence;
		byte pos = 10;
		this.sendBuffer[pos++] = 101;
		this.sendBuffer[pos++] = 11;
		this.sendBuffer[pos] = 32;
		this.writeUtf16(username, pos);
		pos = (byte) (pos + (1 + (username.length() << 1)));
		this.writeString(password, pos);
		pos += (byte) (1 + password.length());
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 14 and the pattern type; for a type above 0 the card count and card bytes follow.
	 * Example: type 4 with two cards gives 10 + 1 + 1 + 1 + 2 = 15 bytes.
	 */
	public boolean sendPlay(byte type, byte[] cards) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 14;
		this.sendBuffer[pos++] = type;
		if (type > 0) {
			this.sendBuffer[pos++] = (byte) cards.length;

			for (byte i = 0; i < (byte) cards.length; ++i) {
				this.sendBuffer[pos++] = cards[i];
			}
		}

		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 100 with the same fixed bytes as sendLogin, then username, password, gender and a
	 * last text. After the password, pos points at its last byte, so ++pos puts gender right after
	 * it, and writeString then starts after gender.
	 */
	public boolean sendRegister(String username, String password, byte gender, String qq) {
		this.sendBuffer[7] = ++this.sequence;
		byte pos = 10;
		this.sendBuffer[pos++] = 100;
		this.sendBuffer[pos++] = 11;
		this.sendBuffer[pos] = 32;
		this.writeUtf16(username, pos);
		pos = (byte) (pos + (1 + (username.length() << 1)));
		this.writeString(password, pos);
		pos = (byte) (pos + (1 + password.length()));
		this.sendBuffer[++pos] = gender;
		this.writeString(qq, pos);
		pos = (byte) (pos + (1 + qq.length()));
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 11 with no arguments, 11 bytes.
	 */
	public boolean sendReady() {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 11;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 102 with a UTF-16 name. Example: a 3-char name takes pos from 10 to 17, then 18
	 * bytes in all.
	 */
	public boolean sendRankingQuery(String name) {
		this.sendBuffer[7] = ++this.sequence;
		byte pos = 10;
		this.sendBuffer[pos] = 102;
		this.writeUtf16(name, pos);
		pos = (byte) (pos + (1 + (name.length() << 1)));
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 33 with a phrase index; a command 33 packet from the server reports the seat and the
	 * index.
	 */
	public boolean sendPhrase(byte phrase) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 33;
		this.sendBuffer[pos++] = phrase;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 104: password, a gender byte placed right after it, then a last text, in the same
	 * layout as the tail of sendRegister.
	 */
	public boolean sendProfile(String password, byte gender, String qq) {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos] = 104;
		this.writeString(password, pos);
		pos += (byte) (1 + password.length());
		this.sendBuffer[++pos] = gender;
		this.writeString(qq, pos);
		pos += (byte) (1 + qq.length());
		++pos;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	/**
	 * Command 34 with no arguments, 11 bytes.
	 */
	public boolean sendUserQuery() {
		byte pos = 10;
		this.sendBuffer[7] = ++this.sequence;
		this.sendBuffer[pos++] = 34;
		this.sendBuffer[8] = (byte) (pos >> 8 & 255);
		this.sendBuffer[9] = (byte) (pos & 255);
		return this.sendPacket(pos);
	}

	// writes a length byte and one byte per char right after pos
	private final void writeString(String text, int pos) {
		int len = text.length();
		// Only the low byte of the length and of each char is written, so chars above U+00FF keep
		// just their low byte.
		this.sendBuffer[++pos] = (byte) (len & 255);

		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			this.sendBuffer[++pos] = (byte) (ch & 255);
		}

	}

	// writes a byte-length and two bytes per char right after pos
	private final void writeUtf16(String text, int pos) {
		int len = text.length();
		// The length byte counts bytes, twice the char count, matching readUtf16. Example: "abc"
		// is written as 6 followed by 00 61 00 62 00 63.
		this.sendBuffer[++pos] = (byte) (len << 1 & 255);

		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			this.sendBuffer[++pos] = (byte) (ch >>> 8 & 255);
			this.sendBuffer[++pos] = (byte) (ch & 255);
		}

	}
}
