/*
 * Tracks a one-axis scroll offset over a document larger than its viewport and draws it either as
 * a fading token (smart mode) or as a classic bar with arrow buttons and a handle. Touch gestures
 * go through hold, setScrollPosMotion and hold(false) to build a fling velocity.
 * getScrollPosMotion, called once per paint, then moves the offset by that decaying velocity,
 * bounces it back inside 0..hDocument-hPage and snaps it through AutoScrollTo. In classic mode the
 * pointer handlers map touches straight to an offset using the handle geometry cached by the last
 * drawScrollBar. setScrollInfo must run before any offset math, since hPage and hDocument start at
 * zero.
 */
package velnerel.lib;

import android.os.SystemClock;
import android.util.Log;

public class CtrlScrollBar extends CtrlBase {
	// for manual Locomotion
	int _py;	  // previous py
	/**
	 * Sums the absolute pointer travel since the grab; isHolding treats more than 10 pixels as a
	 * drag rather than a tap.
	 */
	float fMoved; // total move distance 
	/**
	 * Reset whenever the pointer pauses, so velocity covers only the latest stretch of motion;
	 * cleared to 0 on release.
	 */
	long tGrabed; // time grab
	/**
	 * Offset at the anchor point; the dragged offset is this plus how far the pointer has moved
	 * back from pyHold.
	 */
	float yScrollHold;
	int pyHold;
	
	float hPage, hDocument;   // view port, document physical size
	/**
	 * Offset units per millisecond, positive when the pointer moves toward lower coordinates;
	 * getScrollPosMotion applies it in 30 ms steps.
	 */
	private float vH = 0f;	   // motion velocity
	/**
	 * Zero turns snapping off.
	 */
	private float yInterval = 0;   // snap to diff align points
	private float yScrollPos; // offset from 0.
	private float yAutoTobe = 0;  // target offset for auto mode scrolling.
	private float fAutoRate = 1f; //  auto scrolling rate.
	
	boolean bHold = false;
	boolean bVertical = true;
	/**
	 * Smart mode draws only the fading token and ignores pointer events.
	 */
	boolean bSmart = false;
	boolean bAutoMode = false;
	public int rgbBase = 0x404040;
	
	// view variables
	int nAlpha = 0;

	/**
	 * Handle start and length from the last drawScrollBar; the pointer handlers hit-test against
	 * these, so they reflect the previous paint.
	 */
	float yLastBar = 0;
	float hLastBar = 0;
	/**
	 * Distance from the handle's leading edge to the grab point, kept so the handle does not jump
	 * under the finger while dragging.
	 */
	float hHotSpot = 0;
		
	public CtrlScrollBar(boolean bVershoriz, int rgbBackground, boolean bSmartScroll) {
		bVertical = bVershoriz;
		rgbBase = rgbBackground;
		bSmart = bSmartScroll;
		// Starts hidden; setScrollInfo shows it only when the document is longer than the page.
		bVisible = false;
		bTransparent = true;
	}
	public synchronized CtrlScrollBar setScrollInfo(int iPageSize, int iDocumentSize, int iScrollQuantumSize) { 
		hPage = iPageSize; 
		// The offset is reset only when everything fits; otherwise the old offset is kept.
		// hDocument is raised to at least the page size so the maximum offset hDocument - hPage is
		// never negative.
		if (iDocumentSize <= iPageSize) yScrollPos = 0;
		hDocument = Math.max(iDocumentSize, iPageSize);
		yInterval = iScrollQuantumSize;
		setVisible(true);
		return this;
	}
	@Override
	public void setVisible(boolean bSet) {
		// The argument is ignored and visibility comes from the sizes: page 480 with document 1200
		// shows the bar, while document 300 (raised to 480) hides it.
		super.setVisible(hDocument > 0 && hPage < hDocument);
	}
	@Override
	public void recalcLayout() {
		if (parent != null) {
			// Smart tokens and classic bars have different thicknesses; the bar docks to the
			// parent's right edge when vertical, bottom edge when horizontal.
			int sBarSize = (bSmart) ? defkey.SCROLL_TOKEN_SIZE : defkey.SCROLL_BAR_SIZE;
			if (bVertical)
				setBounds(parent.width - sBarSize, 0, sBarSize, parent.height);
			else
				setBounds(0, parent.height - sBarSize, parent.width, sBarSize);
		}
	}

	public CtrlScrollBar setScrollPos(float fPos) {
		synchronized(this) { yScrollPos = fPos; invalidate(); }
		return this;
	}
	
