/*
 * Paints each ranking row as a rounded box holding rank, name, ladder points, a win/draw/loss and
 * medal line, and a masked id. The selected row grows 12 px taller, one pixel per paint, and sets
 * bRecalcLayout while any row is still resizing so the list lays itself out again.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.RectF;

import velnerel.lib.CtrlList;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;
import velnerel.lib._ranker;
import velnerel.lib.defkey;

public class CtrlRankList extends CtrlList
{
	RectF rc = new RectF();
	
	//===== constructor
	CtrlRankList(int nCellHeight, int nStartLine) {
		super(nCellHeight, nStartLine);
	}
	
	//===== abstract
	protected void _paintLine(Graphics g, RowElement row, int nRow, int x1,int y1)
	{
		_ranker rank = (_ranker)row.obj;
		
	    if (nRow == nSelect)	
	    {
	    	row.nMaxHeight = row.nMinHeight+12;
	    	row._height = MathExt.approach(row._height, row.nMaxHeight, 1, 1);
	    	// Keeps the layout recalculating until the animated height reaches its target.
	    	if (row._height != row.nMaxHeight) bRecalcLayout = true;
	    }
	    else
	    {
	    	row._height = MathExt.approach(row._height, row.nMinHeight, 1, 1);
	    	if (row._height != row.nMinHeight) bRecalcLayout = true;
	    }

	    rc.set(x1+1,y1+4, x1+row._width-2,y1+row._height-4);
		g.line_paint.setStrokeWidth(nRow==nSelect ? 2 : 1);		
		g.line_paint.setColor(0xFFFF942B);
		g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
		g.default_paint.setColor(0x40000000);
		g.drawRoundRect(rc, 3,3, g.default_paint);
		g.drawRoundRect(rc, 3,3, g.line_paint);		
		g.line_paint.setStrokeWidth(g.defStroke);
		
		// draw elements
		g.default_paint.setColor(0xff000000);
		
		// Clips to the row box so long names or records don't spill past it; recoverClip at the
		// end undoes this.
		g.reserveClip();
		g.clipRect(rc);
		{
			g.drawString(Graphics.FLString(rank.nRank,3)+" 등", x1+6, y1+15, 6);
			g.drawString(rank.strName, x1+82, y1+15, 6);
			g.drawString("RP "+Graphics.FLString(rank.nLadder,4), x1+row._width-5, y1+15, 10);
	
			int yDetail = y1+20;
			g.setFontSize(10);
			g.drawString("총 " + (rank.nWin+rank.nLose+rank.nDraw)+ "전 " + rank.nWin + "승 " + rank.nDraw + "무 " + rank.nLose+"패 / 메달  "+rank.nMedal+"개", x1+row._width-5, yDetail+10, 10);
			String strID = Integer.toString(rank.idDB); 
			// Ids longer than six digits have their fifth and sixth digits replaced, so 12345678
			// is shown as 1234**78.
			if (strID.length()>6)
				strID = strID.substring(0, 4) +	"**" + strID.substring(6);
			g.drawString(strID, x1+82, yDetail+10, 6);
	
		}
		g.setFontSize(defkey.FONT_SIZE);
		g.recoverClip();
	}

}
