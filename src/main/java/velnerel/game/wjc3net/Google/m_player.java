// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.game.wjc3net.Google;

import java.io.DataInputStream;
import java.io.IOException;

public class m_player extends s_player {
	int Win, Draw, Lose, idGuild, fSession, nMana, iFace;
	String[] strProfile = new String[4];
	void setInvitable(boolean b) { }
	boolean isInvitable() { return false; }
	boolean store(DataInputStream dis, int nLen) throws IOException { return false; }
}