	/**
	 * Halts fling and auto-scroll and re-anchors the hold offset at the current position, without
	 * changing bHold.
	 */
	public void stop() {
		vH = 0f; 
		fMoved = 0;
		bAutoMode = false;
		yScrollHold = yScrollPos;
	}
	/**
	 * On press it zeroes velocity and movement and records the anchor; on release it keeps the
	 * last drag velocity so getScrollPosMotion carries on the fling. The result tells the caller
	 * whether the gesture was a tap.
	 */
	public synchronized boolean hold(boolean bHold, int px) { // hold/release
		this.bHold = bHold;
		if (bHold) {
			vH = 0f; fMoved = 0; bAutoMode = false;
			_py = pyHold = px;
			yScrollHold = yScrollPos;
			tGrabed = SystemClock.elapsedRealtime();
		}
		// Applies one damping step; on press vH is already 0, so only a release is affected.
		doLocomotion();
		if (!bHold /* release */) tGrabed = 0;
		return isHolding();
	}
	public boolean isHolding() {
		return fMoved <= 10; // if move, then cancel mouse-hover. 
	}
	
	/**
	 * Velocity is the distance since the anchor divided by the milliseconds since it: a 60 px move
	 * over 120 ms gives vH 0.5. The offset moves opposite to the pointer.
	 */
	public synchronized void setScrollPosMotion(int py) {
		long tNow = SystemClock.elapsedRealtime();
		float yScroll = pyHold - py;
		bAutoMode = false;
		// With no elapsed time the division is skipped and the previous velocity stays.
		if (tNow - tGrabed > 0)
			vH = yScroll / (tNow - tGrabed);	// the new offset, yScrollHold + yScroll, less the anchor
		fMoved += Math.abs(py- _py);
		Log.d("Motion", "vH="+vH + ",t="+tNow);
		yScrollPos = yScrollHold + yScroll;
		// Re-anchoring on slow steps means a pause before lifting yields a small velocity rather
		// than one averaged over the whole drag.
		if (Math.abs(py- _py) <= 3) { // if stop for 3 pixel then restart grab tracking. 
			yScrollHold = yScrollPos;
			pyHold = py;
			tGrabed = tNow;
		}
		_py = py;
		invalidate();
	}


	public void AutoScrollTo(float yScrollNew) {
		AutoScrollTo(yScrollNew, 1.0f);
	}
	public void AutoScrollTo(float yScrollNew, float fSpeedRate) {
		bAutoMode = true;
		fAutoRate = fSpeedRate;
		// if interval page sync needed then
		yAutoTobe = (yInterval > 0) && 
				(yScrollNew > 0 && yScrollNew < hDocument - hPage) ?
				Math.round(yScrollNew / yInterval) * yInterval : yScrollNew;
		if (yAutoTobe < 0) yAutoTobe = 0;
		if (yAutoTobe > hDocument - hPage) yAutoTobe = hDocument - hPage;
		
		// Redraw is asked for only when there is distance left; getScrollPosMotion clears
		// bAutoMode once the target is reached.
		if (this.yScrollPos != yAutoTobe) { // trigger redraw
			parentInvalidate();
		}
	}
	private void parentInvalidate() {
		if (parent != null) parent.invalidate();
		else invalidate();
	}
	/**
	 * Each call advances the animation one step, so it belongs once per frame; while held it
	 * returns the drag offset unchanged.
	 */
	public synchronized float getScrollPosMotion() {
		if (!bHold) {
			if (bAutoMode) {
				// bAutoMode ends only when the stepped offset equals the target exactly.
				yScrollPos = MathExt.approach(yScrollPos, yAutoTobe, fAutoRate, 1);
				if (yScrollPos != yAutoTobe) {
					parentInvalidate();
				} else {
					bAutoMode = false;
				}
			} else { 
				// Damps first, then moves by 30 ms of velocity: vH 0.5 moves 15 units.
				doLocomotion();
				float dS = vH * 30f;  // view space. 
				yScrollPos += dS;
				// if scrollPos is out-of-bounds then bouncing 
				if (yScrollPos < 0 || yScrollPos > hDocument - hPage) {
					vH = 0f; // stop locomotion
					AutoScrollTo(yScrollPos, 1.2f); // bounce to valid scroll pos. 
				// if under desired rate then interval-snapping. 
				} else if (Math.abs(dS) <= 1 + yInterval * 0.125f) {
					vH = 0;
					if (yInterval > 0) 
						AutoScrollTo(Math.round(yScrollPos/yInterval) * yInterval);
					else
						AutoScrollTo(yScrollPos);
				}
			}
		} 
		return yScrollPos;
	}
	public synchronized boolean isMoving() {
		return bHold || vH != 0f || bAutoMode;
	}
	public synchronized void doLocomotion() { //  locomotion physics
		// Each call divides velocity by 1.054, roughly halving it every 13 calls, so
		// getScrollPosMotion zeroes it once steps become small.
		vH /= 1.054f; 
		if (vH != 0) parentInvalidate();
	}
	public synchronized float getScrollPos() {
		return yScrollPos;
	}
	public synchronized boolean inPage(int row) {
		// True when row lies in the visible window from yScrollPos up to, but excluding,
		// yScrollPos + hPage.
		return row >= yScrollPos && row < yScrollPos + hPage;
	}

