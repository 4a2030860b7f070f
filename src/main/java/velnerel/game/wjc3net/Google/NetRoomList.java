/*
 * Scrolling list of game rooms, one m_room per row, keyed by idRoom through the row's nImgIndex.
 * Each row shows player1 on the left, player2 mirrored on the right, and the audience count and
 * room number in the middle. netadd creates or refreshes a room from a network record without
 * sorting. The other net methods delete or find rooms, find a seated player by id, or report the
 * highest room id.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;

import velnerel.lib.CtrlList;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class NetRoomList extends CtrlList
{

	public NetRoomList(int nCellHeight, int nInitialSize)
	{
		super(nCellHeight, nInitialSize);
	}

	@Override
	protected void _paintLine(Graphics g, RowElement _r,
			int nRow, int x, int y){
		m_room m = (m_room) _r.obj;
		int rgbFrame;
		
		if(nRow == nFocused && GameView.IsDragging(this))
			rgbFrame = 0xFFA04F00;
		else
			rgbFrame = 0xFFFF942B;
		
		rc.set(x+1, y+2, x+_r._width-2, y+_r._height-4);
		g.reserveClip();
		rr.reset();
		rr.addRoundRect(rc, 3, 3, Path.Direction.CCW);
		g.clipPath(rr);

		g.default_paint.setColor(rgbFrame);
		g.drawRoundRect(rc, 3, 3, g.default_paint);

		// player1 is anchored at the row's left edge and player2 at its right edge; drawSlot
		// mirrors the layout for the right side.
		drawSlot(g, x, y, m.player1, Graphics.LEFT);
		drawSlot(g, x+_r._width, y, m.player2, Graphics.RIGHT);
		
		g.setFontSize(10);
		x = (int)(x + _r._width / 2);
		y += 8;
		g.drawString(
				GameView.getString(R.string.nrl_fmt_Audience, m.nAudience),
				x, y,
				3
				);
		// Only the low 16 bits of idRoom are shown, so 0x00020005 displays as 5.
		g.drawString(
				GameView.getString(R.string.nrl_fmt_RoomNumber,
						m.idRoom & 0xffff),
				x, y+16,
				3
				);

		g.setFontSize(defkey.FONT_SIZE);
		g.recoverClip();
	}
	
	/**
	 * Draws one player slot from face to text; anchor LEFT lays it out left to right, anchor
	 * RIGHT mirrors it.
	 */
	void drawSlot(Graphics g, float x, float y, m_player r, int anchor){
		float lx;
		Image img = r.imgFace;
		// Players without a face fall back to a picture from the MSR_NET group.
		if(img == null)
			img = png.prepareImages(
					PNGList.MSR_NET,
					4
					);
		img.forceHeight(nCellHeight);
		g.drawImage(img, x, y, anchor | Graphics.TOP);
		lx = 3 + img.getWidth();
		// Right-anchored slot: text goes to the left of the face
		if(anchor == Graphics.RIGHT){
			// Negating the offset puts right-anchored text left of the face; with a 40 px face at
			// x = 300, the text ends at 257.
			lx = -lx;
		}

		g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
		
		y += 8;
		if(r.strProfile[NetPlayerInfo.profile_GUILD] != null){
			g.setFontSize(10);
			g.drawString(
						r.strProfile[NetPlayerInfo.profile_GUILD] + " " + r.strProfile[NetPlayerInfo.profile_TITLE],
						lx + x, y,
						anchor | Graphics.VCENTER
						);
		}
		g.drawString("RP "+Graphics.FLString((int)r.nRankPoint, 4),
				lx + x, y+30,
				anchor | Graphics.VCENTER
				);
		
		g.setFontSize(defkey.FONT_SIZE);
		g.drawString(r.strName, lx + x, y+15, anchor | Graphics.VCENTER);
	}
	
	RectF rc = new RectF();
	Path rr = new Path();

	@Override
	public void eraseBackground(Graphics g, int w, int h){
		g.setAlpha(128);
		g.setColor(0);
		g.fillRoundRect(0, 0, w, h);
		g.setAlpha(255);
		
		g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
		g.setFontSize(9);
		g.drawString(
				GameView.getString(R.string.nrl_msg_help),
				w / 2, h-2,
				33
				);
		g.setFontSize(defkey.FONT_SIZE);
	}

	private boolean bLoading = false;

	public void setLoading(boolean b)
	{
		bLoading = b;
	}

	public boolean isLoading()
	{
		return bLoading;
	}

	/**
	 * Rooms are keyed by idRoom. A new room is added whatever store returns, and the list is not
	 * re-sorted.
	 */
	public synchronized void netadd(final DataInputStream ds, final int nLen, int idDB)
			throws IOException
	{
		RowElement t = netseek(idDB);

		m_room p;
		if (t == null){
			p = new m_room();
			p.store(ds, nLen);
			addLine(
					p.idRoom,
					null,
					null,
					p
					);
			}
		else
		{
			p = (m_room) t.obj;
			p.store(ds, nLen);
			invalidate();
		}
	}

	/**
	 * Returning right after the remove stops the loop from continuing over the changed list.
	 */
	public synchronized void netdelete(int nRoomID)
	{
		// Traverse through rooms
		for (RowElement t:line)
		{
			if (t.nImgIndex == nRoomID)
			{
				line.remove(t);
				updateScrollInfo();
				return;
			}
		}
	}

	public synchronized RowElement netseek(int idRoom)
	{
		// Traverse through rooms
		for (RowElement t:line)
			if (t.nImgIndex == idRoom){
				return t;
			}
		return null;
	}
	
	public synchronized m_room netseekRoom(int idRoom)
	{
		// Traverse through rooms
		for (RowElement t:line)
			if (t.nImgIndex == idRoom){
				return (m_room) t.obj;
			}
		return null;
	}
	
	/**
	 * Not synchronized, unlike the other lookups. Returns the largest room id, or 0 when the list
	 * is empty or no id is positive.
	 */
	public int netgetLastRoomID(){
		int nMaxID = 0;
		for(RowElement t:line){
			if (t.nImgIndex > nMaxID)
				nMaxID = t.nImgIndex;
		}
		return nMaxID;
	}
	
	/**
	 * Checks both seats of each room and skips rows without a room; the first match in list order
	 * wins.
	 */
	public synchronized m_player netfindID(int idPlayer){
		for (RowElement t:line){
			m_room mRoom = (m_room) t.obj;
			if(mRoom == null)
				continue;
			if(mRoom.player1.idDB == idPlayer)
				return mRoom.player1;
			if(mRoom.player2.idDB == idPlayer)
				return mRoom.player2;
		}
		return null;
	}
}
