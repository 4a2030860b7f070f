/*
 * A text box drawn on the game canvas, backed by one static Android EditText (FakeEditText inside
 * a WidgetLayout) that every instance shares for keyboard input. A click released inside the
 * control sets the cursor from the touch point and shows or creates the widget, which links itself
 * to the control through beginEdit and asks for the soft keyboard. While the control is activated,
 * the widget's draw copies its text and selection back into strTitle and posCursor, and OnPaint
 * renders them with its own line cutting and blinking cursor. The Done action or the back key ends
 * the edit and hides the widget; curEdit tracks which control the widget currently serves.
 */
package velnerel.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CtrlEdit extends CtrlBase
{
	/**
	 * Hidden editor whose key, text and selection events are passed to the CtrlEdit in ctrlLinked.
	 */
	static class FakeEditText extends EditText
	{
		public CtrlEdit ctrlLinked = null;
		/**
		 * Set by a selection change while the linked control is inactive; only then does draw
		 * paint the widget itself.
		 */
		private boolean bDirty = false;
		public boolean bFirstDraw = true;
		
		public FakeEditText(Context context)
		{
			super(context);
		}
		@Override
		protected void onSelectionChanged(int selStart, int selEnd) {
			super.onSelectionChanged(selStart, selEnd);
			
			if (ctrlLinked != null && !ctrlLinked.bActivated)
				bDirty = true;
		}
		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			// Showing the widget from beginEdit(int, int) is what links it to the control and
			// starts the edit.
			if (visibility == View.VISIBLE && ctrlLinked != null)
				ctrlLinked.beginEdit();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// In a single-line control, Enter acts as the Done action rather than inserting a
			// newline.
			if (keyCode == KeyEvent.KEYCODE_ENTER && !ctrlLinked.bMultiLine) {
				onEditorAction(EditorInfo.IME_ACTION_DONE);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				ctrlLinked.bActivated = false;
				edit.setVisibility(View.INVISIBLE);
			}
			return super.onKeyPreIme(keyCode, event);
		}
		@Override
		public void draw(Canvas canvas) {
			if (ctrlLinked != null && ctrlLinked.bActivated) {
			   	String str = getText().toString();
		    	if (str.length() == 0)
		    		str = "";
		    		    	
		    	ctrlLinked.posCursor = getSelectionStart();
		    	ctrlLinked.strTitle = str;
			}
			
			// The widget paints itself only after a selection change while inactive, and never on
			// the first such draw after beginEdit; otherwise the control's OnPaint shows the text.
			if (bDirty && !ctrlLinked.bActivated) {   		
				if (!bFirstDraw)
	    			super.draw(canvas);
	    		else
	    			bFirstDraw = false;
	    		
	    		bDirty = false;
			}
		}
		@Override
		protected void onTextChanged(CharSequence text, int start,
				int before, int after) {
			super.onTextChanged(text, start, before, after);
			
			if (ctrlLinked != null && ctrlLinked.bActivated)
				ctrlLinked.onEditing(text.toString());
		}
		@Override
		public void onEditorAction(int actionCode) {
			if (actionCode == EditorInfo.IME_ACTION_DONE) {
				// Text that trims to nothing becomes null, so OnPaint shows the hint.
				String str = getText().toString().trim();
		    	if (str.length() == 0)
		    		str = null;

				// The title and cursor are cleared only if onEditDone returns true; the base
				// version returns false and keeps the stored title.
				if (ctrlLinked.onEditDone(str)) {
					ctrlLinked.strTitle = null;
					ctrlLinked.posCursor = 0;
				}				
				ctrlLinked.bActivated = false;
				edit.setVisibility(View.INVISIBLE);
			}
			super.onEditorAction(actionCode);
		}
	}
	/**
	 * One widget shared by all instances, created on the first construction.
	 */
	protected  static WidgetLayout edit;	
	private static CtrlEdit curEdit = null;
	
	public String strHint = "입력창입니다.";
	public int nMaxLength = -1;
	public int nFntSize = defkey.FONT_SIZE;
	public int nInputType = InputType.TYPE_CLASS_TEXT;
	public float fTextHeight = 0;
	public boolean bMultiLine = false;
	public boolean bShadow = true;
	public int nLineHeight;

	public boolean bActivated = false;
	public int posCursor = 0;
	
	/**
	 * With a fullscreen keyboard the control stays inactive, so draw never mirrors the text into
	 * it; otherwise it repaints as active.
	 */
	ResultReceiver resultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			InputMethodManager mImm = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mImm != null && !mImm.isFullscreenMode()) {
		    	bActivated = true;
		    	invalidate();
			} else {
				bActivated = false;
			}
			super.onReceiveResult(resultCode, resultData);
		}
	};
	
	public  CtrlEdit(String strDefault, int nMax)
	{
		strTitle = strDefault;
		nMaxLength = nMax;
		createWidget();
	}
		
	public  CtrlEdit(String strDefault, int nMax, int nInputType)
	{
		strTitle = strDefault;
		nMaxLength = nMax;
		this.nInputType = nInputType;
		createWidget();
    }
    
    private void createWidget() {
    	nLineHeight = GameView.mGameCanvas.FNT_HEIGHT+3;
    	curEdit = this;
    	if (edit == null) {
    		Configuration cfg = GameView.mContext.getResources().getConfiguration();
    		
    		// Size arguments for the shared widget depend on whether the device reports no
    		// hardware keyboard.
    		if (cfg.keyboard == Configuration.KEYBOARD_NOKEYS) {
    			edit = new WidgetLayout(FakeEditText.class, 0, 0, -1, -1);
    		} else {
    			edit = new WidgetLayout(FakeEditText.class, 0, 0, 1, 1);
    		}
    		
    		edit.registerEventHandler(new WidgetLayout.EventHandler() {
    			public void OnCreated(View view) {
    				// The cursor starts at the end of the default text of the control being edited.
    				if (curEdit.strTitle != null) 
    	    		curEdit.posCursor = curEdit.strTitle.length();    		
    	    		curEdit.beginEdit();
		        }
    		});
    	}
    }
    
    public void finalize() {
    	// Only the control the shared widget is linked to hides it; any other one leaves the edit
    	// that is going on alone.
    	if (edit.widget != null && ((FakeEditText)edit.widget).ctrlLinked == this)
    		edit.deactivate();
    	super.finalize();
    }
    
    public void beginEdit() {
        curEdit = this;
    	FakeEditText editText = (FakeEditText)edit.widget;
    	// The control becomes active only once resultReceiver reports that the keyboard is shown.
    	bActivated = false;
    	editText.ctrlLinked = this;
    	// The control's own filters come first, so the title pushed into the shared widget is not
    	// cut by the previous control's limit; IME options and selection follow, so posCursor must
    	// not exceed the title length.
    	editText.setInputType(nInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	if (nMaxLength > 0)
    		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nMaxLength)});
    	else
    		editText.setFilters(new InputFilter[0]);
    	editText.setText(strTitle);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);    		
		editText.setSingleLine(!bMultiLine);
		editText.setSelection(posCursor);
    	editText.requestFocus();
    	editText.bFirstDraw = true;
    	
    	InputMethodManager mImm = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (mImm != null)
    		mImm.showSoftInput(editText, InputMethodManager.SHOW_FORCED, resultReceiver);
    	invalidate();
    }
    
    /**
     * Hook called on every text change while active; empty here, so subclasses can override it.
     */
    synchronized public void onEditing(String str) {

    }
    
    /**
     * Stores the finished text (null if it was blank) and hides the widget; returning false keeps
     * strTitle and posCursor.
     */
    synchronized public boolean onEditDone(String str) {
    	strTitle = str;
    	edit.deactivate();
    	invalidate();
    	return false;
    }
    public String toString()
    {
    	return strTitle;
    }
    
    public void setFontSize(int size)
    {
    	nFntSize = size;
    }
    synchronized public void OnPaint(Graphics g)
    {
    	// Font size and colours are saved here and restored at the end, so painting leaves the
    	// shared Graphics unchanged.
    	float oldFontSize = g.getFontSize();
    	int fontFgColor = g.getFontFgColor();
    	int fontBgColor = g.getFontBgColor();
    	
    	if (oldFontSize != nFntSize)
    		g.setFontSize(nFntSize);
    	nLineHeight = g.FNT_HEIGHT+3;
    	
    	RectF rc;
    	// With a shadow the box shrinks by 5 pixels, room for the 3-pixel offset plus the 2-pixel
    	// blur.
    	if (bShadow)
    		rc = new RectF(0, 0, width-5, height-5);
    	else
    		rc = new RectF(0, 0, width, height);
    	g.default_paint.setColor(0xffffffff);
    	if (bShadow) {
    		g.default_paint.setShadowLayer(2, 3, 3, 0xff000000);
    		g.drawRoundRect(rc, 3, 3, g.default_paint);
    		g.default_paint.setShadowLayer(0, 0, 0, 0);
    	} else
    		g.drawRoundRect(rc, 3, 3, g.default_paint);

		if (strTitle != null) {
			g.setFontColor(0x000000, Graphics.FNTBG_TRANSPARENT);
			fTextHeight = drawBoxedMsg(g, strTitle, 4, 4, width-8, height-8)+3;
		} else {
			g.setFontColor(0xffffff, Graphics.FNTBG_SCAR);
			g.drawString(strHint, 4, 4, 20);
			fTextHeight = nLineHeight+3;
			g.setFontBgColor(Graphics.FNTBG_TRANSPARENT);
		}
		
   	    if (oldFontSize != nFntSize)
   	    	g.setFontSize(oldFontSize);
   	    
   	    g.setFontColor(fontFgColor, fontBgColor);
    }
    
    /**
     * Returns how far to shift the text up so the cursor's line stays inside the box; with
     * nLineHeight 20, height 48 and three newlines before the cursor, yCursor is 60 > 40, so dy is
     * -20.
     */
    int getSmartScrollPos() {
    	int s = 0;
    	int dy = 0;    	
    	int yCursor = 0;
    	int yTotal = GameView.mGameCanvas.FNT_HEIGHT+3;
    	while (true) {
    		s = strTitle.indexOf('\n', s);
    		if (s == -1)
    			break;
    		if (s < posCursor)
    			yCursor += nLineHeight;
    		yTotal += nLineHeight;
    		s++;
    		// Stops once a newline at or past the cursor has been counted, so yCursor counts only
    		// lines above the cursor's line.
    		if (s >= posCursor || s < 0)
    			break;
    	}
    	if (yCursor > 0 && yCursor > height-8)
    		dy = height-8-yCursor;
    	return dy;
    }
    
    /**
     * Draws one line per newline, cutting a line when its width exceeds w and going on with the
     * rest below, and returns the text height, never less than one line.
     */
    int  drawBoxedMsg(Graphics g, String str, int x, int y, int w, int h) {
		int s = 0, e;
		float  dx = 0;
		int dy = getSmartScrollPos();
		while (true) {
			int pos = str.indexOf('\n', s);
			if (pos == -1)
				pos = str.length();
			
			dx = 0;
			for (e=s; e < pos; e++) {
				float d = g.getCharPixelLength(str.charAt(e));
				// Characters past the box width go on to the next line, the cursor with them.
				if (d+dx > w)
					break;
				if (posCursor == e)
					drawCursor(g, x+dx, y+dy); 
				dx += d;
			}
			g.drawString(str.substring(s, e), x, y+dy, 20);
			dy += nLineHeight;
			// A cut line goes on from the character that did not fit, unless none did; a newline
			// is skipped.
			s = (e < pos && e > s) ? e : e + 1;
			// Ends when the scan reaches the last character of the string.
			if (e > str.length()-1)
				break;
		}
		// A cursor at the end of the text goes after the last drawn character; dy has already
		// moved down one line, so it is taken back.
		if (posCursor >= e)
			drawCursor(g, x+dx, y+dy-g.FNT_HEIGHT-3);
		return Math.max(dy, g.FNT_HEIGHT+3);
    }
    
    void drawCursor(Graphics g, float dx, float dy) {
    	// Only the control the widget serves draws a cursor, and only while active.
    	if (curEdit != this || !bActivated)
    		return;
    	
    	// Repainting on every cursor draw keeps the blink going; the line shows whenever
    	// tLastTime/500 is even.
    	invalidate();
		if (mGameView.tLastTime/500 % 2 != 1) {
			g.setColor(0x000000);
			g.drawLine(dx, dy, dx, dy+g.FNT_HEIGHT);
		}
    }
    
    /**
     * Maps a touch to a character index, walking lines split only at newlines and shifted by the
     * same scroll offset as drawing.
     */
    int getHotItem(int px, int py) {
    	if (strTitle == null || strTitle.length() == 0)
    		return 0;
    	
    	int s = 0, e;
		float dx;
		int dy = getSmartScrollPos();
		while (true) {
			int pos = strTitle.indexOf('\n', s);
			if (pos == -1)
				pos = strTitle.length();
			
			dx = 0;
			for (e=s; e < pos; e++) {
				if (py >= dy && py < dy+nLineHeight) {
					float d = GameView.mGameCanvas.getCharPixelLength(strTitle.charAt(e));
					if (px >= dx && px < dx+d)
						return e;
				}
				dx += GameView.mGameCanvas.getCharPixelLength(strTitle.charAt(e));
			}
			// A touch on a line's row but right of its last character puts the cursor at the end
			// of that line; a touch below all lines returns the final e.
			if (py >= dy && py < dy+nLineHeight)
				return e;
			dy += nLineHeight;
			s = e + 1;
			if (e >= strTitle.length()-1)
				break;
		}
		return e;
    }
    
    public void beginEdit(int px, int py) {
    	posCursor = getHotItem(px, py);
    	nSelect = -1;
    	curEdit = this;
    	// On first use the widget is created and its OnCreated calls beginEdit; later, making it
    	// visible calls beginEdit through FakeEditText.setVisibility.
    	if (edit.widget == null) {
    		edit.activate();
    	} else {
    		((FakeEditText)edit.widget).ctrlLinked = this;
    		edit.setVisibility(View.VISIBLE);
    	}
    }

    private boolean bClickable = false;
    
    @Override
	protected boolean pointerPressed(int px, int py) {
    	boolean ret = false;
    	if (inRect(px, py)) {
    		bClickable = true;
    		ret = true;
    		// Non-transparent controls take the drag anchor so later moves and the release come
    		// back here.
    		if (!bTransparent)
    			GameView.setDraggingAnchor(this);
    	}
    	return ret;
	}
    
    @Override
	protected boolean pointerDragged(int px, int py) {
    	if (bTransparent && bClickable) {
    		// 일정 threshold 이상 딸려가면 scroll event로 간주
    		bClickable = !isActualDragging();
    	}    		
    	return bClickable;
	}

	@Override
	protected boolean pointerReleased(int px, int py) {
		if (GameView.IsDragging(this))
			GameView.setDraggingAnchor(null);
		
		// Editing starts only on release inside the control when the gesture stayed a click; the
		// click ends with this release either way.
		boolean bClick = bClickable;
		bClickable = false;
		if (inRect(px, py) && bClick) {
			invalidate();
			beginEdit(px, py);
			return true;
		}
		
		return false;
	}	
}