	@Override
	public void OnPaint(Graphics g) {
		if (bSmart) {
			if (vH != 0 || GameView.IsDragging(parent)) {
				// Closes a quarter of the gap to 255 each paint (0, 64, 112, ...), and when idle
				// keeps three quarters of the current alpha.
				nAlpha = 255 - (int)((255 - nAlpha) * 0.75f);
			} else {
				nAlpha = (int) (nAlpha * 0.75f);
			}
			if (nAlpha > 0) {
				g.default_paint.setColor(rgbBase | (nAlpha << 24));
				drawScrollToken(g, bVertical ? height : width);
				g.default_paint.setColor(0xFF000000);
				// Keeps repainting while any alpha remains so the fade continues; the paint colour
				// goes back to opaque black afterwards.
				invalidate();
			}
		} else {
			g.setColor(rgbBase);
			g.fillRect(0, 0, width, height);
			drawScrollBar(g, 0, 0, bVertical ? height : width);
		}
	}
	public void drawScrollToken(Graphics g, int nScrollViewSize) {
		// Token length is the page's share of the track, at least 5 px; position maps
		// 0..hDocument-hPage onto the free track, e.g. track 400, page 480, document 1200 gives
		// length 160 and offset 360 puts it at 120. During a bounce overshoot it shrinks against
		// the end instead.
		float sizeBar = Math.min(nScrollViewSize * hPage/hDocument, nScrollViewSize);
		if (sizeBar < 5) sizeBar = 5;
		float posBar = (nScrollViewSize - sizeBar) * yScrollPos / (hDocument - hPage);
		if (posBar < 0) { 
			sizeBar = Math.max(5, sizeBar + posBar);
			posBar  = 0;
		}
		if (posBar > nScrollViewSize - sizeBar) {
			sizeBar = Math.max(5, nScrollViewSize - posBar);
			posBar = nScrollViewSize - sizeBar;
		}
		if (bVertical) 
			g.fillRoundRect(0, posBar, width, sizeBar, 2, 2);
		else
			g.fillRoundRect(posBar, 0, sizeBar, height, 2, 2);
	}
	public void drawScrollBar(Graphics g, int L, int T, int H) {
		float hDoc = hDocument - hPage;
		// The track excludes the two end buttons (H minus 25); the handle is at least 13 px,
		// truncated to whole pixels for position and shortened so it ends at the track end.
		float property_size = H - 25;

		g.setColor(0xC0C0C0);
		if (bVertical) {
			g.drawLine(L + 6, T + 13, L + 6, T + H - 13);
			drawScrollButton(g, L, T+1, 13, 12, defkey.KEY_UP, false);
			drawScrollButton(g, L, T+H-13, 13, 12, defkey.KEY_DOWN, false);
		} else {
			g.drawLine(L + 13, T + 6, L + H - 13, T + 6);
			drawScrollButton(g, L, T, 13, 12, defkey.KEY_LEFT, false);
			drawScrollButton(g, L + H - 13, T, 13, 12, defkey.KEY_RIGHT, false);
		}
		
		// With nothing to scroll only the rail and arrows are drawn, and the cached handle values
		// keep their previous contents.
		if (hDoc <= 0) return ;

		float handle_size = Math.min(hPage * property_size / hDocument, property_size);
		if (handle_size < 13) handle_size = 13f; // limit min.

		float ypos = (int)((property_size - handle_size) * yScrollPos / hDoc);
		handle_size = Math.min(handle_size, property_size - ypos);
		hLastBar = handle_size;
		if (bVertical) {
			yLastBar = T + ypos + 13;
			drawScrollButton(g, L, (int)(T + ypos + 13), 13, (int)handle_size, 0, false);
		} else {
			yLastBar = L + ypos + 13;
			drawScrollButton(g, (int)(L + ypos + 13), T, (int)handle_size, 13, 0, false);
		}
	}
	
