/*
 * Sends one score to a ranking server and collects the returned top list on a background thread.
 * link builds the request query in strLink, sets fState to STATE_CONNECTING and starts run. run
 * connects, sends getURL's packet, waits for a reply carrying the current cKey, and parse fills
 * RankList through put. Callers poll fState until STATE_END_OF_DATA or STATE_ERROR and only then
 * read RankList and nReadRank, which the worker thread writes.
 */
package velnerel.lib;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URLEncoder;

public class Wipi_Ranking2011 implements Runnable {
	static final int MAX_RANK = 50;
	/**
	 * 51 slots, one more than MAX_RANK; parse stops once all are filled.
	 */
	public _ranker[] RankList = new _ranker[MAX_RANK+1];
	
	public static final int STATE_ERROR = -1;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_WAIT_FOR_DATA = 2;
	public static final int STATE_TRANSFER_DATA = 3;
	public static final int STATE_END_OF_DATA = 4;

//--------------------------------------------------------------------------
	public static final byte CMD_REQ_URL = 0x01;
	public static final byte ACK_REQ_URL = 0x01;
//--------------------------------------------------------------------------	
	Socket connServer;
	boolean bConnect = false;
	DataInputStream dis;
	DataOutputStream dos;
	public int fState;				// Fetcher State
	long tStart;					// 서버응답 대기 시작 시간
	public int nReadRank = 0;
	final String strServer = "SK_Ranking/rank2011.asp";
	String strPhone = "1234567890";	
	
	// 랭킹 서버 요청 키
	final static String strKey = "305";
	/**
	 * Shared by all instances: getURL increments it before each send and readHeader drops replies
	 * that echo another value. As a byte it wraps from 127 to -128.
	 */
	static byte cKey = 0x00;
	
	/**
	 * GameView.mContext must already be set, since getPhoneNumber reads system services.
	 */
	public Wipi_Ranking2011() {
		for(int i=0;i<=MAX_RANK;i++) RankList[i] = new _ranker();
		strPhone = getPhoneNumber();
	}
	
	/**
	 * Seven fields split by '|', the last ended by '/'. Field 5 packs ladder and medal the way
	 * link packs score: "1|A|10|2|1|2562|77/" gives rank 1, 10 wins, 2 losses, 1 draw, medal 2 and
	 * ladder 10 (2562 = 10*256 + 2), id 77. A record with too few separators makes substring
	 * throw.
	 */
	public void put(_ranker r, String strData) {
		for(int i=0;i<7;i++) {
			int n = strData.indexOf("|");
			if(n==-1) n = strData.indexOf("/");
			String strItem = strData.substring(0, n);
			switch(i) {
			case 0 : r.nRank = Integer.parseInt(strItem); break;
			case 1 : r.strName = strItem; break;
			case 2 : r.nWin = Integer.parseInt(strItem); break;
			case 3 : r.nLose = Integer.parseInt(strItem); break;
			case 4 : r.nDraw = Integer.parseInt(strItem); break;
			case 5 :
				r.nLadder = Integer.parseInt(strItem); 
				r.nMedal = r.nLadder & 0xFF; 
				r.nLadder = r.nLadder >> 8;
				break;
			case 6 : r.idDB = Integer.parseInt(strItem); break;
			}
			if(n+1 > strData.length()) break;
			strData = strData.substring(n+1);
		}
	}

