package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import velnerel.game.wjc3net.Google.R;

/**
 * The connection to the game server, read on its own thread.
 * A frame, both ways: command byte, key byte, body length (4 bytes, little-endian), body; the ints
 * of a body travel little-endian too. A request that waits for its answer carries a key from 1 to
 * 255 and its answer repeats that key; key 0 marks a request that wants no answer, and the server's
 * notifications and chat. Handlers are called with this object's monitor held.
 * The server is at the system properties msnetwork.host (default: this machine's loopback) and
 * msnetwork.port (default 7430).
 */
public class MSNetwork implements Runnable {
	public interface AckStreamHandler { void on(DataInputStream dis, int nLen) throws IOException; }
	public interface AckResult { void on(int nResult); }
	public interface AckTalkAllHandler { void on(int nMember, String strReceived); }
	public interface Transmittable {
		boolean receive(InputStream in, int nLen) throws IOException;
		void send(OutputStream out) throws IOException;
	}

	public static final int CMD_URL		= 1;	// url, answer: page script
	public static final int CMD_ENTER	= 2;	// game, room
	public static final int CMD_DATA	= 3;	// type, p1, p2, answer: the data
	public static final int CMD_UPDATE	= 4;	// type, p1, p2, object, answer: result
	public static final int CMD_TALKTO	= 5;	// target, type, p1, p2, object: a notification to the target
	public static final int CMD_TALKALL	= 6;	// text; from the server: members in the room, text
	public static final int CMD_CHARGE	= 7;	// price, kind '\n' product, answer: result (0 charged)
	public static final int CMD_NTF		= 8;	// from the server: type, p1, p2, data

	public static final int ERR_CONNECT	= 1;
	public static final int ERR_CLOSED	= 2;
	public static final int ERR_TIMEOUT	= 3;
	/**
	 * Outside the error texts' range, so OnError shows item 0 for it.
	 */
	public static final int ERR_IO		= 0x10000000;

	public static final Charset EUC_KR = Charset.forName("EUC-KR");

	public static int[]		nActionFee = { 0, 50, 100 };	// mana a game costs, by league bonus
	public static boolean	bLocal = false;			// the last error: the server could not be reached
	public static int		nClientVersion;

	public int		nErrorCode, nGameID, nLastSubCommand;
	public String	strError;
	public int		nTimeOut = 30000;				// ms for an answer and for setTimeout

	private Socket	conn, sock;			// connecting, connected
	private OutputStream out;
	private int		cKey, cWaitKey;
	private long	tWaitEnd, tTimerEnd;
	private boolean	bTimer;
	private int		idTimer;

	private AckStreamHandler	hReqURL, hNTF, hData;
	private AckResult			hTimeOut, hUpdate, hCharged;
	private AckTalkAllHandler	hTalkAll;

	// nothing is kept: a charge names its own product and price (sendServerChargePacket)
	public MSNetwork(String strGame, String[] strCashCodes, int[] nPrices) {
	}

	public void OnError(int nError) {
		// the texts by error code, item 0 for any other failure; the text first, as the game
		// takes it once it sees the code
		strError = GameView.getStringArray(R.array.ms_msg_NetworkError)[(nError >= ERR_CONNECT && nError <= ERR_TIMEOUT) ? nError : 0];
		nErrorCode = nError;
	}

	public synchronized void resetError() {
		nErrorCode = 0;
		strError = null;
	}

	/**
	 * Swaps the byte order and is its own inverse. Data streams are big-endian and the wire is
	 * little-endian, so 1 is sent as 01 00 00 00.
	 */
	public static int htonl(int n) {
		return Integer.reverseBytes(n);
	}

	// a zero-padded EUC-KR string of nLen bytes
	public static String getString(DataInputStream dis, int nLen) throws IOException {
		// Always consumes nLen bytes; the text ends at the first zero, and anything after it is
		// dropped.
		byte[] b = new byte[nLen];
		dis.readFully(b);
		int n = 0;
		while (n < nLen && b[n] != 0)
			n++;
		return new String(b, 0, n, EUC_KR);
	}

	public static void putString(DataOutputStream dos, String str, int nLen) throws IOException {
		// Always writes exactly nLen bytes: longer text is cut, shorter text is zero-padded, and
		// null gives all zeros.
		byte[] b = new byte[nLen];
		if (str != null) {
			byte[] t = str.getBytes(EUC_KR);
			System.arraycopy(t, 0, b, 0, Math.min(t.length, nLen));
		}
		dos.write(b);
	}

