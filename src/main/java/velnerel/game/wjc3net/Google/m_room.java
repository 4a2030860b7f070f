// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.game.wjc3net.Google;

import java.io.DataInputStream;
import java.io.IOException;

public class m_room {
	int idRoom, nAudience;
	m_player player1, player2;
	void store(DataInputStream dis, int nLen) throws IOException { }
}
