package velnerel.game.wjc3net.Google;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import velnerel.lib.MSNetwork;

/**
 * A player of Battle Net, as the server's record gives it for one game.
 */
public class m_player extends s_player {
	int		Win, Draw, Lose, idGuild, nMana, iFace;
	int		fSession;						// bit 0: open to invitations
	String[]	strProfile = { "", "", "", "" };	// guild, title, play time, job

	// the record: idDB, idGuild, fSession, nMana, rank point, wins, draws, losses (ints), then the
	// name and the four profile lines, 24 bytes each
	static final int	RECORD = 8 * 4 + 5 * 24;

	public m_player() {
		init();
	}

	void setInvitable(boolean b) {
		fSession = b ? (fSession | 1) : (fSession & ~1);
	}

	boolean isInvitable() {
		return (fSession & 1) != 0;
	}

	/**
	 * Reads a record of nLen bytes; a short one is skipped and gives false. The face comes from the
	 * faces already fetched, if any.
	 */
	synchronized boolean store(DataInputStream dis, int nLen) throws IOException {
		// A record shorter than the fixed fields is skipped whole, so the stream stays at the
		// start of the next record.
		if (nLen < RECORD) {
			dis.skipBytes(nLen);
			return false;
		}
		// The fields are read in the order write puts them out; both sides must change together.
		idDB = MSNetwork.htonl(dis.readInt());
		idGuild = MSNetwork.htonl(dis.readInt());
		fSession = MSNetwork.htonl(dis.readInt());
		nMana = MSNetwork.htonl(dis.readInt());
		nRankPoint = MSNetwork.htonl(dis.readInt());
		Win = MSNetwork.htonl(dis.readInt());
		Draw = MSNetwork.htonl(dis.readInt());
		Lose = MSNetwork.htonl(dis.readInt());
		strName = MSNetwork.getString(dis, 24);
		for (int i = 0; i < 4; i++)
			strProfile[i] = MSNetwork.getString(dis, 24);
		// RECORD is 8 * 4 + 5 * 24 = 152 bytes. Anything beyond that in nLen is skipped unread.
		dis.skipBytes(nLen - RECORD);

		// A face already set is kept.
		if (imgFace == null)
			imgFace = BattleNet.imgFaces.loadCachedImage(idDB);
		return true;
	}

	// the server's side of store
	public static void write(DataOutputStream dos, int idDB, int idGuild, int fSession, int nMana, int nRankPoint,
			int nWin, int nDraw, int nLose, String strName, String[] strProfile) throws IOException {
		// This order must match the reads in store.
		for (int n : new int[] { idDB, idGuild, fSession, nMana, nRankPoint, nWin, nDraw, nLose })
			dos.writeInt(MSNetwork.htonl(n));
		MSNetwork.putString(dos, strName, 24);
		for (int i = 0; i < 4; i++)
			MSNetwork.putString(dos, strProfile == null ? null : strProfile[i], 24);
	}
}
