import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the game's server, which can't be had: a plain in-memory server that speaks the
 * wire protocol as PacketClient reads and writes it (shared/PROTOCOL.md). It serves accounts,
 * lobbies, rooms of 27 tables, seats, users and friends and notices; StandInTable plays the hands.
 * Bots are users of its own that sit at some tables from the start. Each line typed on its
 * standard input goes to every connected client as a notice.
 * Start: java -cp target/classes StandInServer [port]
 */
public class StandInServer {
	static final int TABLES = 27;
	static final String[] LOBBY_NAMES = { "电信大厅", "网通大厅" };
	static final String[] ROOM_NAMES = { "新手房", "高手房" };

	final int port;
	final List<User> users = new ArrayList<User>();
	final List<Conn> conns = new ArrayList<Conn>();
	/** Session id (header bytes 1-4) to the user its last register, login or check named. */
	final Map<Integer, User> sessions = new HashMap<Integer, User>();
	private int lastSession;
	final StandInTable[][] rooms = new StandInTable[ROOM_NAMES.length][TABLES];
	final Timer timer = new Timer(true);
	private ServerSocket serverSocket;

	/** One account; a bot is a user of the stand-in itself, always seated and never connected. */
	static class User {
		int id;
		String name;
		String password;
		String qq;
		int gender;
		int score;
		int wins;
		int games;
		int level;
		boolean bot;
		Set<Integer> friends = new HashSet<Integer>();
		int room = -1;
		StandInTable table;
		int seat = -1;
		Conn conn;
	}