	// a text for a page address: its EUC-KR bytes as hex digits
	public static String HexEncode(String str) {
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(EUC_KR))
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static void writeFrame(OutputStream os, int nCmd, int nKey, byte[] body) throws IOException {
		int n = body.length;
		// The 6-byte head. A 300-byte body gives the length bytes 2C 01 00 00; command and key
		// keep only their low 8 bits.
		os.write(new byte[] { (byte)nCmd, (byte)nKey, (byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24) });
		os.write(body);
		os.flush();
	}

	public synchronized void registerAckReqURLHandler(AckStreamHandler h) { hReqURL = h; }
	public synchronized void registerNTFHandler(AckStreamHandler h) { hNTF = h; }
	public synchronized void registerTimeOutHandler(AckResult h) { hTimeOut = h; }
	public synchronized void registerAckDataHandler(AckStreamHandler h) { hData = h; }
	public synchronized void registerAckUpdateDataHandler(AckResult h) { hUpdate = h; }
	public synchronized void registerAckTalkAllHandler(AckTalkAllHandler h) { hTalkAll = h; }
	public synchronized void registerRcvChargedHandler(AckResult h) { hCharged = h; }

	public synchronized void initComm() {
		// Only one connection or attempt at a time; a call while one exists does nothing.
		if (sock == null && conn == null) {
			conn = new Socket();
			new Thread(this, "MSNetwork").start();
		}
	}

