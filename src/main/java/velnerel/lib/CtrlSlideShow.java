/*
 * Renders a horizontal cover-flow: items become cells of wPage by hPage placed dPage apart along
 * an axis driven by an embedded smart horizontal CtrlScrollBar, and a perspective matrix turns
 * cells away from the centre sideways. Subclasses supply paintCell and paintSelectedForeground;
 * with caching on, recalcLayout pre-renders each cell into an image. Pointer drags feed the scroll
 * bar's hold, motion and release physics, and each paint reads the animated offset and marks the
 * cell lying flat in the middle as nSelect. setPageSize must run before painting, since it
 * allocates the point arrays rotateH writes.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public abstract class CtrlSlideShow<E> extends CtrlBase {
	/**
	 * Index i is centred when the scroll offset equals i * dPage.
	 */
	public ArrayList<E> objs = new ArrayList<E>();
	/**
	 * Largest turn angle, in radians, given to rotateH.
	 */
	public float fMaxAngle = 1.0471983f;

	// private
	int dPage = 25;
	private int wPage, hPage;// paged cell size
	private float hSkew;	 // horizontal skew size. 
	private ArrayList<Image> cache = new ArrayList<Image>();

	private Matrix mMatrix = new Matrix();
	// source and target quads for the perspective mapping, [x0, y0, x1, y1, ..., x3, y3]
	private float[] srcPts, dstPts;
	
	// shared members
	CtrlScrollBar hScroll = new CtrlScrollBar(false, 0xFF942B, true);

	// recalcLayout will be called in next round.
	public boolean bRecalced = false;
	boolean bImageCaching;
	
	public CtrlSlideShow(boolean bImgCaching) {
		addChild(hScroll);
		bImageCaching = bImgCaching;
	}
	
	@Override
	public CtrlBase setBounds(int x, int y, int w, int h) {
		// Sets a default cell size only; hSkew, dPage and the point arrays are set by setPageSize.
		wPage = w / 5;
		hPage = h / 2;
		super.setBounds(x, y, w, h);
		return this;
	}
	
	public void setPageSize(int _wPage, int _hPage) {
		wPage = _wPage; 
		hPage = _hPage;
		hSkew = wPage / 10;
		dPage = wPage / 2;
		srcPts = new float[]{ 0, 0, _wPage, 0, _wPage, _hPage, 0, _hPage}; // source
		dstPts = new float[]{ 0, 0, _wPage, 0, _wPage, _hPage, 0, _hPage, 0, 0}; // destination
	}
	@Override
	public void recalcLayout() {
		// Rebuilds the cache once per layout pass: each bitmap is allocated at the cell size
		// divided by GameView.rX and rY, and scaled back so paintCell draws in cell units.
		if (!bRecalced && bImageCaching) {
			cache.clear();
			for (int i = 0; i < objs.size(); i++) {
				Image img = Image.createImage(
						Math.round(wPage/GameView.rX), Math.round(hPage/GameView.rY));
				img.forceSize(wPage, hPage);
				img.bmp.eraseColor(0);
				Graphics g = img.getGraphics();
				g.scale2Screen(1/GameView.rX, 1/GameView.rY);
				paintCell(g, objs.get(i), wPage, hPage);
				cache.add(img);
			}
		}
		// initial scroll position
		hScroll.setScrollInfo(width, (objs.size() - 1) * dPage + width, 0);
		hScroll.setScrollPos(nSelect * dPage);
		invalidate();
		bRecalced = true;
		super.recalcLayout();
	}

	void scroll2Select() {
		hScroll.AutoScrollTo(nSelect * dPage, 1f);
	}
	
	boolean recalcMetric(int nIndex) {
		// ox is the cell's distance from centre; within half a spacing it is flat, between half
		// and one spacing it is stretched to 0..dPage, beyond that used as is. With dPage 50: ox
		// 20 gives 0, 40 gives 30, 60 gives 60. Returns true for a flat cell.
		float ox = hScroll.getScrollPos() -  dPage * nIndex;
		// calc margin space.
		if (Math.abs(ox) < dPage/2) ox = 0;
		else if (Math.abs(ox) < dPage) {
			if (ox > 0)
				 ox = (ox - dPage/2) * 2;
			else
				 ox = (ox + dPage/2) * 2;
		}
		
		float fAngle = fMaxAngle * (ox/dPage);
		// bounding skew
		if (fAngle > fMaxAngle)  fAngle = fMaxAngle;
		if (fAngle < -fMaxAngle) fAngle = -fMaxAngle;
		rotateH(fAngle);
		return ox == 0;
	}
	void rotateH(float fR) {
		// Half-width shrinks by cos, the far edge drops by hSkew times sin, and ar scales width
		// and the short edge so the quad fits hPage; positive angles keep the left edge full
		// height, negative ones the right.
		float x = (float)((wPage/2) * Math.cos(fR));
		float y = (float)(hSkew * Math.sin(fR));
		float ar = hPage / (hPage + Math.abs(y) * 2);
		x *= ar;
		// corner x offsets: left, right, right, left
		dstPts[0] = -x; dstPts[2] = x; dstPts[4] = x; dstPts[6] = -x;
		if (y >= 0) {
			dstPts[1] = 0; 
			dstPts[3] = 2 * y;
			dstPts[5] = hPage * ar;
			dstPts[7] = hPage;
		} else {
			dstPts[1] = -2 * y;
			dstPts[3] = 0;
			dstPts[5] = hPage;
			dstPts[7] = hPage * ar;
		}
	}
	
	@Override
	public void OnPaint(Graphics g) {
		if (!bRecalced) recalcLayout();
		// Called once per paint because this read advances the scroll animation.
		float hPos = hScroll.getScrollPosMotion();
		if (!bTransparent && !restoreBackground(g)) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		int i;
		
		// right to left. overlap rendering.
		for (i = (int)Math.min((width/2 + hPos)/dPage + 1, objs.size() - 1); i >= 0 && (dPage*i - hPos) > dPage/2; i--) {
			draw(g, i, hPos);
		}
		// left to right. overlap rendering.
		for (i = (int)Math.max((hPos - width/2)/dPage, 0); i < objs.size() && (hPos - dPage*i) >= -dPage/2; i++) {
			draw(g, i, hPos);
		}
	}
	private void draw(Graphics g, int nIndex, float hScrollPos) {
		g.save();
        // The quad spans -x..x, so this puts the cell's centre at its axis position relative to
        // the view centre, 2 px from the top.
        g.translate(dPage * nIndex - hScrollPos + width/2, 2);
        if (recalcMetric(nIndex)) nSelect = nIndex;
        mMatrix.setPolyToPoly(srcPts, 0, dstPts, 0, 4);
        g.concat(mMatrix);
        // clip to avoid "flickering"
   		if (!g.quickReject(0, 0, wPage, hPage, Canvas.EdgeType.AA)) {
	        if (cache.size() > nIndex && cache.get(nIndex) != null) {
	        	g.drawImage(cache.get(nIndex), 0, 0, 20);
	        } else {
        		paintCell(g, objs.get(nIndex), wPage, hPage);
	        }
	        if (nSelect == nIndex)
				paintSelectedForeground(g, objs.get(nIndex), wPage, hPage);
		}	// if quickReject
        g.restore();
	}
	public abstract void paintCell(Graphics g, E obj, int wPage, int hPage);
	public abstract void paintSelectedForeground(Graphics g, E obj, int wPage, int hPage); 
	@Override
	public boolean pointerPressed(int px, int py) {
	   if (inRect(px, py)) {
			// Passes the press x to the scroll bar so horizontal drags become offset motion.
			hScroll.hold(true, px);
			GameView.setDraggingAnchor(this);
			invalidate();
			return true;
		}
		return false; 
	}
	@Override
	public boolean pointerDragged(int px, int py) {
		if (GameView.IsDragging(this)) {
			hScroll.setScrollPosMotion(px);
			invalidate();
			return true;
		} else {
			return false;
		}
	}
	@Override
	public boolean pointerReleased(int px, int py) {
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			// locomotion
			CtrlScrollBar p = hScroll;
			// A tap snaps to the cell under the pointer: px - width/2 plus the offset, rounded to
			// a multiple of dPage, so width 480, dPage 50, offset 100 and a tap at 340 give 200,
			// cell 4; a real drag keeps its fling.
			if (p.hold(false, px)) {
				p.AutoScrollTo(
					Math.round((px - width/2 + p.getScrollPos())/dPage) * dPage,
					0.35f);   // auto fine tune. 
			}
			invalidate();
			return true;
		}
		return false;
	}
}
