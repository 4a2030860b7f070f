/*
 * Base of a tree of on-screen controls. Each control keeps its position relative to its parent, a
 * doubly linked list of children, and a pending invalid rectangle in its own coordinates.
 * invalidate and invalidateRect mark work down the tree. paint walks the tree back, skipping
 * controls whose areas are all empty and clipping each repaint to the pending area before calling
 * the subclass's OnPaint. Input enters through onInput(int), which maps screen coordinates into
 * the control's frame and offers each event to the children, head first, before the control's own
 * overridable handlers.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * BaseClass of User Interface Controller.
 *
 */
public abstract class CtrlBase {
	/**
	 * Position in the parent's coordinate frame; paint translates the canvas by these before
	 * drawing, so each level adds its own offset.
	 */
	public int x, y;
	public int width, height;
	
	// Control ID.
	public int id;
	/**
	 * Selection value for subclasses; CtrlCheckButton keeps 1 for checked and 0 for unchecked
	 * here.
	 */
	public int nSelect = 0;
	public String strTitle;
	public int rgbBase;
	
	/** Static variables for static member functions. */
	public static GameView mGameView;
	public static ImagePool png;
	
	// Control Hierachical Information
	protected CtrlBase parent = null;
	/**
	 * Head of the child list; siblings are chained through next and prev, and each child's parent
	 * points back here.
	 */
	protected CtrlBase child = null;
	protected CtrlBase next = null;
	protected CtrlBase prev = null;
	
	// Render Buffer
	protected Image imgBackground = null;

	// Invalid rectangle; allows repainting a partial area.
	private RectF rcInvalid = new RectF();	
	
	// Control Attributes.
	public boolean bVisible = true;
	/**
	 * When set, onInput ignores every event for this control and its children; OnEmbededDraw
	 * clears it.
	 */
	public boolean bDisabled = false;
	/**
	 * A transparent child that needs repainting makes its parent repaint the area under it too;
	 * see isValid.
	 */
	public boolean bTransparent = false;
	
	@Override
	public void finalize ()
	{
		// Called directly by the remove methods to drop the saved background.
		imgBackground = null;
	}
	
	/**
	 * Saves the area of the background covered by this control.
	 * @param g
	 */
	public void saveBackground(Graphics g) {
		// The captured area is the control's rect; g is translated to the control, as in OnPaint.
		imgBackground = Image.createImage(g, 0, 0, width, height);
	}
	
	public CtrlBase setID(int _id)
	{
		this.id = _id;
		
		return this;
	}
	
	public void setText(String _text) {
		strTitle = _text;
		invalidate();
	}
	
	/**
	 * Draws the saved bitmap stretched to the current width and height, so a size change since
	 * saving scales it; false means nothing was saved.
	 */
	protected boolean restoreBackground(Graphics g)
	{
		if (imgBackground != null) {
			g.drawBitmap(imgBackground.bmp, null, new RectF(0, 0, width, height), null);
			return true;
		}
		return false;
	}

	/**
	 * Draws at the given origin without the validity check or children: it records the origin as
	 * the new position, clears the disabled flag and the pending area, and runs OnPaint only if
	 * the canvas clip does not reject the area; the result says whether it drew.
	 */
	public boolean OnEmbededDraw(Graphics g, int xOrigin, int yOrigin) {
		x = xOrigin;
		y = yOrigin;
		
		bDisabled = false;
		rcInvalid.setEmpty();
		
		if (!g.quickReject(xOrigin, yOrigin, xOrigin + width, yOrigin + height, Canvas.EdgeType.AA)) {
			g.translate(xOrigin, yOrigin);
			OnPaint(g);
			g.translate(-xOrigin, -yOrigin);
			
			return true;
		}
		return false;
	}
	
	public void paint(Graphics g)
	{
		// Returns early when this control and all descendants are up to date, or when its
		// rectangle, in the parent frame the canvas is already translated to, lies outside the
		// clip.
		if (isValid() || g.quickReject(x, y, x+width, y+height, Canvas.EdgeType.AA)) {
			return;
		}
		
		if (!isVisible()) {
			// Hidden controls drop their pending area so isValid stops reporting them as needing
			// work.
			rcInvalid.setEmpty();
			return;
		}
		
		// The save and restore pair undoes both the translation and the clip set by validate, so
		// the next sibling draws in the parent's frame.
		g.save();
		
		g.translate(x, y);
		// validate clips to the pending area, or to the full bounds when only children changed;
		// OnPaint runs only in the first case, and the children still draw inside that clip.
		if (validate(g)) {
			OnPaint(g);
		}

		CtrlBase c = child;
		while (c != null) {
			c.paint(g);
			c = c.next;
		}
		
		g.restore();
	}
	
