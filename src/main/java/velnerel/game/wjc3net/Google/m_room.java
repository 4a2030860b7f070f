package velnerel.game.wjc3net.Google;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import velnerel.lib.MSNetwork;

/**
 * A game room of Battle Net: its id, its watchers and its two players.
 */
public class m_room {
	int			idRoom, nAudience;
	m_player	player1 = new m_player(), player2 = new m_player();

	// the record: idRoom and the audience (ints), then the two players' records
	void store(DataInputStream dis, int nLen) throws IOException {
		idRoom = MSNetwork.htonl(dis.readInt());
		nAudience = MSNetwork.htonl(dis.readInt());
		// Each player record is read at exactly RECORD bytes.
		player1.store(dis, m_player.RECORD);
		player2.store(dis, m_player.RECORD);
		// The fixed part is 8 + 2 * 152 = 312 bytes, and the rest of nLen is skipped.
		dis.skipBytes(nLen - 8 - 2 * m_player.RECORD);
	}

	// the server's side of store, before the two players' records (m_player.write)
	public static void write(DataOutputStream dos, int idRoom, int nAudience) throws IOException {
		dos.writeInt(MSNetwork.htonl(idRoom));
		dos.writeInt(MSNetwork.htonl(nAudience));
	}
}
