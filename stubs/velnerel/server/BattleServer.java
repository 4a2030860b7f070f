/*
 * STAND-IN: not the game's real server. A plain stand-in Battle Net server on this machine's
 * loopback for the client in velnerel.lib.MSNetwork, so that the online jobs can run. It keeps its
 * players (one per connection), rooms, game records, mail, mana, guilds and boards in memory only.
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=velnerel.server.BattleServer
 * (port: the first argument, else the system property msnetwork.port, else 7430).
 */
package velnerel.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import velnerel.game.wjc3net.Google.BattleNet;
import velnerel.game.wjc3net.Google.def;
import velnerel.game.wjc3net.Google.m_player;
import velnerel.game.wjc3net.Google.m_room;
import velnerel.lib.MSNetwork;

public class BattleServer {
	static final int	START_RP = 1000, START_MANA = 1000;

	final HashMap<Integer, Player>	players = new HashMap<Integer, Player>();
	final HashMap<Long, Room>		rooms = new HashMap<Long, Room>();
	final List<Guild>				guilds = new ArrayList<Guild>();	// guild id n at n - 1
	final HashMap<String, List<String[]>>	boards = new HashMap<String, List<String[]>>();	// by page and T: title, name, text
	int		nLastPlayer = 100, nLastGameRoom = 0;

	class Player {
		final OutputStream	out;
		final int	idDB;
		String		strName;
		byte[]		face = new byte[0];
		int			nMana = START_MANA, fSession, nSignature, nNewMail, nPresented;	// nPresented: the wins at the last present
		int[]		nRP = { START_RP, START_RP }, nWin = new int[2], nDraw = new int[2], nLose = new int[2];
		List<String>	mail = new ArrayList<String>();
		Room		room;
		Guild[]		guild = new Guild[2];	// by game

		Player(OutputStream out, int idDB) {
			this.out = out;
			this.idDB = idDB;
			strName = "Player" + idDB;
		}

		void send(int nCmd, int nKey, byte[] body) {
			try {
				MSNetwork.writeFrame(out, nCmd, nKey, body);
			} catch (IOException e) {
				// the reader of that connection sees it close
			}
		}

		void ntf(int nType, int p1, int p2, byte[] data) {
			send(MSNetwork.CMD_NTF, 0, join(ints(nType, p1, p2), data));
		}

		// the m_player record for game 1 or 2, the guild's name as profile line 0. Without a guild
		// the guild id is -idDB: the client reads an id <= 0 as none, and its chat marks a speaker
		// with the same guild id as a guild mate, so no two guildless players may share one.
		byte[] record(int nGame) throws IOException {
			int g = (nGame == 2) ? 1 : 0;
			Guild t = guild[g];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			m_player.write(new DataOutputStream(bos), idDB, t == null ? -idDB : t.id, fSession, nMana, nRP[g], nWin[g], nDraw[g], nLose[g],
					strName, t == null ? null : new String[] { t.strName, null, null, null });
			return bos.toByteArray();
		}
	}

	class Guild {
		final int	id, g;				// g: the game, 0 or 1
		final String	strName;
		byte[]		emblem = new byte[0];
		final List<Player>	members = new ArrayList<Player>();

		Guild(int id, int g, String strName) {
			this.id = id;
			this.g = g;
			this.strName = strName;
		}

		// wins, draws and losses of its members in its game
		int[] record() {
			int[] n = new int[3];
			for (Player m : members) {
				n[0] += m.nWin[g];
				n[1] += m.nDraw[g];
				n[2] += m.nLose[g];
			}
			return n;
		}
	}

	class Room {
		final int	nGame, id;
		final Room	parent;				// game rooms: the league room they were made in
		Player		p1, p2;				// game rooms: the two players
		final List<Player>	members = new ArrayList<Player>();
		final List<byte[]>	record = new ArrayList<byte[]>();	// game rooms: notifications for watchers

		Room(int nGame, int id, Room parent) {
			this.nGame = nGame;
			this.id = id;
			this.parent = parent;
		}

		boolean isGame() {
			return (id & BattleNet.ROOM_GAME) != 0;
		}