	public abstract void OnPaint(Graphics g);
			
	public CtrlBase setBounds(int _x, int _y, int w, int h)
	{
		x = _x;
		y = _y;
		width = w;
		height = h;

		// A new position or size leaves this control and every descendant to be repainted in full.
		invalidate();
		return this;
	}
	
	public void recalcLayout() {
		CtrlBase t = child;
		while (t != null) {
			t.recalcLayout();
			t = t.next;
		}
	}
	
	/**
	 * Unlike setVisible, this neither reaches children nor marks anything for repaint.
	 */
	public CtrlBase setProperty(boolean _bVisible, boolean _bTransparent) {
		bVisible = _bVisible;
		bTransparent = _bTransparent;
		
		return this;
	}

	public boolean isVisible() {
		return bVisible;
	}
	
	public void setVisible(boolean _bVisible) {
		bVisible = _bVisible;
		
		CtrlBase t = child;
		while (t != null) {
			t.setVisible(_bVisible);
			t = t.next;
		}
	}
	
	public void invalidate() {
		rcInvalid.set(0, 0, width, height);
		CtrlBase t = child;
		while (t != null) {
			t.invalidate();
			t = t.next;
		}
	}

	/**
	 * rc is in this control's coordinates and is clipped in place to the bounds: with width 100
	 * and height 50, (80, 40, 120, 60) becomes (80, 40, 100, 50). Input that is empty or lies
	 * fully outside returns false and changes nothing.
	 */
	public boolean invalidateRect(RectF rc) {
		if (rc.isEmpty()) return false;
		// check to intersect the rect with itself or not.
		if (!rc.intersect(0, 0, width, height)) return false;
		
		rcInvalid.union(rc);
		
		CtrlBase t = child;
		while (t != null) {
			// crc is reset from the whole accumulated area on each pass because the child's call
			// clips it in place. The offset moves it into the child's frame, so for a child at
			// (30, 10), (0, 0, 100, 50) becomes (-30, -10, 70, 40).
			crc.set(rcInvalid);
			crc.offset(-t.x, -t.y);
			t.invalidateRect(crc);
			t = t.next;
		}
		return true;
	}
			
	
	RectF subsetRC = new RectF();
	RectF crc = new RectF();
	/**
	 * True only when this control and every descendant have empty areas. As a side effect, each
	 * transparent child's pending area is moved into this frame and joined to this control's own,
	 * and that area is pushed back down to all children, so the parent redraws behind the child
	 * and overlapping siblings redraw over it.
	 */
	protected boolean isValid() {
		if (child == null)
			return rcInvalid.isEmpty();
		
		if (!rcInvalid.isEmpty()) return false;

		boolean b = true;
		boolean bInflate = false;
		RectF sRC = new RectF();

		CtrlBase t = child;
		while (t != null) {
			if (!t.isValid()) {
				if (t.bTransparent) {
					if (!t.rcInvalid.isEmpty()) {
						bInflate = true;
						sRC.set(t.rcInvalid);
						sRC.offset(t.x, t.y);
						rcInvalid.union(sRC);
					}
				}
				b = false;
			}
			t = t.next;
		}
		if (bInflate)
			invalidateRect(rcInvalid);

		return b;
	}
	
	/**
	 * Consumes the pending area: it clips to it, empties it, and returns whether one existed,
	 * which decides whether paint calls OnPaint.
	 */
	private boolean validate(Graphics g) {
		boolean b = false;
		if (!rcInvalid.isEmpty()) {
			g.clipRect(rcInvalid);
			b = true;
			rcInvalid.setEmpty();
		} else {
			g.clipRect(0, 0, width, height);
		}
		return b;
	}
	
	public boolean isUpdated() {
		return rcInvalid.isEmpty();
	}
	
	public int getActualHeight() {
		return height;
	}

