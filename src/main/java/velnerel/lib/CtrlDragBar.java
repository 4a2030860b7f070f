/*
 * A horizontal slider that holds an integer value from nMin to nMax in steps of nUnit, kept in
 * nSelect. OnPaint draws a grey track, a green fill up to the value's x position and a white thumb
 * there. A press inside the bounds sets the value from the touch x and takes the drag anchor;
 * drags and the release then keep mapping x through getHotItem until the release drops the anchor.
 */
package velnerel.lib;

public class CtrlDragBar extends CtrlBase {
	static final int BAR_MARGIN = 6;
	static final int BAR_HEIGHT = 32;
	static final int BAR_WIDTH = 12;
	int nMin;
	int nMax;
	int nUnit;
	
	public CtrlDragBar(int min, int max, int unit, int deflt) {
		nMin = min;
		nMax = max;
		nUnit = unit;
		nSelect = deflt;
		bTransparent = true;
	}
	
	@Override
	public void OnPaint(Graphics g) {
		g.setColor(0x404040);
		int cy = height/2;
		g.fillTitleRect(0, cy-BAR_HEIGHT/4, width, BAR_HEIGHT/2, 0x404040);
				
		// Maps the value onto the track between the margins; with width 200, range 0 to 100 and
		// nSelect 50, cx = 50*176/100 + 12 = 100.
		float cx = ((nSelect-nMin)*(width-BAR_WIDTH-BAR_MARGIN-BAR_MARGIN) / (nMax-nMin)) + BAR_MARGIN+BAR_MARGIN;
		g.setColor(0x77B204);
		g.fillTitleRect(0, cy-BAR_HEIGHT/4, (int)cx, BAR_HEIGHT/2, 0x77B204);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(cx-BAR_WIDTH/2, cy-BAR_HEIGHT/2, BAR_WIDTH, BAR_HEIGHT);
	}
	
	public void OnSelChange(int nNewSelect) {
		nSelect = nNewSelect;
	}
	
	int getHotItem(int px, int py) {
		// Touches within 18 pixels of the left edge snap to nMin, and a zero width returns early
		// before the division below.
		if (px <= BAR_MARGIN*3 || width == 0)
			return nMin;
		if (px >= width-BAR_WIDTH-BAR_MARGIN)
			return nMax;
		// Integer math snaps down to a multiple of nUnit; with width 200, range 0 to 100, unit 10
		// and px 100: (88*100/176)/10 = 5, so the result is 50.
		int r = Math.round((px-BAR_MARGIN-BAR_MARGIN)*(nMax-nMin)/(width-BAR_WIDTH-BAR_MARGIN-BAR_MARGIN)/nUnit);
		return r*nUnit+nMin;
	}
	
	@Override
	public boolean pointerPressed(int px, int py) {
		if (inRect(px, py)) {
			OnSelChange(getHotItem(px, py));
			GameView.setDraggingAnchor(this);
			invalidate();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean pointerDragged(int px, int py) {
		if (GameView.IsDragging(this)) {
			OnSelChange(getHotItem(px, py));
			invalidate();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean pointerReleased(int px, int py) {
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			OnSelChange(getHotItem(px, py));
			invalidate();
			return true;
		}
		
		return false;
	}

}