		int audience() {
			int n = members.size();
			if (members.contains(p1)) n--;
			if (members.contains(p2)) n--;
			return n;
		}

		byte[] record() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			m_room.write(new DataOutputStream(bos), id, audience());
			bos.write(p1.record(nGame));
			bos.write(p2.record(nGame));
			return bos.toByteArray();
		}

		void ntf(Player except, int nType, int p1, int p2, byte[] data) {
			for (Player m : members)
				if (m != except)
					m.ntf(nType, p1, p2, data);
		}
	}

	static byte[] ints(int... n) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int v : n)
			for (int i = 0; i < 32; i += 8)
				bos.write(v >> i);
		return bos.toByteArray();
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static void main(String[] args) throws IOException {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("msnetwork.port", 7430);
		ServerSocket ss = new ServerSocket(nPort, 16, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in Battle Net server on " + ss.getLocalSocketAddress());
		final BattleServer server = new BattleServer();
		for (;;) {
			final Socket s = ss.accept();
			new Thread() {
				public void run() {
					server.serve(s);
				}
			}.start();
		}
	}

	void serve(Socket s) {
		Player p = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			synchronized (this) {
				p = new Player(s.getOutputStream(), ++nLastPlayer);
				players.put(p.idDB, p);
			}
			for (;;) {
				int nCmd = in.readUnsignedByte(), nKey = in.readUnsignedByte();
				byte[] body = new byte[MSNetwork.htonl(in.readInt())];
				in.readFully(body);
				synchronized (this) {
					handle(p, nCmd, nKey, body);
				}
			}
		} catch (IOException e) {
			// the player went away
		}
		try {
			synchronized (this) {
				if (p != null) {
					players.remove(p.idDB);
					leave(p);
				}
			}
			s.close();
		} catch (IOException e) {
		}
	}

	void handle(Player p, int nCmd, int nKey, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		switch (nCmd) {
			case MSNetwork.CMD_URL:
				p.send(nCmd, nKey, page(p, new String(body, MSNetwork.EUC_KR)).getBytes(MSNetwork.EUC_KR));
				break;

			case MSNetwork.CMD_ENTER:
				enter(p, readInt(in), readInt(in));
				break;

			case MSNetwork.CMD_DATA:
				{
					byte[] data = data(p, readInt(in), readInt(in), readInt(in));
					if (nKey != 0)
						p.send(nCmd, nKey, data);
				}
				break;

			case MSNetwork.CMD_UPDATE:
				{
					int nType = readInt(in), p1 = readInt(in), p2 = readInt(in);
					int nResult = update(p, nType, p1, p2, Arrays.copyOfRange(body, 12, body.length));
					if (nKey != 0)
						p.send(nCmd, nKey, ints(nResult));
				}
				break;

			case MSNetwork.CMD_TALKTO:
				talkTo(p, readInt(in), readInt(in), readInt(in), readInt(in), Arrays.copyOfRange(body, 16, body.length));
				break;

			case MSNetwork.CMD_TALKALL:
				if (p.room != null)
					for (Player m : p.room.members)
						m.send(nCmd, 0, join(ints(p.room.members.size()), body));
				break;

			case MSNetwork.CMD_CHARGE:
				{
					// price, then kind and product: the product's code ends in the mana it buys
					String strPID = new String(body, 4, body.length - 4, MSNetwork.EUC_KR);
					strPID = strPID.substring(strPID.indexOf('\n') + 1);
					int nResult = 1;
					for (String str : def.strCodeCashItem)
						if (str.equals(strPID)) {
							p.nMana += Integer.parseInt(strPID.substring(strPID.lastIndexOf('_') + 1));
							nResult = 0;
						}
					p.send(nCmd, nKey, ints(nResult));
				}
				break;
		}
	}

	static int readInt(DataInputStream in) throws IOException {
		return MSNetwork.htonl(in.readInt());
	}

	//////////////////////////////////////////////////////////////////
	// Rooms: room 0 of a game is its menu, 1 to 4 its leagues, game rooms are ROOM_GAME + n

	static long key(int nGame, int id) {
		return ((long)nGame << 32) | id;
	}

	void enter(Player p, int nGame, int id) throws IOException {
		leave(p);
		Room r = rooms.get(key(nGame, id));
		if (r == null) {
			if ((id & BattleNet.ROOM_GAME) != 0)
				return;			// that game is over
			r = new Room(nGame, id, null);
			rooms.put(key(nGame, id), r);
		}
		r.ntf(null, BattleNet.NTF_ROOMMATE, 1, p.idDB, p.record(nGame));
		r.members.add(p);
		p.room = r;
		if (r.isGame())
			r.parent.ntf(null, BattleNet.NTF_GAMEROOMCHANGE, r.id, r.audience(), new byte[0]);
	}

	void leave(Player p) throws IOException {
		Room r = p.room;
		if (r == null)
			return;
		r.members.remove(p);
		p.room = null;
		r.ntf(null, BattleNet.NTF_ROOMMATE, 0, p.idDB, new byte[0]);
		if (r.isGame()) {
			if (!r.members.contains(r.p1) && !r.members.contains(r.p2)) {
				rooms.remove(key(r.nGame, r.id));
				r.parent.ntf(null, BattleNet.NTF_GAMEROOMINFO, 0, r.id, new byte[0]);
			} else
				r.parent.ntf(null, BattleNet.NTF_GAMEROOMCHANGE, r.id, r.audience(), new byte[0]);
		}
	}

	// a game room for p and the player nOpponent of the same room
	int newGameRoom(Player p, int idOpponent) throws IOException {
		Player o = players.get(idOpponent);
		if (o == null || p.room == null || o.room != p.room || o == p)
			return -1;
		Room r = new Room(p.room.nGame, BattleNet.ROOM_GAME + (++nLastGameRoom), p.room);
		r.p1 = p;
		r.p2 = o;
		rooms.put(key(r.nGame, r.id), r);
		enter(p, r.nGame, r.id);
		enter(o, r.nGame, r.id);
		r.parent.ntf(null, BattleNet.NTF_GAMEROOMINFO, 1, r.id, r.record());
		// before the answer, so that the asking side goes on to the game
		p.ntf(BattleNet.NTF_NEWGAMEROOM, o.idDB, r.id, new byte[0]);
		o.ntf(BattleNet.NTF_NEWGAMEROOM, p.idDB, r.id, new byte[0]);
		return 0;
	}

	/**
	 * Target: a player's id; 0 the other player of the game room; -1 the whole room; -2 the room
	 * but the sender, kept for watchers; -3 the whole room, kept for watchers. A new game clears
	 * what was kept.
	 */
	void talkTo(Player p, int idTarget, int nType, int p1, int p2, byte[] obj) {
		Room r = p.room;
		if (idTarget > 0) {
			Player t = players.get(idTarget);
			if (t != null)
				t.ntf(nType, p1, p2, obj);
		} else if (r != null) {
			if (idTarget == 0) {
				Player t = (r.p1 == p) ? r.p2 : r.p1;
				if (t != null && r.members.contains(t))
					t.ntf(nType, p1, p2, obj);
				return;
			}
			if (nType == BattleNet.NTF_GAME_RESTART)
				r.record.clear();
			if (idTarget <= -2 && r.isGame())
				r.record.add(join(ints(nType, p1, p2), obj));
			r.ntf(idTarget == -2 ? p : null, nType, p1, p2, obj);
		}
	}

	//////////////////////////////////////////////////////////////////
	// Data by type (ReqData); types 5 and 10 answer with notifications

	byte[] data(Player p, int nType, int p1, int p2) throws IOException {
		Player t = players.get(p1);
		switch (nType) {
			case 1:		// name, mana, session, id, face
				if (t != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					MSNetwork.putString(dos, t.strName, 24);
					bos.write(ints(t.nMana, t.fSession, t.idDB));
					bos.write(t.face);
					return bos.toByteArray();
				}
				break;
			case 2:		// the record in game p2
				if (t != null)
					return t.record(p2);
				break;
			case 6:		// the record in the asking player's game
				if (t != null)
					return t.record(p.room == null ? 1 : p.room.nGame);
				break;
			case 3:		// the face
				if (t != null)
					return t.face;
				break;
			case 4:		// new mail, mana
				return ints(p.nNewMail, p.nMana);
			case 5:		// room mates from page p1, p2 at a time
				if (p.room != null) {
					List<Player> m = p.room.members;
					for (int i = p1 * p2; i < m.size() && i < (p1 + 1) * p2; i++)
						p.ntf(BattleNet.NTF_ROOMMATE, 1, m.get(i).idDB, m.get(i).record(p.room.nGame));
					if (m.size() > (p1 + 1) * p2)
						p.ntf(BattleNet.NTF_ROOMMATE, 2, 1, new byte[0]);
				}
				break;
			case 10:	// game rooms made in this room with ids above p1, p2 at a time
				{
					int n = 0;
					for (Room r : sortedRooms())
						if (r.parent == p.room && p.room != null && r.id > p1) {
							if (n++ == p2) {
								p.ntf(BattleNet.NTF_GAMEROOMINFO, 2, 1, new byte[0]);
								break;
							}
							p.ntf(BattleNet.NTF_GAMEROOMINFO, 1, r.id, r.record());
						}
				}
				break;
			case 12:	// the game so far, for a watcher
				if (p.room != null)
					for (byte[] ntf : p.room.record)
						p.send(MSNetwork.CMD_NTF, 0, ntf);
				break;
			case 14:	// the emblem of guild p1; with p2 1 as a notification
				if (guild(p1) == null)
					break;
				if (p2 != 1)
					return guild(p1).emblem;
				p.ntf(BattleNet.NTF_GUILDIMAGE, p1, 0, guild(p1).emblem);
				break;
		}
		return new byte[0];
	}

	Guild guild(int id) {
		return (id > 0 && id <= guilds.size()) ? guilds.get(id - 1) : null;
	}

	List<Room> sortedRooms() {
		List<Room> l = new ArrayList<Room>(rooms.values());
		l.sort((a, b) -> Integer.compare(a.id, b.id));
		return l;
	}

	//////////////////////////////////////////////////////////////////
	// Updates by type (ReqUpdateData, ReqUpdateObj): the answer is a result

	int update(Player p, int nType, int p1, int p2, byte[] obj) throws IOException {
		switch (nType) {
			case 3:		// the face, for p2 mana
				if (p.nMana < p2)
					return -1;
				p.nMana -= p2;
				p.face = obj;
				p.nSignature = Arrays.hashCode(obj);
				return p.nMana;
			case 7:		// session state, told to the others of the room
				p.fSession = p2;
				if (p.room != null)
					p.room.ntf(p, BattleNet.NTF_SESSIONINFO, p.idDB, p2, new byte[0]);
				return 0;
			case 8:		// a game room with player p1
				return newGameRoom(p, p1);
			case 9:		// the result of the game against p1: the winner p2, 0 for a draw
				if (p.room != null) {
					int g = (p.room.nGame == 2) ? 1 : 0;
					Player o = players.get(p1);
					double e = 1 / (1 + Math.pow(10, ((o == null ? START_RP : o.nRP[g]) - p.nRP[g]) / 400.0));
					double s = (p2 == p.idDB) ? 1 : (p2 == 0) ? 0.5 : 0;
					if (s == 1) p.nWin[g]++; else if (s == 0) p.nLose[g]++; else p.nDraw[g]++;
					p.nRP[g] = Math.max(0, p.nRP[g] + (int)Math.round(32 * (s - e)));
					p.room.ntf(null, BattleNet.NTF_PLAYERINFO_CHANGE, p.idDB, 0, p.record(p.room.nGame));
				}
				return 0;
			case 11:	// ready to play
				{
					Room r = p.room;
					if (r == null || !r.isGame())
						return -3;
					if (!r.members.contains(r.p1) || !r.members.contains(r.p2))
						return -1;
					return (p.nMana < 100) ? -2 : 0;
				}
			case 13:	// the fee p2 (a return when below 0) of league bonus p1
				if (p2 > 0 && p.nMana < p2)
					return -p2;
				p.nMana -= p2;
				return p.nMana;
			case 14:	// the emblem of the player's guild p1, for p2 mana
				if (guild(p1) == null || !guild(p1).members.contains(p) || p.nMana < p2)
					return -1;
				p.nMana -= p2;
				guild(p1).emblem = obj;
				return p.nMana;
		}
		return -1;
	}

	//////////////////////////////////////////////////////////////////
	// Pages: TextFile scripts, ';' for a new line. Scene 1: page number and four arguments, then
	// the title; scene 10: the text, whose buttons run the commands in its arguments.

	// a text in a page's rich text, and a plain line
	static String esc(String str) {
		return str.replace("&", "&&").replace(";", "&#59&").replace("<", "&,&");
	}

	static String plain(String str) {
		return str.replace(";", "&#59&").replace("<", "&#60&");
	}

	static String param(String strURL, String strName) {
		for (String str : strURL.substring(strURL.indexOf('?') + 1).split("&"))
			if (str.startsWith(strName + "="))
				return str.substring(strName.length() + 1);
		return null;
	}

	// the game of a page's T, 0 or 1
	static int game(String strURL) {
		return "2".equals(param(strURL, "T")) ? 1 : 0;
	}

	static String unhex(String str) {
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return new String(b, MSNetwork.EUC_KR).trim();
	}

	static String page(int nPage, long a0, long a1, long a2, String strTitle, String strText, int... nCmds) {
		StringBuilder sb = new StringBuilder("<1+" + nPage + "+" + a0 + "+" + a1 + "+" + a2 + "+0;" + strTitle + ";<10");
		for (int n : nCmds)
			sb.append("+").append(n);
		return sb.append(";").append(strText).append(";").toString();
	}

	String page(Player p, String strURL) throws IOException {
		if (strURL.startsWith("en\\"))
			strURL = strURL.substring(3);
		String strPage = strURL.substring(0, strURL.indexOf('?') < 0 ? strURL.length() : strURL.indexOf('?'));
		String str;
		switch (strPage) {
			case "Login.asp":
				return page(101, p.idDB, p.nSignature, p.nMana, "Battle Net", "Welcome, " + esc(p.strName) + ".;;"
						+ "This is the stand-in Battle Net server of this machine.;;&C&&m&Enter&s12&&m&Leave", -2, -1)
						+ "<2+0;" + plain(p.strName) + ";";

			case "Player_list.asp":
				{
					int g = game(strURL);
					List<Player> l = new ArrayList<Player>(players.values());
					l.sort((a, b) -> b.nRP[g] - a.nRP[g]);
					StringBuilder sb = new StringBuilder();
					for (Player t : l)
						sb.append("&m").append(t.idDB).append("&").append(esc(t.strName)).append("&s12&RP ").append(t.nRP[g])
							.append(", ").append(t.nWin[g]).append("/").append(t.nDraw[g]).append("/").append(t.nLose[g]).append(";");
					return page(201, 0, 0, 0, "Players", sb.toString(), 100);
				}

			case "Mail_send.asp":
				{
					String strTo = unhex(param(strURL, "To"));
					str = "No player named " + esc(strTo) + " is here.";
					for (Player t : players.values())
						if (t.strName.equals(strTo)) {
							t.mail.add(esc(p.strName) + ": " + esc(unhex(param(strURL, "M"))));
							t.nNewMail++;
							str = "Sent to " + esc(strTo) + ".";
						}
					return page(1, 0, 0, 0, "Mail", str + ";;&C&&m&OK", 999);
				}

			case "Mail_root.asp":
				{
					StringBuilder sb = new StringBuilder();
					for (int i = p.mail.size() - 1; i >= 0; i--)
						sb.append(p.mail.get(i)).append(";");
					p.nNewMail = 0;
					return page(1, 0, 0, 0, "Mail", (p.mail.isEmpty() ? "No mail.;" : sb.toString())
							+ ";To: &X10001201&;&X12080003&;;;;&m&Send&s12&&m&Back", 1000, 999)
							+ "<1000;Mail_send.asp?To=%10001201%&M=%12080003%;<0;Write the name and the text.;";
				}

			case "MM_info.asp":
				{
					String strType = param(strURL, "Type");
					if (strType != null) {
						int i = Integer.parseInt(strType) - 1;
						return page(901, i, 0, 0, "Mana", "Buy " + esc(def.strItemName[i]) + " for " + def.nPriceCashItem[i]
								+ "?;;&C&&m&Buy&s12&&m&Back", 888, 999);
					}
					StringBuilder sb = new StringBuilder("You have " + p.nMana + " mana.;;");
					for (int i = 0; i < def.strItemName.length; i++)
						sb.append("&m&").append(esc(def.strItemName[i])).append("&s12&").append(def.nPriceCashItem[i]).append(";");
					return page(900, 0, 0, 0, "Mana", sb.toString());
				}

			case "Help_root.asp":
				return page(1, 0, 0, 0, "Help", "Pick a league and invite a player from its list, or take a quick game."
						+ " Both sides must accept&#59& a game costs mana and gives some back at its end.;;"
						+ "Pick a game from the room list to watch it.;;&C&&m&OK", 999);

			case "MM_buyResult.asp":
				return page(1, 0, 0, 0, "Mana", "You have " + p.nMana + " mana.;;&C&&m&OK", 999);

			case "My_name.asp":
				str = unhex(param(strURL, "N"));
				if (str.length() > 0)
					p.strName = str;
				// and the preferences again
			case "My_root.asp":
				{
					// a win since the last present offers the present page
					Guild t = p.guild[game(strURL)];
					return page(1, 0, 0, 0, "Preferences", "&X" + (200000000 + p.idDB) + "&;;;;Guild: " + (t == null ? "none" : esc(t.strName))
							+ ";Name: &X10001201&;&m&Save name&s12&&m&Pick a picture;&m&Upload the picture (500 mana)&s12&&m&Back"
							+ (p.nWin[0] + p.nWin[1] > p.nPresented ? ";&m&A present for your win" : ""), 1000, 101, 103, 999, 1001)
							+ "<10001201;" + plain(p.strName) + ";<1000;My_name.asp?T=" + param(strURL, "T") + "&N=%10001201%;<0;Write a name.;"
							+ "<1001;Present.asp;";
				}

			case "Present.asp":
				p.nPresented = p.nWin[0] + p.nWin[1];
				return page(902, 0, 0, 0, "Present", "A present for your win.;;&C&&m&Open it&s12&&m&Back", -3, 999);

			case "Guild_list.asp":
				{
					List<Guild> l = guilds(game(strURL));
					l.sort((a, b) -> b.record()[0] - a.record()[0]);
					StringBuilder sb = new StringBuilder();
					for (Guild t : l) {
						int[] n = t.record();
						sb.append(esc(t.strName)).append("&s12&").append(n[0]).append("/").append(n[1]).append("/").append(n[2]).append(";&s12&");
						for (Player m : t.members)
							sb.append(esc(m.strName)).append(" ");
						sb.append(";");
					}
					return page(1, 0, 0, 0, "Guild ranking", (l.isEmpty() ? "No guild yet.;" : sb.toString()) + ";&C&&m&OK", 999);
				}

			case "Guild_root.asp":
				return guild(p, strURL, game(strURL));

			case "GB_root.asp":
				return board(p, strURL, "GB_root.asp?T=" + param(strURL, "T"), "Guild board");

			case "BBS_root.asp":
				return board(p, strURL, "BBS_root.asp?T=" + param(strURL, "T"),
						new String[] { "Notices", "Free talk", "Questions" }[Integer.parseInt(param(strURL, "T"))]);

			case "CCP_root.asp":
				return board(p, strURL, "CCP_root.asp?T=0", "Support");
		}
		return page(1, 0, 0, 0, "Battle Net", "The stand-in server keeps no such page.;;&C&&m&OK", 999);
	}

	/**
	 * Guild home of game g: without a guild, found one (C: its name) or join one (J: its id), after
	 * which the page and its close go back to the net menu (-5), which fetches the record again.
	 * In a guild: the emblem control with the client's pick (101) and upload (102); the page's quit
	 * action (scene 9), which the client also takes after an upload, logs in again (998), so that
	 * the root fetches the record and the emblem as at any login.
	 */
	String guild(Player p, String strURL, int g) {
		String strBase = "Guild_root.asp?T=" + (g + 1), strC = param(strURL, "C"), strJ = param(strURL, "J");
		Guild t = p.guild[g];
		if (t == null && (strC != null || strJ != null)) {
			if (strC != null)
				guilds.add(t = new Guild(guilds.size() + 1, g, unhex(strC)));
			else
				t = guild(Integer.parseInt(strJ));
			t.members.add(p);
			p.guild[g] = t;
			return page(1, 0, 0, 0, "Guild home", "You are in the guild " + esc(t.strName) + ".;;&C&&m&OK", -5) + "<9+-5;";
		}
		if (t != null)
			return page(1, 0, 0, 0, plain(t.strName), "&X" + (100000000 + t.id) + "&;;;;;&m&Pick an emblem&s12&&m&Upload it (1000 mana);"
					+ "&m&Guild board&s12&&m&Back", 101, 102, 1000, 999) + "<1000;GB_root.asp?T=" + t.id + ";<9+998;";
		List<Guild> l = guilds(g);
		int[] nCmds = new int[l.size() + 2];
		StringBuilder sb = new StringBuilder(), sbURL = new StringBuilder();
		nCmds[0] = 1000;
		for (int i = 0; i < l.size(); i++) {
			sb.append("&m&").append(esc(l.get(i).strName)).append("&s12&").append(l.get(i).members.size()).append(" members;");
			nCmds[i + 1] = 1001 + i;
			sbURL.append("<").append(1001 + i).append(";").append(strBase).append("&J=").append(l.get(i).id).append(";");
		}
		nCmds[l.size() + 1] = 999;
		return page(1, 0, 0, 0, "Guild home", "You are in no guild.;;Name: &X10002001&;&m&Found a guild;;"
				+ (l.isEmpty() ? "No guild to join yet.;" : "Or join one:;" + sb) + ";&m&Back", nCmds)
				+ "<1000;" + strBase + "&C=%10002001%;<0;Write the guild's name.;" + sbURL;
	}

	// the guilds of game g
	List<Guild> guilds(int g) {
		List<Guild> l = new ArrayList<Guild>();
		for (Guild t : guilds)
			if (t.g == g)
				l.add(t);
		return l;
	}

	/**
	 * A board, strBase its list: its posts, newest first, a post (N), the form (W) and a new post
	 * (S, M), after which the page and its close go back to the list (-5).
	 */
	String board(Player p, String strURL, String strBase, String strTitle) {
		List<String[]> posts = boards.computeIfAbsent(strBase, k -> new ArrayList<String[]>());
		String str;
		if ((str = param(strURL, "N")) != null) {
			String[] t = posts.get(Integer.parseInt(str));
			return page(1, 0, 0, 0, strTitle, t[0] + ";by " + t[1] + ";;" + t[2] + ";;&C&&m&Back", 999);
		}
		if (param(strURL, "W") != null)
			return page(1, 0, 0, 0, strTitle, "Title: &X10003001&;;&X12080004&;;;;;&m&Post&s12&&m&Back", 1000, 999)
					+ "<1000;" + strBase + "&S=%10003001%&M=%12080004%;<0;Write a title and a text.;";
		if ((str = param(strURL, "S")) != null) {
			posts.add(new String[] { esc(unhex(str)), esc(p.strName), esc(unhex(param(strURL, "M"))) });
			return page(1, 0, 0, 0, strTitle, "Posted.;;&C&&m&OK", -5) + "<9+-5;";
		}
		int n = posts.size();
		int[] nCmds = new int[n + 2];
		StringBuilder sb = new StringBuilder(), sbURL = new StringBuilder();
		for (int i = n - 1; i >= 0; i--) {
			sb.append("&m&").append(posts.get(i)[0]).append("&s12&").append(posts.get(i)[1]).append(";");
			nCmds[n - 1 - i] = 1000 + i;
			sbURL.append("<").append(1000 + i).append(";").append(strBase).append("&N=").append(i).append(";");
		}
		nCmds[n] = 2000;
		nCmds[n + 1] = 999;
		return page(1, 0, 0, 0, strTitle, (n == 0 ? "No posts yet.;" : sb.toString()) + ";&m&Write&s12&&m&Back", nCmds)
				+ sbURL + "<2000;" + strBase + "&W=1;";
	}
}