	// nKey: 19 up, 20 down, 21 left, 22 right arrow; 0 draws only the button body
	public void drawScrollButton(Graphics g, int x, int y, int w, int h, int nKey, boolean bPushed) {
		// Draws the cap image clipped to the button; longer buttons get the far 6 px cap from the
		// same image and the body image tiled every 10 px between caps, then an arrow chevron for
		// arrow keys.
		g.setClip(x, y, w, h);
		g.drawImage(Graphics.imgSCP, x, y, 20);
		if (h > 13 || w > 13) {
			if (bVertical) {
				g.setClip(x, y + h - 6, 13, 6);
				g.drawImage(Graphics.imgSCP, x, y + h - 13, 20);
				g.setClip(x, y + 6, 13, h - 12);
				for (int j = 0; j <= h - 13; j += 10)
					g.drawImage(Graphics.imgSCB,x, y + 6 + j, 20);
			} else {
				g.setClip(x + w - 6, y, 6, 13);
				g.drawImage(Graphics.imgSCP, x + w - 13, y, 20);
				g.setClip(x + 6, y, w - 12, 13);
				for (int j = 0; j <= w - 13; j += 10)
					g.drawImage(Graphics.imgSCHB, x + 6 + j, y, 20);
			}
			g.setClip(x, y, w, h);
		}
        g.setColor((bPushed) ? 0x68E8F4 : 0x000000);
		// The up/down chevron spans the middle half of the width and is half that tall; for down
		// the baseline shifts and d is negated to flip it.
		if (nKey==defkey.KEY_DOWN || nKey==defkey.KEY_UP) {
			x += w/4; w = w/2; 
			int d = w/2; y += (h-d)/2; 
			if (nKey==defkey.KEY_DOWN) { y += d+1; d = -d; }
			g.drawPoly(x,y+d, x+w/2,y, x+w,y+d);
		} if (nKey==defkey.KEY_RIGHT || nKey==defkey.KEY_LEFT) {
			y += h/4; 	
			int i = h/2;
			int d = w/2; x += (w-d)/2 + 1;
			if (nKey==defkey.KEY_LEFT) { x += d/2 + 1; d = -d; }
			g.drawPoly(x,y, x+d,y+i/2, x,y+i);
		}
	}
	@Override
	public synchronized boolean pointerPressed(int px, int py){
		if (bSmart) return false;
		if (bVertical) {
			// Presses are accepted up to 16 px beyond the bar's sides; pressing the handle keeps
			// the grab point, pressing elsewhere centres the handle on the pointer and jumps
			// there.
			if (px >= -16 && px < width + 16 && py >= 0 && py <= height) { 
				// Vertical scroll -----------------------------------------
				GameView.setDraggingAnchor(this);
				invalidate();
				if (py >= yLastBar && py < yLastBar + hLastBar) {
					hHotSpot = py - yLastBar;
				} else {
					hHotSpot = hLastBar / 2f;
					int y = (int)(py - hHotSpot);
					// Maps the handle's leading edge back to an offset over the whole document:
					// height 425 gives a 400 px track, so y 213 with hDocument 1200 gives 600.
					setScrollPos(hDocument * (y - 13) / (height - 25));
				}
				return true; 
			}
		} else if (px >= 0 && px <= width && py >= -16 && py < height + 16) { 
			// Horizontal scroll -----------------------------------------
			GameView.setDraggingAnchor(this);
			invalidate();
			if (px >= yLastBar && px < yLastBar + hLastBar) {
				hHotSpot = px - yLastBar;
			} else {
				hHotSpot = hLastBar / 2f;
				int x = (int)(px - hHotSpot);
				setScrollPos(hDocument * (x - 13) / (width - 25));
			}
			return true;
		}
		return false;
	}
	@Override
	public synchronized boolean pointerDragged(int px, int py) {
		if (bSmart) return false;
		// Only responds while this bar is the dragging anchor set by pointerPressed.
		if (GameView.IsDragging(this)) {
			invalidate();
			if (bVertical) {
				int y = (int)(py - hHotSpot);
				setScrollPos(hDocument * (y - 13) / (height - 25));
			} else {
				int x = (int)(px - hHotSpot);
				setScrollPos(hDocument * (x - 13) / (width - 25));
			}
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean pointerReleased(int px, int py) {
		if (bSmart) return false;
		if (GameView.IsDragging(this)) {
			invalidate();
			// Clears the anchor before applying the final position, so later drags stop reaching
			// this bar.
			GameView.setDraggingAnchor(null);
			if (bVertical) {
				int y = (int)(py - hHotSpot);
				setScrollPos(hDocument * (y - 13) / (height - 25));
			} else {
				int x = (int)(px - hHotSpot);
				setScrollPos(hDocument * (x - 13) / (width - 25));
			}
			return true;
		}
		return false;
	}
}