	/**
	 * A line number starting with +82 has it replaced by 0. Without a line number, the last 8 hex
	 * digits of ANDROID_ID are cast to int and their absolute value added to 2000000000, so an id
	 * ending in 0000000a gives "2000000010".
	 */
	public static String getPhoneNumber() {
		TelephonyManager mgr = (TelephonyManager) GameView.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String strPhone = mgr.getLine1Number();
		if(strPhone != null) {
			strPhone = strPhone.trim();
			if(strPhone.indexOf("+82")==0) strPhone = strPhone.replace("+82", "0");
		} else {
			strPhone = Settings.System.getString(GameView.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			strPhone = Long.toString(2000000000L+Math.abs((int)Long.parseLong(strPhone.substring(Math.max(0,strPhone.length()-8)),16)));
		}
		return strPhone;		
	}	
	//비동기 함수
	//사용 : link() -> 시간을 소비하면서 fState == STATE_END_OF_DATA가 될때까지 기다린다.
	protected void connect() throws Exception {
		connServer = new Socket("203.0.113.26", 27430);
		connServer.setSoTimeout(30000);	// a read with no reply ends after 30 s, run()'s wait
		dis = new DataInputStream(connServer.getInputStream());
		dos = new DataOutputStream(connServer.getOutputStream());
		bConnect = true;	
	}
	
	/**
	 * Returns true as soon as the thread starts; the outcome arrives in fState. Score goes out as
	 * (nScore<<8)+nMedal, and the name field carries wins, losses and draws after '|'. URLEncoder
	 * can throw before fState or the thread are touched.
	 */
	public boolean link(String strName, int nScore, int nMedal, int nImg, int nWin, int nLose, int nDraw) throws Exception {
		strLink = strServer+"?key="+strKey;
		strLink += "&score="+((nScore<<8)+nMedal);
		strLink += "&Name="+URLEncoder.encode(strName, "euc-kr")+"|"+nWin+"|"+nLose+"|"+nDraw;
		strLink += "&P1="+nImg;
		strLink += "&Reset=1";
		strLink += "&MIN="+getPhoneNumber();
		strLink += "&nP=1&nC="+MAX_RANK;
		fState = STATE_CONNECTING;
	    new Thread(this).start();
		return true;
	}

	/**
	 * Layout: byte 0 command, byte 1 the new cKey, bytes 2–13 the phone number, bytes 14–15 the
	 * URL length low byte first, then the euc-kr URL. The phone number must fit in those 12 bytes.
	 */
	public void getURL(String strURL) throws Exception {
        byte[] korBuffer = strURL.getBytes("euc-kr");
        int nLenURL = korBuffer.length;

        // 요청 Packet 생성
        byte buffer[] = new byte[16+nLenURL];
        buffer[0] = CMD_REQ_URL;                             // 요청코드
        buffer[1] = ++cKey;                                     // DataKey
        System.arraycopy(strPhone.getBytes(), 0, buffer, 2, strPhone.length());    // 휴대폰번호
        buffer[14] = (byte)( (nLenURL   ) & 0xFF);	        // URL 길이
        buffer[15] = (byte)( (nLenURL>>8) & 0xFF);
        System.arraycopy(korBuffer, 0, buffer, 16, nLenURL);	// URL주소

        // 요청패킷을 무조건 전송한다.
        dos.write(buffer); dos.flush();
	}
	/**
	 * Close errors are ignored and every field is cleared, so it can run again; with bConnect
	 * false, isThereDataIncomming returns false.
	 */
	public void disconnect() {
		try {
			if(dis != null) dis.close();
			if(dos != null) dos.close();
			if(connServer != null) connServer.close();
		} catch(Exception e1) { }
		dis = null;
		dos = null;
		connServer = null;
		bConnect = false;
		System.gc();		
	}	
	
	// 데이터 수신대기여부를 반환한다. (접속되어 있지 않으면 false)
	public boolean isThereDataIncomming()
	{
		if(!bConnect) return false;
		try {
			if(dis.available() > 0) {
				return true;
			}
		} catch (Exception e) { }
		return false;
	}

	// 데이터를 수신한다.
	// 아래와 같은 진행과 처리가 이루어진다.
	//	1.패킷의 기본 정보 수신
	//	2.데이터 수신 및 파싱
	// return 처리한 바이트 개수를 반환한다.
	public int readHeader() throws Exception {
		// Blocks on readByte until a byte arrives or the socket timeout throws. Returns 0 for an
		// unknown command or a reply with another key, which keeps run waiting; a non-zero length
		// means parse has consumed the body.
		byte cCmd,cArrivedKey;
		short wLength;
		wLength = 0;

		// DATA(Header+Body) 수신
		// 1.패킷의 기본 정보를 읽기
		cCmd = dis.readByte();
		switch(cCmd)
		{
			case ACK_REQ_URL :
				cArrivedKey = dis.readByte();
				// readShort reads high byte first but the length arrives low byte first, so the
				// bytes are swapped: 0x10 0x02 becomes 0x0210 = 528.
				wLength = htol(dis.readShort());
				if(cArrivedKey != cKey){
					//서버에서 받은 키와 Key(요청한 쪽의 키)가 다르면 패킷을 버린다.
					dis.skipBytes(wLength);
					wLength = 0;
				}else{
					// 2.데이터 읽기
					parse(wLength);
				}
				break;
		}
		// 처리한 데이터의 양을 반환
		return wLength;
	}
	
	// 데이터를 파싱하여 랭킹리스트 버퍼에 기록한다.
	// euc-kr 패킷 데이터를 '/' 단위로 나누어 리스트로 재 구성한다.
	public void parse(int nLen) throws Exception {
		byte[] szData = new byte[nLen];
		dis.readFully(szData);
		
		String strList = new String(szData,"euc-kr");
		// Each record runs up to and including its '/'. nReadRank is never set back to zero in
		// this class, so records land after any read earlier.
		while(strList.length() > 0 && nReadRank < RankList.length) {
			int nD = strList.indexOf("/") + 1;
			if(nD <= 10) break;			// 잘못된 리스트 데이터면 중단
			String strRank = strList.substring(0, nD); 
			put(RankList[nReadRank], strRank);
			strList = strList.substring(nD);
			nReadRank++;
		}		
	}
	
	// 빅엔디안 -> 리틀엔디안
	int htol(int n) {
		return (n&0xff)<<24 | (n&0xff00)<<8 | (n&0xff0000)>>8 | (n&0xff000000)>>24;
	}
	short htol(short n) {
		return (short)((n&0xff)<<8 | (n&0xff00)>>8);		
	}
		
	String strLink;

	/**
	 * Every path closes the connection before setting fState; a matching reply ends in
	 * STATE_END_OF_DATA, while a timeout or any exception ends in STATE_ERROR.
	 */
	public void run() {
		try {
			connect();
			fState = STATE_WAIT_FOR_DATA;
        	getURL(strLink);
        	tStart = System.currentTimeMillis();
			do {
				// Catches a run of ignored replies; a silent server instead blocks readHeader
				// until the socket timeout throws.
				if(System.currentTimeMillis() - tStart >= 30000) {
					// 응답없음
					disconnect();
					fState = STATE_ERROR;
					return;
				}
				sleep(50);	// 0.05초 주기마다 루프를 수행하여 서버의 응답을 확인한다.
			} while(readHeader() <= 0);
			disconnect();
			fState = STATE_END_OF_DATA;
			return;
		} catch(Exception e) {
			Log.e("RankDbg", "ranking error - "+e.toString());
		}
		disconnect();
		fState = STATE_ERROR;
	}
	
	public static void sleep(int t) { try { Thread.sleep(t); } catch (Exception e) {}}	//msec
}
