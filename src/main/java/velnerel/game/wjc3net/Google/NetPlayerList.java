/*
 * Scrolling list of online players, one m_player per row, with rows found by comparing the row's
 * nImgIndex with the player's idDB. Network records enter through netadd, which fills a new or
 * existing player and then re-sorts using the last chosen key and direction. netdelete and the
 * netseek methods remove or find rows by id, and netseekmatch picks an opponent by rank-point
 * distance. Changes and lookups are synchronized on the list; _paintLine and eraseBackground draw
 * the rows and the backdrop.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Random;

import velnerel.lib.CtrlList;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class NetPlayerList extends CtrlList
{
	/**
	 * Last chosen sort key and direction; netadd re-applies them after every update.
	 */
	public boolean bSortByASC = true, bSortByRP = true;
	private boolean bLoading = false;

	public NetPlayerList(int nCellHeight, int nInitialSize)
	{
		super(nCellHeight, nInitialSize);
	}
	RectF rc = new RectF();
	Path rr = new Path();
	Drawable drLock = GameView.mContext.getResources().getDrawable(
			android.R.drawable.ic_lock_lock);
	
	@Override
	protected void _paintLine(Graphics g, RowElement _r,
			int nRow, int x, int y){
		m_player r = (m_player) _r.obj;
		int rgbFrame;
		
		// A focused row being dragged gets a darker frame; the local player's row (idDB equal to
		// BattleNet.idDB) uses white or grey instead of orange.
		if(nRow == nFocused && GameView.IsDragging(this))
			rgbFrame = 0xFFA04F00;
		else
			rgbFrame = 0xFFFF942B;
		if(r.idDB == BattleNet.idDB){
			if(nRow == nFocused && GameView.IsDragging(this)){
				rgbFrame = 0xFFA0A0A0;
			}else{
				rgbFrame = 0xFFFFFFFF;
			}
		}
		
		// Inset rounded clip keeps the face and text inside the frame's corners; recoverClip at
		// the end undoes it.
		rc.set(x+1, y+2, x+_r._width-2, y+_r._height-4);
		g.reserveClip();
		rr.reset();
		rr.addRoundRect(rc, 3, 3, Path.Direction.CW);
		g.clipPath(rr);

		g.default_paint.setColor(rgbFrame);
		g.drawRoundRect(rc, 3, 3, g.default_paint);

		// When the low bit of fSession is clear, a 10x10 lock icon goes in the bottom-right corner
		// and the text below is drawn with the disabled background.
		if((r.fSession & 1) == 0){
			drLock.setBounds(
					(int)(x+_r._width-10-4),
					(int)(y+_r._height-10-6),
					(int)(x+_r._width-4),
					(int)(y+_r._height-6));
			drLock.draw(g);
		}
		
		int lx = x + 3;
		// Face is scaled to the cell height, and the text column starts 3 px past its width.
		if(r.imgFace != null){
			r.imgFace.forceHeight(nCellHeight);
			g.drawImage(
					r.imgFace,
					x, y,
					20
					);
			lx = (int)(x + (3 + r.imgFace.getWidth()));
		}
		
		g.setFontColor(0, (r.fSession & 1) != 0 ? Graphics.FNTBG_TRANSPARENT : Graphics.FNTBG_DISABLED);	// not alived
		
		// Text rows sit at y+8 (guild and title), y+23 (name) and y+38 (RP).
		y += 8;
		if(r.strProfile[NetPlayerInfo.profile_GUILD] != null){
			g.setFontSize(10);
			g.drawString(
						r.strProfile[NetPlayerInfo.profile_GUILD] + " " + r.strProfile[NetPlayerInfo.profile_TITLE],
						lx, y,
						6
						);
		}
		g.drawString("RP "+Graphics.FLString((int)r.nRankPoint, 4),
				lx, y+30,
				6
				);
		
		g.setFontSize(defkey.FONT_SIZE);
		g.drawString(r.strName, lx, y+15, 6);
		
		g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
		g.recoverClip();
	}

	@Override
	public void eraseBackground(Graphics g, int w, int h){
		g.setAlpha(128);
		g.setColor(0);
		g.fillRoundRect(0, 0, w, h);
		g.setAlpha(255);
		
		g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
		g.setFontSize(9);
		g.drawString(
				strHelp,
				w / 2, h-2,
				33
				);
		g.setFontSize(defkey.FONT_SIZE);
	}
	
	/**
	 * Help line drawn centred at the bottom by eraseBackground.
	 */
	public String strHelp = GameView.getString(R.string.npl_msg_help);

	public void setLoading(boolean b)
	{
		bLoading = b;
	}

	public boolean isLoading()
	{
		return bLoading;
	}

	/**
	 * For the local player's id, the shared BattleNet.my object is reused, so the row and the
	 * local profile stay the same instance. A new player whose store returns false is not added,
	 * and nothing is re-sorted. For an existing row the store result is ignored. Every call
	 * re-sorts the whole list.
	 */
	public synchronized void netadd(final DataInputStream ds, final int nLen, int idDB)
			throws IOException
	{
		RowElement t = netseek(idDB);

		m_player p;
		if (t == null){
			if(idDB == BattleNet.idDB)
				p = BattleNet.my;
			else
				p = new m_player();
			
			if (!p.store(ds, nLen))
				return;
			
			addLine(
					p.idDB,
					null,
					null,
					p
					);
		}else{
			p = (m_player) t.obj;
			p.store(ds, nLen);
			invalidate();
		}
		
		if(bSortByRP){
			sortByRP(bSortByASC);
		}else{
			sortByName(bSortByASC);
		}
	}

	/**
	 * Returning right after the remove stops the loop from continuing over the changed list.
	 */
	public synchronized void netdelete(int nPlayerID)
	{
		// Traverse through players
		for (RowElement t:line)
		{
			if (t.nImgIndex == nPlayerID)
			{
				line.remove(t);
				updateScrollInfo();
				return;
			}
		}
	}

	public synchronized RowElement netseek(int idDB)
	{
		// Traverse through players
		for (RowElement t:line)
			if (t.nImgIndex == idDB){
				return t;
			}
		return null;
	}
	
	public synchronized m_player netseekobj(int idDB)
	{
		// Traverse through players
		for (RowElement t:line)
			if (t.nImgIndex == idDB){
				return (m_player) t.obj;
			}
		return null;
	}
	
	/**
	 * A candidate must not be idPlayer, must have fSession exactly 1 and must have nMana of at
	 * least 100. Score is |myRP - RP| + df*100, the lowest wins, and ties go to a coin flip. For
	 * example, with my RP at 1500, A (1550, df 0) scores 50 and B (1480, df 1) scores 120, so A
	 * wins. The winner's df is then raised, which adds 100 to its score next time.
	 */
	public synchronized m_player netseekmatch(int idPlayer, int nTourIndex)
	{
		float xp_score = 3000000;
		m_player p = null;
		Random rnd = new Random();
		final float fMy = BattleNet.my.nRankPoint;

		for (RowElement t:line){
			m_player tNet = (m_player) t.obj;
			if ( (tNet.idDB != idPlayer) &&
				(tNet.fSession == 1) && (tNet.nMana >= 100))
			{
				float fCmp = tNet.nRankPoint;
				float d = Math.abs(fMy - fCmp)
						+
						tNet.df * 100;
				if ( (d < xp_score) || ((d == xp_score) && rnd.nextBoolean()) )
				{
					xp_score = d;
					p = tNet;
				}
			}
		}
		
		if(p != null){
			p.df ++;
		}
		return p;
	}
	
	/**
	 * Records the choice so later netadd calls keep this order; negating the comparison reverses
	 * the direction.
	 */
	public synchronized void sortByRP(final boolean bASC){
		bSortByRP = true; bSortByASC = bASC;
		sort(new Comparator<RowElement>(){
			@Override
			public int compare(RowElement object1, RowElement object2){
				int nValue =
					Float.compare(((m_player)object1.obj).nRankPoint,
							((m_player)object2.obj).nRankPoint);
				return bASC ? nValue : -nValue;
			}});
		invalidate();
	}
	
	public synchronized void sortByName(final boolean bASC){
		bSortByRP = false; bSortByASC = bASC;
		// String.compareTo orders by character code, so the order is case-sensitive.
		sort(new Comparator<RowElement>(){
			@Override
			public int compare(RowElement object1, RowElement object2){
				int nValue =
					((m_player)object1.obj).strName.compareTo(((m_player)object2.obj).strName);
				return bASC ? nValue : -nValue;
			}});
		invalidate();
	}
}