	public void run() {
		Socket s = conn;
		try {
			String strHost = System.getProperty("msnetwork.host");
			s.connect(new InetSocketAddress(strHost == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(strHost),
					Integer.getInteger("msnetwork.port", 7430)), nTimeOut);
			// reads wake every 100 ms to look at the timers
			s.setSoTimeout(100);
			InputStream in = s.getInputStream();
			synchronized (this) {
				// disconnect ran while this socket was connecting, so the thread quits without
				// reporting an error.
				if (conn != s)
					throw new IOException("left");
				conn = null;
				sock = s;
				out = s.getOutputStream();
				bLocal = false;
			}
			byte[] head = new byte[6];
			for (;;) {
				read(in, head);
				// The length is read unsigned and little-endian. One with its top bit set is
				// negative, cannot size an array, and ends the connection like a read error.
				byte[] body = new byte[(head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24];
				read(in, body);
				received(s, head[0], head[1] & 0xff, body);
			}
		} catch (Exception e) {
			synchronized (this) {
				// Only the current socket reports; one closed by disconnect ends quietly.
				if (conn == s || sock == s) {
					Log.d("velnerel.lib", "MSNetwork: " + e);
					// Taken before disconnect clears conn: a socket still connecting means the
					// server was never reached.
					bLocal = (conn == s);
					disconnect(false);
					OnError(bLocal ? ERR_CONNECT : ERR_CLOSED);
				}
			}
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void read(InputStream in, byte[] b) throws IOException {
		for (int nPos = 0; nPos < b.length;) {
			try {
				// Partial reads are kept, so a frame may span several time-outs.
				int n = in.read(b, nPos, b.length - nPos);
				if (n < 0)
					throw new EOFException();
				nPos += n;
			} catch (SocketTimeoutException e) {
				// An idle connection still runs the timers about every 100 ms.
				checkTimers();
			}
		}
	}

	private synchronized void checkTimers() {
		long t = System.currentTimeMillis();
		if (cWaitKey != 0 && t > tWaitEnd) {
			// Cleared so that a late answer with the old key is dropped by received.
			cWaitKey = 0;
			OnError(ERR_TIMEOUT);
		}
		if (bTimer && t > tTimerEnd) {
			// One-shot: cleared before the handler runs, which may arm it again.
			bTimer = false;
			if (hTimeOut != null)
				hTimeOut.on(idTimer);
		}
	}

	private synchronized void received(Socket s, int nCmd, int nKey, byte[] body) {
		// Frames from a socket that has been replaced or closed are ignored.
		if (sock != s)
			return;
		// an answer that is not the one awaited came too late
		if (nKey != 0) {
			if (nKey != cWaitKey)
				return;
			// Cleared before the handler runs, so the handler can send the next waiting request.
			cWaitKey = 0;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
		try {
			switch (nCmd) {
				case CMD_URL:
					if (hReqURL != null) hReqURL.on(dis, body.length);
					break;
				case CMD_DATA:
					if (hData != null) hData.on(dis, body.length);
					break;
				case CMD_UPDATE:
					// A body shorter than 4 bytes throws and is reported as ERR_IO; the connection
					// stays open.
					if (hUpdate != null) hUpdate.on(htonl(dis.readInt()));
					break;
				case CMD_CHARGE:
					if (hCharged != null) hCharged.on(htonl(dis.readInt()));
					break;
				case CMD_TALKALL:
					if (hTalkAll != null) hTalkAll.on(htonl(dis.readInt()), new String(body, 4, body.length - 4, EUC_KR));
					break;
				case CMD_NTF:
					// The handler reads type, p1 and p2 itself; nLen is what follows those three
					// ints.
					if (hNTF != null) hNTF.on(dis, body.length - 12);
					break;
			}
		} catch (IOException e) {
			OnError(ERR_IO);
		}
		checkTimers();
	}

	public synchronized boolean isConnected() {
		return sock != null;
	}

	// bLeave: the player leaves, so no error is left to show
	public synchronized void disconnect(boolean bLeave) {
		try {
			// Closing wakes the read thread, which finds sock cleared and ends without an error.
			if (sock != null) sock.close();
			if (conn != null) conn.close();
		} catch (IOException e) {
		}
		sock = conn = null;
		out = null;
		cWaitKey = 0;
		bTimer = false;
		if (bLeave)
			resetError();
	}

	public synchronized boolean isWaiting4Data() {
		return cWaitKey != 0;
	}

	// the wait cursor's text, so never null ("" when the network has no name)
	public String getConnectedType() {
		ConnectivityManager cm = (ConnectivityManager)GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
		String str = (ni == null) ? null : ni.getTypeName();
		return (str == null) ? "" : str;
	}

	private WifiManager getWifi() {
		return (WifiManager)GameView.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWiFiEnabled() {
		WifiManager wm = getWifi();
		return wm != null && wm.isWifiEnabled();
	}

	public void enableWiFi(boolean b) {
		try {
			getWifi().setWifiEnabled(b);
		} catch (Exception e) {
		}
	}

	// arms the one timer; when it runs out, the time-out handler gets its id
	public synchronized void setTimeout(int id) {
		idTimer = id;
		bTimer = true;
		// A new call replaces the id and the deadline. The timer fires only on the read thread, so
		// only while connected, and up to about 100 ms late.
		tTimerEnd = System.currentTimeMillis() + nTimeOut;
	}

	public synchronized void resetTimeout() {
		bTimer = false;
	}

	private void send(int nCmd, boolean bWait, byte[] text, Transmittable obj, int... nArgs) throws IOException {
		// The body is built outside the lock, so a Transmittable's send runs without this monitor.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		for (int n : nArgs)
			dos.writeInt(htonl(n));
		if (text != null)
			dos.write(text);
		if (obj != null)
			obj.send(dos);
		synchronized (this) {
			if (out == null)
				throw new IOException("not connected");
			int nKey = 0;
			if (bWait) {
				// Keys run from 1 to 255 and wrap from 255 back to 1, never reaching 0. A new
				// waiting request replaces the old key, so the earlier answer is then dropped.
				nKey = cWaitKey = cKey = cKey % 255 + 1;
				tWaitEnd = System.currentTimeMillis() + nTimeOut;
			}
			writeFrame(out, nCmd, nKey, bos.toByteArray());
		}
	}

	public void getURL(String strURL) throws IOException {
		send(CMD_URL, true, strURL.getBytes(EUC_KR), null);
	}

	public void EnterRoom(int nGame, int nRoom) throws IOException {
		nGameID = nGame;
		send(CMD_ENTER, false, null, null, nGame, nRoom);
	}

	public void ReqData(int nType, int p1, int p2) throws IOException {
		send(CMD_DATA, true, null, null, nType, p1, p2);
	}

	public void ReqDataNoWait(int nType, int p1, int p2) throws IOException {
		send(CMD_DATA, false, null, null, nType, p1, p2);
	}

	public void ReqUpdateData(int nType, int p1, int p2, Transmittable obj) throws IOException {
		send(CMD_UPDATE, true, null, obj, nType, p1, p2);
	}

	public void ReqUpdateDataNoWait(int nType, int p1, int p2, Transmittable obj) throws IOException {
		send(CMD_UPDATE, false, null, obj, nType, p1, p2);
	}

	public void ReqUpdateObj(int nType, int id, int nCost, Transmittable obj) throws IOException {
		ReqUpdateData(nType, id, nCost, obj);
	}

	public void ReqTalkTo(int idTarget, int nType, int p1, int p2, Transmittable obj) throws IOException {
		send(CMD_TALKTO, false, null, obj, idTarget, nType, p1, p2);
	}

	public void ReqTalkAll(String str) {
		try {
			send(CMD_TALKALL, false, str.getBytes(EUC_KR), null);
		} catch (IOException e) {
			OnError(ERR_IO);
		}
	}

	// after a purchase: the server credits it and answers through the charged handler
	public void sendServerChargePacket(String strKind, int nPrice, String strPID) {
		try {
			// The price goes first as an int, then kind and product id as text.
			send(CMD_CHARGE, true, (strKind + "\n" + strPID).getBytes(EUC_KR), null, nPrice);
		} catch (IOException e) {
			OnError(ERR_IO);
		}
	}
}
