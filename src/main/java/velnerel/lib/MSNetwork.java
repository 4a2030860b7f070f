// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MSNetwork {
	public interface AckStreamHandler { void on(DataInputStream dis, int nLen) throws IOException; }
	public interface AckResult { void on(int nResult); }
	public interface AckTalkAllHandler { void on(int nMember, String strReceived); }
	public interface Transmittable {
		boolean receive(InputStream in, int nLen) throws IOException;
		void send(OutputStream out) throws IOException;
	}
	public static int[] nActionFee = new int[16];
	public static boolean bLocal = false;
	public static int nClientVersion;
	public int nErrorCode, nGameID, nLastSubCommand;
	public String strError;

	public MSNetwork(String strGame, String[] strCashCodes, int[] nPrices) { }
	public void OnError(int nError) { }
	public static int htonl(int n) { return Integer.reverseBytes(n); }
	public static String getString(DataInputStream dis, int nLen) throws IOException { return null; }
	public static String HexEncode(String str) { return str; }
	public void registerAckReqURLHandler(AckStreamHandler h) { }
	public void registerNTFHandler(AckStreamHandler h) { }
	public void registerTimeOutHandler(AckResult h) { }
	public void registerAckDataHandler(AckStreamHandler h) { }
	public void registerAckUpdateDataHandler(AckResult h) { }
	public void registerAckTalkAllHandler(AckTalkAllHandler h) { }
	public void registerRcvChargedHandler(AckResult h) { }
	public void initComm() { }
	public boolean isConnected() { return false; }
	public void disconnect(boolean b) { }
	public boolean isWaiting4Data() { return false; }
	public String getConnectedType() { return null; }
	public boolean isWiFiEnabled() { return false; }
	public void enableWiFi(boolean b) { }
	public void resetError() { }
	public void setTimeout(int id) { }
	public void resetTimeout() { }
	public void getURL(String strURL) throws IOException { }
	public void EnterRoom(int nGame, int nRoom) throws IOException { }
	public void ReqData(int nType, int p1, int p2) throws IOException { }
	public void ReqDataNoWait(int nType, int p1, int p2) throws IOException { }
	public void ReqUpdateData(int nType, int p1, int p2, Transmittable obj) throws IOException { }
	public void ReqUpdateDataNoWait(int nType, int p1, int p2, Transmittable obj) throws IOException { }
	public void ReqUpdateObj(int nType, int id, int nCost, Transmittable obj) throws IOException { }
	public void ReqTalkTo(int idTarget, int nType, int p1, int p2, Transmittable obj) throws IOException { }
	public void ReqTalkAll(String str) { }
	public void sendServerChargePacket(String strKind, int nPrice, String strPID) { }
}