	/**
	 * anchor combines Graphics alignment bits that say which point of the control lands on (_x,
	 * _y). For example, width 80 with RIGHT and _x 200 gives x 120.
	 */
	public void align(int _x, int _y, int anchor) {
		height = getActualHeight();
		
		x = _x;
		y = _y;
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)		// right
			x -= width;
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)		// horizontal center
			x -= width / 2;
		
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)		// vertical center
			y -= height / 2;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)	// bottom
			y -= height;

		setBounds(x, y, width, height);
	}
	
		
	// CHILD MANAGEMENT
	// 
	public CtrlBase addChild(CtrlBase ctrl)
	{
		return addChild(ctrl, false);
	}
	
	/**
	 * Returns the added control, or null when ctrl is null or already a child. bHead puts it
	 * first, so it is painted first and offered input first; otherwise the list is walked to its
	 * tail.
	 */
	public CtrlBase addChild(CtrlBase ctrl, boolean bHead)
	{
		if (ctrl == null) return null;
		
		if (hasChild(ctrl)) {
			return null;
		}
		
		ctrl.parent = this;
		ctrl.prev = null;
		ctrl.next = null;
		
		if (child == null)
		{
			child = ctrl;
		} else
		{
			if (bHead)
			{
				ctrl.next = child;
				child.prev = ctrl;
				child = ctrl;	// the new control becomes the head.
			}
			else 
			{
				CtrlBase t = child;
				while (t.next != null)
				{
					t = t.next;
				}
				
				t.next = ctrl;
				ctrl.prev = t;
			}
		}
		return ctrl;
	}
	
	public int countChild() {
		int n = 0;
		CtrlBase t = child;
		while (t != null)
		{
			n++;
			t = t.next;
		}
		return n;
	}
	
	public boolean hasChild()
	{
		return child != null;
	}
	
	public boolean hasChild(CtrlBase ctrl)
	{
		if (ctrl == null) return false;
		
		CtrlBase t = child;
		while (t != null)
		{
			if (t == ctrl) return true;
			t = t.next;
		}
		return false;
	}
	
	
	/**
	 * Removes only the first child whose id matches, relinks its neighbours, runs its finalize and
	 * clears its links.
	 */
	public void removeChild(int id)
	{
		CtrlBase t = child;
		while (t != null)
		{
			if (t.id == id) 
			{
				if (child == t)
					child = t.next;
				
				if (t.prev != null)
					t.prev.next = t.next;
				if (t.next != null)
					t.next.prev = t.prev;
				
				t.finalize();
				
				t.parent = null;
				t.next = null;
				t.prev = null;
				
				break;
			}
			t = t.next;
		}
	}
	
	public void removeChild(CtrlBase ctl)
	{
		if (ctl == null) return;
		
		CtrlBase t = child;
		while (t != null)
		{
			if (t == ctl) 
			{
				if (child == t)
					child = t.next;
				
				if (t.prev != null)
					t.prev.next = t.next;
				if (t.next != null)
					t.next.prev = t.prev;
				
				t.finalize();
				
				break;
			}
			t = t.next;
		}
	}
	
	/**
	 * Each child is finalized and loses its parent and prev links while the walk follows next; the
	 * whole control is then marked for repaint and the list emptied.
	 */
	public void removeChildren() {
		CtrlBase t = child;
		while (t != null) {
			t.finalize();
			t.parent = null;
			t.prev = null;
			
			t = t.next;
		}
		invalidate();
		child = null;
	}
	
	/**
	 * Matches ids in the half-open range [nBaseID, nBaseID + nRange), so base 10 with range 3
	 * matches 10, 11 and 12; the loop stops after the first match it unlinks.
	 */
	public void removeChildren(int nBaseID, int nRange)
	{
		CtrlBase t = child;
		while (t != null)
		{
			if (t.id >= nBaseID && t.id < nBaseID + nRange)
			{
				if (child == t)
					child = t.next;
			
				if (t.prev != null)
					t.prev.next = t.next;
				if (t.next != null)
					t.next.prev = t.prev;
				
				t.finalize();
				
				t.parent = null;
				t.next = null;
				t.prev = null;
				
				break;
			}
			t = t.next;
		}
	}
	
	/**
	 * It returns the nth child, or null if there is none.
	 * @param nIndex
	 */
	public CtrlBase getChildByIndex(int nIndex)
	{
		CtrlBase t = child;
		while (t != null)
		{
			// The post-decrement counts down once per child, so index 2 returns the third child
			// and a negative index never matches.
			if (nIndex-- == 0) return t;
			t = t.next;
		}
		return null;
	}
	
	public CtrlBase getRoot()
	{
		CtrlBase r = this, t = parent;
		while (t != null) {
			r = t;
			t = t.parent;
		}

		return r;
	}
	
	public CtrlBase getChildByID(int id)
	{
		CtrlBase t = child;
		while (t != null)
		{
			if (t.id == id) 
			{
				return t;
			}
			t = t.next;
		}
		return null;
	}

	/**
	 * rcWindow is in this control's parent frame, the frame x and y use; adding each ancestor's
	 * offset gives root-level coordinates, and offset2Window subtracts the same sums.
	 */
	public void offset2Screen(RectF rcWindow) {
		CtrlBase t = parent;
		while (t != null) {
			rcWindow.offset(t.x, t.y);
			
			t = t.parent;
		}
	}
	
	public void offset2Window(RectF rcScreen) {
		CtrlBase t = parent;
		while (t != null) {
			rcScreen.offset(-t.x, -t.y);
			
			t = t.parent;
		}
	}
	
	/**
	 * The input is local to this control, so this control's own offset is added as well as each
	 * ancestor's: with root x 10, parent x 50 and this x 5, local 3 becomes 68.
	 */
	public float getScreenX(float xInWindow)
	{
		CtrlBase t = this;
		while (t != null)
		{
			xInWindow += t.x;
			t = t.parent;
		}
		return xInWindow;
	}
	
	public float getScreenY(float yInWindow)
	{
		CtrlBase t = this;
		while (t != null)
		{
			yInWindow += t.y;
			t = t.parent;
		}
		return yInWindow;
	}

	
	/**
	 * Only ancestors are subtracted, so the result is in the parent frame: 68 from the example
	 * above gives 8, and onInput then subtracts this.x to get back to 3.
	 */
	public float getWindowX(float xInScreen)
	{
		CtrlBase t = this.parent;
		while (t != null)
		{
			xInScreen -= t.x;
			t = t.parent;
		}
		return xInScreen;
	}
	
	public float getWindowY(float yInScreen)
	{
		CtrlBase t = this.parent;
		while (t != null)
		{
			yInScreen -= t.y;
			t = t.parent;
		}
		return yInScreen;
	}

		
	// INPUT MANAGEMENT.
	public boolean onInput(int key, int x, int y)
	{
		if (bDisabled) return false;

		// Pointer coordinates arrive in the parent frame and become local here, which is the frame
		// inRect tests and the frame children receive as their parent frame.
		if ((defkey.POINTER_PARAM(key) & defkey.POINTER_EVENT) != 0) { // input comes from mouse.
			x -= this.x;
			y -= this.y;
		}
		
		// Children see a pointer event only while the point lies inside this control, and a key
		// event always; the first child that returns true consumes it. The hit test is repeated
		// for each child.
		for(CtrlBase t = child; t != null; t = t.next) {
			if ( (inRect(x, y) || defkey.POINTER_PARAM(key) == 0) && 
				t.onInput(key, x, y) ) return true;
		}
		
		switch (defkey.POINTER_PARAM(key))
		{
		case 0:				// key press
			return keyPressed(key);
		case defkey.POINTER_PRESSED:		// pointer pressed
			_pressed_x = x;
			_pressed_y = y;
			_bMovedPointer = false;
			
			if (pointerPressed(x, y)) return true;
			break;
			
		case defkey.POINTER_DRAGGED:		// pointer dragged
			if (!_bMovedPointer)
				_bMovedPointer = (Math.abs(_pressed_x - x) + Math.abs(_pressed_y - y) > 10);
			
			if (pointerDragged(x, y)) return true;
			break;
			
		case defkey.POINTER_RELEASED:		// pointer released
			if (pointerReleased(x, y)) return true;
			break;
			
		case defkey.POINTER_LONGCLICK:	// pointer long pressed
			if (pointerLongPressed(x, y)) return true;
			break;
		}
		
		return false;
	}
	
	public boolean onInput(int key) {
		// Key events carry no position, so x and y stay -1.
		int x=-1, y=-1;
		
		if ((defkey.POINTER_PARAM(key) & defkey.POINTER_EVENT) != 0) {
			// input comes from mouse.
			x = (int) getWindowX(defkey.POINTER_X(key));
			y = (int) getWindowY(defkey.POINTER_Y(key));
		} 
		return onInput(key, x, y);
	}
	
	protected boolean keyPressed(int key) {
		return false;
	}
	
	/**
	 * Takes local coordinates; the right and bottom edges are excluded.
	 */
	public boolean inRect(float x, float y) {
		if (x < 0 || x >= width || y < 0 || y >= height) return false;
		return true;
	}
	
	public boolean isActualDragging() {
		return _bMovedPointer;
	}
	
	protected boolean pointerPressed (int x, int y) { return false; }
	protected boolean pointerLongPressed (int x, int y) { return false; }
	protected boolean pointerDragged (int x, int y) { return false; }
	protected boolean pointerReleased (int x, int y) { return false; }
	
	private int _pressed_x=0;
	private int _pressed_y=0;

	private boolean _bMovedPointer=false;
}
