/*
 * Checks MSNetwork's framing and dispatch against a ServerSocket on loopback that plays the server
 * by reading and writing frames directly. The @Before method opens the listener, points the client
 * at its port, connects, and keeps the accepted socket as `peer`. Tests then write frames to
 * `peer`, read the client's frames from `in`, and check what m_player, m_room or the registered
 * handlers received. The last test lets the client time out and lose its link, and checks the
 * error codes. The player-list test uses no socket.
 */
package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.lib.GameView;
import velnerel.lib.MSNetwork;

/**
 * The Battle Net client (MSNetwork with the m_player and m_room records) against a peer on
 * loopback that reads and writes the frames by hand; the lobby's player list that those records fill.
 */
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
	/**
	 * Port 0 lets the system pick a free port; the listener is per test and closed in close().
	 */
	ServerSocket ss;
	Socket peer;
	/**
	 * Reads what the client sends over `peer`; readFrame parses it.
	 */
	DataInputStream in;
	/**
	 * One client per test instance; JUnit builds a new instance for each test, so handlers and
	 * errors do not carry over.
	 */
	MSNetwork NL = new MSNetwork("WJC3", def.strCodeCashItem, def.nPriceCashItem);

	@Before
	public void connect() throws Exception {
		GameView.mContext = RuntimeEnvironment.getApplication();
		// Backlog 1 is enough because only NL connects, and only on loopback.
		ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Set before initComm so the client's connect can use it; accept on the next line blocks
		// until that connection arrives.
		System.setProperty("msnetwork.port", "" + ss.getLocalPort());
		// Kept short so the timeout test's waits, each at most about two seconds, see it fire.
		NL.nTimeOut = 300;
		NL.initComm();
		peer = ss.accept();
		in = new DataInputStream(peer.getInputStream());
		// The socket is accepted before the client may report itself connected, so this waits
		// instead of asserting at once.
		waitFor(() -> NL.isConnected());
	}

	@After
	public void close() throws Exception {
		// The client is closed first and the peer second, so the client drops its own link instead
		// of seeing the peer close it.
		NL.disconnect(true);
		peer.close();
		ss.close();
		System.clearProperty("msnetwork.port");
	}

	static void waitFor(BooleanSupplier b) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about two seconds. The assert after the loop reports a
		// condition that never came true.
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(b.getAsBoolean());
	}

	// a frame's head from the client, and the first nInts ints of its body: command, key, length, ints
	int[] readFrame(int nInts) throws Exception {
		// Three head slots plus nInts. readFrame(3) gives command, key, length and three body
		// ints.
		int[] r = new int[3 + nInts];
		r[0] = in.readByte();
		// The key is masked to 0 to 255 so a key above 127 does not come back negative.
		r[1] = in.readByte() & 0xff;
		for (int i = 2; i < r.length; i++)
			r[i] = MSNetwork.htonl(in.readInt());
		return r;
	}

	void writeFrame(int nCmd, int nKey, ByteArrayOutputStream body) throws Exception {
		MSNetwork.writeFrame(peer.getOutputStream(), nCmd, nKey, body.toByteArray());
	}

	@Test
	public void recordRequestTakesOnlyItsOwnAnswer() throws Exception {
		final m_player p = new m_player();
		final boolean[] bLocked = new boolean[1];
		NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws java.io.IOException {
				NL.registerAckDataHandler(null);
				bLocked[0] = Thread.holdsLock(NL);
				p.store(dis, nLen);
			}
		});
		// Three int arguments make a 12-byte body, which is why 12 is the expected length.
		NL.ReqData(2, 7, 1);
		int[] f = readFrame(3);
		assertArrayEquals(new int[] { MSNetwork.CMD_DATA, f[1], 12, 2, 7, 1 }, f);
		// A zero key would stand for an untagged frame, so a waiting request must have a nonzero
		// one.
		assertTrue(f[1] != 0 && NL.isWaiting4Data());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		m_player.write(new DataOutputStream(bos), 7, 0, 1, 0, 0, 0, 0, 0, "stale", null);
		// Same command, wrong key, so the client keeps waiting and the handler does not run.
		writeFrame(MSNetwork.CMD_DATA, f[1] + 1, bos);		// not the awaited key: dropped
		bos.reset();
		m_player.write(new DataOutputStream(bos), 7, 0, 1, 900, 1234, 5, 1, 2, "장기왕", null);
		writeFrame(MSNetwork.CMD_DATA, f[1], bos);
		// The wait ends only once the keyed answer has been handled, so p holds the second record,
		// not "stale".
		waitFor(() -> !NL.isWaiting4Data());
		// The handler ran while holding NL's monitor.
		assertTrue(bLocked[0]);
		assertEquals("장기왕", p.strName);
		assertEquals(1234, (int)p.nRankPoint);
		assertEquals(900, p.nMana);
		assertEquals(2, p.Lose);
		assertTrue(p.isInvitable());
	}

	@Test
	public void notificationsAndChatReachTheirHandlers() throws Exception {
		final m_room r = new m_room();
		final String[] strChat = new String[1];
		final int[] nMember = new int[1];
		NL.registerNTFHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws java.io.IOException {
				assertEquals(BattleNet.NTF_GAMEROOMINFO, MSNetwork.htonl(dis.readInt()));
				assertEquals(1, MSNetwork.htonl(dis.readInt()));
				dis.readInt();
				r.store(dis, nLen);
			}
		});
		NL.registerAckTalkAllHandler(new MSNetwork.AckTalkAllHandler() {
			public void on(int n, String str) {
				nMember[0] = n;
				strChat[0] = str;
			}
		});
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		for (int n : new int[] { BattleNet.NTF_GAMEROOMINFO, 1, 0x20000003 })
			dos.writeInt(MSNetwork.htonl(n));
		m_room.write(dos, 0x20000003, 1);
		m_player.write(dos, 7, 0, 0, 900, 1234, 5, 1, 2, "cho", null);
		m_player.write(dos, 8, 0, 0, 800, 1500, 0, 0, 0, "han", null);
		writeFrame(MSNetwork.CMD_NTF, 0, bos);

		// The length is 13: "7", "0", "cho" and "hello" are 1+1+3+5 characters, plus three \b
		// separators.
		NL.ReqTalkAll("7\b0\bcho\bhello");
		int[] f = readFrame(0);
		assertArrayEquals(new int[] { MSNetwork.CMD_TALKALL, 0, 13 }, f);
		byte[] text = new byte[13];
		in.readFully(text);
		bos = new ByteArrayOutputStream();
		// The echo puts a member count of 3 ahead of the same text, and the handler gets 3 as n.
		new DataOutputStream(bos).writeInt(MSNetwork.htonl(3));
		bos.write(text);
		writeFrame(MSNetwork.CMD_TALKALL, 0, bos);

		waitFor(() -> strChat[0] != null);
		assertEquals("7\b0\bcho\bhello", strChat[0]);
		assertEquals(3, nMember[0]);
		assertEquals(0x20000003, r.idRoom);
		assertEquals(1, r.nAudience);
		assertEquals("han", r.player2.strName);
		assertEquals(7, r.player1.idDB);
	}

	// a player entering the room, as the server's NTF_ROOMMATE hands it to the list
	static void enter(NetPlayerList list, int idDB, int nRankPoint, String strName) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		m_player.write(new DataOutputStream(bos), idDB, 0, 1, 900, nRankPoint, 0, 0, 0, strName, null);
		// bos.size() is passed as the record's length, the same way a frame length is passed to a
		// handler.
		list.netadd(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), bos.size(), idDB);
	}

	@Test
	public void playerListKeepsTheNameSortWhenOneEnters() throws Exception {
		NetPlayerList list = new NetPlayerList(48, 3);
		enter(list, 7, 1500, "cho");
		enter(list, 8, 1250, "han");
		list.sortByName(false);			// the lobby's Name button: names A to Z
		enter(list, 9, 1000, "bang");
		String strOrder = "";
		for (int i = 0; i < 3; i++)
			strOrder += ((m_player) list.getObject(i)).strName + " ";
		// "bang" enters last but is placed first, so the name sort still holds after the insert.
		assertEquals("bang cho han ", strOrder);
	}

	@Test
	public void timerGivesItsIdAndSilenceIsAnError() throws Exception {
		final int[] id = { -1 };
		NL.registerTimeOutHandler(new MSNetwork.AckResult() {
			public void on(int n) {
				id[0] = n;
			}
		});
		// The timer is cancelled by resetTimeout before it fires, so the handler sees only the
		// second id.
		NL.setTimeout(BattleNet.NTF_INVITED);
		NL.resetTimeout();
		NL.setTimeout(65536);
		waitFor(() -> id[0] != -1);
		assertEquals(65536, id[0]);
		// A timer firing sets no error.
		assertEquals(0, NL.nErrorCode);

		// The peer never answers, so this request fails with ERR_TIMEOUT, which also clears the
		// waiting flag.
		NL.getURL("Login.asp");
		waitFor(() -> NL.nErrorCode != 0);
		assertEquals(MSNetwork.ERR_TIMEOUT, NL.nErrorCode);
		assertEquals("The game server did not reply in time.", NL.strError);
		assertFalse(NL.isWaiting4Data());
		// the wait cursor draws this text; Robolectric's network has no type name
		assertEquals("", NL.getConnectedType());

		NL.resetError();
		NL.ReqData(3, 7, 0);
		// Closing the peer while a data request waits gives ERR_CLOSED, not a timeout.
		peer.close();
		waitFor(() -> NL.nErrorCode == MSNetwork.ERR_CLOSED && !NL.isConnected());
		assertFalse(MSNetwork.bLocal);
		assertFalse(NL.isWaiting4Data());

		ss.close();
		// With the listener closed the connect fails, and bLocal flips to true.
		NL.initComm();
		waitFor(() -> NL.nErrorCode == MSNetwork.ERR_CONNECT);
		assertTrue(MSNetwork.bLocal);
	}
}