	public StandInServer(int port) {
		this.port = port;
		for (int r = 0; r < ROOM_NAMES.length; r++) {
			for (int t = 0; t < TABLES; t++) {
				rooms[r][t] = new StandInTable(this, r, t);
			}
		}
		// bots by room, table and seat: tables 0, 2 and 4 of the first room have one free seat
		int[][] botSeats = { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 2, 0 }, { 0, 2, 1 }, { 0, 3, 0 }, { 0, 4, 0 }, { 0, 4, 1 },
				{ 0, 6, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 1, 1, 0 } };
		for (int i = 0; i < botSeats.length; i++) {
			User bot = addUser("机器人" + (i + 1), "", i % 2, "10000" + i);
			bot.bot = true;
			bot.score = 100 - i * 10;
			bot.level = 1;
			bot.room = botSeats[i][0];
			bot.table = rooms[bot.room][botSeats[i][1]];
			bot.seat = botSeats[i][2];
			bot.table.seats[bot.seat] = bot;
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 6666);
		server.start();
		System.out.println("stand-in server on port " + server.port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			server.notice(line);
		}
		// without a console the server keeps running until it is killed
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						Conn conn = new Conn(serverSocket.accept());
						synchronized (StandInServer.this) {
							conns.add(conn);
						}
						conn.start();
					}
				} catch (IOException e) {
					// the server socket was closed
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	/** Closes the listening socket and every connection, as a server that goes away. */
	public synchronized void stop() throws IOException {
		serverSocket.close();
		for (Conn conn : new ArrayList<Conn>(conns)) {
			conn.socket.setSoLinger(true, 0);
			conn.socket.close();
		}
		timer.cancel();
	}

	/** Sends a notice (21) to every connected client. */
	public synchronized void notice(String text) {
		for (Conn conn : conns) {
			conn.send(new Out(21, 0).utf16(text));
		}
	}

	User addUser(String name, String password, int gender, String qq) {
		User user = new User();
		user.id = users.size() + 1;
		user.name = name;
		user.password = password;
		user.gender = gender;
		user.qq = qq;
		users.add(user);
		return user;
	}

	User findUser(String name) {
		for (User user : users) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	/** The user when the password is theirs; bots have none to log in with. */
	User account(User user, String password) {
		return user == null || user.bot || !user.password.equals(password) ? null : user;
	}

	/** The SEATS block: every taken seat of a room. */
	void writeSeats(Out out, int room) {
		List<User> seated = new ArrayList<User>();
		for (StandInTable table : rooms[room]) {
			for (User user : table.seats) {
				if (user != null) {
					seated.add(user);
				}
			}
		}
		out.u16(seated.size());
		for (User user : seated) {
			out.u8(user.table.index).u8(user.seat);
			writePlayer(out, user);
		}
	}

	void writePlayer(Out out, User user) {
		out.i32(user.id).u8(0).u8(user.gender).i32(user.score).u16(user.wins).u16(user.games).utf16(user.name).str(user.qq)
				.u8(user.level);
	}

	/** Sends to every connected user in a room but one. */
	void sendRoom(int room, User except, Out out) {
		for (User user : users) {
			if (user != except && user.room == room && user.conn != null) {
				user.conn.send(out);
			}
		}
	}

	/** Frees the user's seat, ending a hand in play, and tells the room (16, kind 0). */
	int standUp(User user) {
		if (user.table == null) {
			return 0;
		}
		StandInTable table = user.table;
		int seat = user.seat;
		table.seats[seat] = null;
		user.table = null;
		user.seat = -1;
		int lost = table.left(seat, user);
		sendRoom(user.room, user, new Out(16, 0).u8(0).u8(0).u8(table.index).u8(seat));
		return lost;
	}

	/** Binds the request's session to the user, or a new session where it carried none; gives the session. */
	int bind(int session, User user) {
		if (session == 0) {
			session = ++lastSession;
		}
		sessions.put(session, user);
		return session;
	}

	Out loginReply(int type, int session) {
		Out out = new Out(type, session).u8(0).u8(0).u8(LOBBY_NAMES.length);
		for (String lobby : LOBBY_NAMES) {
			out.u8(127).u8(0).u8(0).u8(1).u16(port).utf16(lobby).str("").str("").str("").str("");
		}
		return out;
	}

	/** A packet to send: the 10-byte header, then the type and the body. */
	static class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Out(int type, int session) {
			u8(34).i32(session).u8(1).u8(0).u8(0).u16(0).u8(type);
		}

		Out u8(int v) {
			bytes.write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v >> 8).u8(v);
		}

		Out i32(int v) {
			return u16(v >> 16).u16(v);
		}

		Out utf16(String s) {
			u8(s.length() * 2);
			for (int i = 0; i < s.length(); i++) {
				u16(s.charAt(i));
			}
			return this;
		}

		Out str(String s) {
			u8(s.length());
			for (int i = 0; i < s.length(); i++) {
				u8(s.charAt(i));
			}
			return this;
		}

		Out cards(int[] cards) {
			for (int card : cards) {
				u8(card);
			}
			return this;
		}

		byte[] toBytes() {
			byte[] a = bytes.toByteArray();
			a[8] = (byte) (a.length >> 8);
			a[9] = (byte) a.length;
			return a;
		}
	}

	/** A received packet, read from byte 11 on. */
	static class In {
		final byte[] a;
		int pos = 11;

		In(byte[] a) {
			this.a = a;
		}

		int u8() {
			return a[pos++] & 255;
		}

		int i32() {
			return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
		}

		String utf16() {
			char[] chars = new char[u8() / 2];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) ((u8() << 8) | u8());
			}
			return new String(chars);
		}

		String str() {
			char[] chars = new char[u8()];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) u8();
			}
			return new String(chars);
		}

		int[] cards(int count) {
			int[] cards = new int[count];
			for (int i = 0; i < count; i++) {
				cards[i] = u8();
			}
			return cards;
		}
	}

	/**
	 * One client. A sender thread writes each packet with one write and flush and waits 200 ms
	 * before the next, as shared/PROTOCOL.md asks.
	 */
	class Conn extends Thread {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		User user;

		Conn(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		void send(Out out) {
			queue.add(out.toBytes());
		}

		public void run() {
			Thread sender = new Thread() {
				public void run() {
					try {
						OutputStream out = socket.getOutputStream();
						while (true) {
							out.write(queue.take());
							out.flush();
							Thread.sleep(200L);
						}
					} catch (Exception e) {
						// the connection is gone
					}
				}
			};
			sender.setDaemon(true);
			sender.start();
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[10];
				while (true) {
					in.readFully(header);
					byte[] packet = new byte[((header[8] & 255) << 8) | (header[9] & 255)];
					System.arraycopy(header, 0, packet, 0, 10);
					in.readFully(packet, 10, packet.length - 10);
					synchronized (StandInServer.this) {
						handle(packet);
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				sender.interrupt();
				synchronized (StandInServer.this) {
					conns.remove(this);
					if (user != null && user.conn == this) {
						standUp(user);
						user.conn = null;
						user.room = -1;
					}
					StandInServer.this.notifyAll();
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handle(byte[] packet) {
			In in = new In(packet);
			int session = ((packet[1] & 255) << 24) | ((packet[2] & 255) << 16) | ((packet[3] & 255) << 8) | (packet[4] & 255);
			int cmd = packet[10] & 255;
			switch (cmd) {
				case 100: {
					in.pos = 13;
					String name = in.utf16();
					String password = in.str();
					int gender = in.u8();
					String qq = in.str();
					if (findUser(name) != null) {
						send(new Out(100, 0).u8(0).u8(1));
						break;
					}
					send(loginReply(100, bind(session, addUser(name, password, gender, qq))));
					break;
				}
				case 101: {
					in.pos = 13;
					User found = account(findUser(in.utf16()), in.str());
					if (found == null) {
						send(new Out(101, 0).u8(0).u8(1));
						break;
					}
					send(loginReply(101, bind(session, found)));
					break;
				}
				case 102: {
					String name = in.utf16();
					List<User> ranked = new ArrayList<User>(users);
					ranked.sort((a, b) -> b.score - a.score);
					int count = Math.min(10, ranked.size());
					Out out = new Out(102, 0).u8(0).u8(0).u8(count);
					for (int i = 0; i < count; i++) {
						User u = ranked.get(i);
						out.u8(i + 1).utf16(u.name).u8(u.gender).str(u.qq).i32(u.score).u16(u.wins).u16(u.games).u8(u.level);
					}
					User own = findUser(name);
					if (own != null) {
						out.utf16(own.name).u8(ranked.indexOf(own) + 1).i32(own.score).u16(own.wins).u16(own.games).u8(own.level);
					}
					send(out);
					break;
				}
				case 103: {
					User found = account(findUser(in.utf16()), in.str());
					if (found == null) {
						send(new Out(103, 0).u8(0).u8(1));
						break;
					}
					send(new Out(103, bind(session, found)).u8(0).u8(0).utf16(found.name).str(found.password).u8(found.gender).str(found.qq));
					break;
				}
				case 104: {
					User target = sessions.get(session);
					if (target == null) {
						send(new Out(104, session).u8(0).u8(1));
						break;
					}
					target.password = in.str();
					target.gender = in.u8();
					target.qq = in.str();
					send(new Out(104, session).u8(0).u8(0));
					break;
				}
				case 4: {
					User found = account(sessions.get(session), in.str());
					if (found == null) {
						send(new Out(4, session).u8(0).u8(2));
						break;
					}
					long end = System.currentTimeMillis() + 1000L;
					while (found.conn != null && found.conn != this && System.currentTimeMillis() < end) {
						try {
							StandInServer.this.wait(100L);
						} catch (InterruptedException e) {
							break;
						}
					}
					if (found.conn != null && found.conn != this) {
						send(new Out(4, session).u8(0).u8(1));
						break;
					}
					user = found;
					found.conn = this;
					found.room = 0;
					Out out = new Out(4, session).u8(0).u8(0).u8(found.gender).i32(found.score).u16(found.wins).u16(found.games)
							.utf16(found.name).u8(0).u8(0).u8(TABLES);
					writeSeats(out, 0);
					send(out);
					break;
				}
				case 9: {
					Out out = new Out(9, session).u8(0).u8(0).u8(ROOM_NAMES.length);
					for (int r = 0; r < ROOM_NAMES.length; r++) {
						int players = 0;
						for (User u : users) {
							if (u.room == r) {
								players++;
							}
						}
						out.u8(r).u16(players).u8(0).utf16(ROOM_NAMES[r]);
					}
					send(out);
					break;
				}
				case 5: {
					int room = in.u8();
					if (user == null || room >= ROOM_NAMES.length) {
						send(new Out(5, session).u8(0).u8(1));
						break;
					}
					standUp(user);
					user.room = room;
					Out out = new Out(5, session).u8(0).u8(0).u8(TABLES);
					writeSeats(out, room);
					send(out);
					break;
				}
				case 6: {
					StandInTable table = user == null ? null : rooms[user.room][in.u8()];
					int seat = in.u8();
					if (table == null || table.seats[seat] != null || user.table != null) {
						send(new Out(6, session).u8(0).u8(1));
						break;
					}
					table.seats[seat] = user;
					user.table = table;
					user.seat = seat;
					send(new Out(6, session).u8(0).u8(0));
					Out sat = new Out(16, 0).u8(1).u8(0).u8(table.index).u8(seat).u8(user.gender).i32(user.score).u16(user.wins)
							.u16(user.games).utf16(user.name).str(user.qq).u8(user.level);
					sendRoom(user.room, user, sat);
					if (table.isFull()) {
						table.deal();
					}
					break;
				}
				case 8: {
					int index = in.u8();
					int seat = in.u8();
					if (user != null && user.table != null && user.table.index == index && user.seat == seat) {
						standUp(user);
					}
					send(new Out(8, session).u8(0).u8(0));
					break;
				}
				case 34: {
					List<User> listed = new ArrayList<User>();
					int friends = 0;
					for (User u : users) {
						if (u != user && user != null && u.room == user.room) {
							if (user.friends.contains(u.id)) {
								listed.add(friends++, u);
							} else {
								listed.add(u);
							}
						}
					}
					Out out = new Out(34, session).u8(0).u8(0).u16(listed.size()).u16(friends);
					for (User u : listed) {
						out.i32(u.id).u8(u.gender).i32(0).u16(u.score).u16(0).utf16(u.name).str(u.qq).u8(0);
					}
					send(out);
					break;
				}
				case 32: {
					int id = in.i32();
					if (user != null && in.u8() == 1) {
						user.friends.add(id);
					} else if (user != null) {
						user.friends.remove(id);
					}
					send(new Out(32, session).u8(0).u8(0));
					break;
				}
				case 12: {
					int lost = user == null ? 0 : standUp(user);
					Out out = new Out(12, session).u8(0).u8(0).u16(lost).u8(TABLES);
					writeSeats(out, user == null ? 0 : user.room);
					send(out);
					break;
				}
				case 11:
				case 14:
				case 22:
				case 24:
				case 33:
					if (user != null && user.table != null) {
						user.table.handle(cmd, user, in, session);
					}
					break;
				default:
					// 20, the heartbeat, and anything unknown
					break;
			}
		}
	}
}
