/*
 * A push button control that draws itself in several styles, chosen in OnPaint from whether it has
 * a drawable, a title or an image, plus a flat plain style. The pointer handlers keep bPushed in
 * step with the finger: a press inside sets it, dragging updates it, and a release inside calls
 * the click handler. The press handler is called on each paint while the button is pushed. Opaque
 * buttons consume their pointer events and register as GameView's drag target; transparent ones
 * return false so the event passes on to other controls.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 가장 간단한 버튼Class이다.
 */
public class CtrlButton extends CtrlBase {
	/**
	 * Passed to drawButton as the base color for titled buttons that have no drawable.
	 */
	public int rgbFocus = 0xFF942B;
	public int nDefaultKey = Integer.MIN_VALUE;
	
	int[] st = new int[3];

	int rgbFlow1, rgbFlow2;
	/**
	 * True while pressed and the pointer still counts as on the button; OnPaint draws the pressed
	 * look from it.
	 */
	protected boolean bPushed = false;
	protected boolean bCircle = false;
	protected boolean bPlain = false;
	protected Image imgSrc;
	
	protected Drawable drSrc;
	
	public CtrlButton(){}
	
	/**
	 * The circle is stored as its bounding square: centre (100, 50) with radius 20 gives bounds
	 * (80, 30, 40, 40).
	 */
	public CtrlButton(int cx, int cy, int r) {
		setBounds(cx-r, cy-r, r*2, r*2);

		strTitle = null;
		bCircle = true;
	}
	
	public CtrlButton(int x, int y, int w, int h) {
		setBounds(x, y, w, h);
		strTitle = null;
	}
	
	public CtrlButton (int x, int y, String strText, int w)
	{
		createButton(x, y, strText, w, 30);
	}
	
	public CtrlButton (int x, int y, String strText, int w, int h)
	{
		createButton(x, y, strText, w, h);
	}
	
	/**
	 * Bounds come from the image size; a null image leaves them at zero.
	 */
	public CtrlButton (int x, int y, Image _img) {
		this.imgSrc = _img;
		if (_img != null)
			setBounds(x, y, (int)_img.getWidth(), (int)_img.getHeight());
		rgbFlow1 = 0x200000;
		rgbFlow2 = 0xFFFF00;
	}
	
	public CtrlButton (int x, int y, Image _img, int rgb1, int rgb2) {
		this.imgSrc = _img;
		if (_img != null)
			setBounds(x, y, (int)_img.getWidth(), (int)_img.getHeight());
		rgbFlow1 = rgb1;
		rgbFlow2 = rgb2;
	}
	
	/**
	 * No bounds are set here, so the drawable is sized once setBounds is called.
	 */
	public CtrlButton(Drawable drSrc, String _title, boolean bTransparent) {
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
		
		strTitle = _title;
	}
	
	public CtrlButton(Drawable drSrc, boolean bTransparent) {
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
	}
	
	private void createButton (int x, int y, String strText, int w, int h)
	{
		// Width 0 means fit the text: its pixel length plus 16.
		if (w == 0) 
			w = (int) GameView.mGameCanvas.getStringPixelLength(strText) + 16;
		strTitle = strText;
			
		setBounds(x, y, w, h);
		rgbFlow1 = 0x0080FF;
		rgbFlow2 = 0x000000;
	}
	
	@Override
	public void finalize ()
	{
		onClickListener = null;
	}
	
	protected PressHandler onPressListener;
	protected ClickHandler onClickListener;
	
	public interface PressHandler { public void onPress(CtrlBase ctrl); };
	public interface ClickHandler { public void onClick(CtrlBase ctrl); };

	public CtrlButton registerClickHandler(ClickHandler handler) {
		onClickListener = handler;
		return this;
	}
	
	public CtrlButton registerPressHandler(PressHandler handler) {
		onPressListener = handler;
		return this;
	}
	
	public void setKey (int key) {
		nDefaultKey = key; 
	}
	
	public static void drawButton(Graphics g, String strCmd, int x, int y, int w, int h, boolean bFocused, boolean bPushed)
	{
		drawButton(g, strCmd, x, y, w, h, bFocused ? 0xFF942B : 0, bPushed, false); 
	}
	
	public static void drawButton(Graphics g, String strCmd, int x, int y, int w, int h, int rgbBase, boolean bPushed)
	{
		drawButton(g, strCmd, x, y, w, h, rgbBase, bPushed, false); 
	}

	/**
	 * Fills with rgbBase, or gray when disabled; the pressed look is a smaller rounded fill in the
	 * current color. Text is black on a colored base and orange when rgbBase is 0, and the black
	 * border is drawn after restore.
	 */
	public static void drawButton(Graphics g, String strCmd, int x, int y, int w, int h, int rgbBase, boolean bPushed, boolean bDisabled)
	{
	    g.save();		
		g.setColor(rgbBase);
		
	    int frgb = rgbBase == 0 ? 0xFF942B : 0;
	    
		// button render
		if (bPushed && !bDisabled) { // pushed
			g.fillRoundRect(x + 2, y + 2, w - 3, h - 3);
		}
		else {
			g.fillTitleRect(x+1, y+1, w - 3, h - 3, bDisabled ? 0x808080 : rgbBase);
		}
		if (strCmd != null ) {
			g.setFontColor(frgb, bDisabled ? Graphics.FNTBG_DISABLED : Graphics.FNTBG_TRANSPARENT);
			
			int pos = strCmd.indexOf('\n');
			if (pos < 0) 
			{
				g.drawString(strCmd, x + w / 2, y + h / 2, 3);	// centered
			} else
			{
				// The counting loop leaves pos at -1, which makes the drawing loop below start
				// searching at index 0; nLine ends as the newline count plus one.
				int nLine = 1, _y = y + h / 2, opos=0;
				while (pos >= 0)
				{
					pos = strCmd.indexOf('\n', pos + 1);
					nLine ++;
				}
				// Centres the block: for two lines of font height 16 in a 40-pixel button, the
				// first line's top is at y + 4 and the second's at y + 20.
				_y -= (nLine * g.FNT_HEIGHT)/2;
				do
				{
					pos = strCmd.indexOf('\n', pos + 1);
					if (pos == -1)
						g.drawString(strCmd.substring(opos), x + w / 2, _y,
								     17);	// horizontal center, top
					else
						g.drawString(strCmd.substring(opos, pos), x + w / 2, _y,
								     17);
					
					opos = pos + 1;
					_y += g.FNT_HEIGHT;
				} while ((pos >= 0));
			}
		}

		g.restore();
		g.setColor(0);
		g.drawRoundRect(x+1, y+1, w - 2, h - 2);
	}
	
	public void setDrawable(Drawable drNew) {
		drSrc = drNew;
		
		// A button wider than twice its height puts the icon beside the text, so the drawable
		// becomes a square of side height; for 120 by 40 that is 40 by 40.
		if (drSrc != null)
		if (width > height * 2) 
			drSrc.setBounds(0,0,height,height);
		else {
			// A title takes the bottom 10 pixels, below the drawable, as in setBounds.
			drSrc.setBounds(0, 0, width,
					strTitle != null ? height - 10 : height);
		}
		
		invalidate();
	}
	
	@Override
	public CtrlBase setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		
		// Same sizing rule as setDrawable, applied after the base class stores the new bounds.
		if (drSrc != null)
			if (width > height * 2) 
				drSrc.setBounds(0,0,height,height);
			else {
				drSrc.setBounds(0, 0, width, strTitle != null ? height - 10 : height);
			}
		
		return this;
	}
	
	@Override
	public void OnPaint(Graphics g) {
		final int rgbNormal = 0xFF942B;
		
		// The press handler fires on every repaint while the button is pushed, not once per press.
		if (bPushed && onPressListener != null) onPressListener.onPress(this);
		
		if (bPlain) {
			g.setColor(bPushed ? 0xA04F00 : rgbNormal);
			g.fillRect(0, 0, width, height-1);
			
			g.saveFontColor();
			g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
			g.drawString(strTitle, width/2, height/2, 3);	// centered
			g.restoreFontColor();
		} else {
			g.saveFontColor();
			if (drSrc != null)
			{
				// Transparent buttons show the drawable at alpha 160, tinted green while pushed;
				// opaque ones draw an orange round rect under it, darker when pushed.
				if (bTransparent) {
					if (bPushed)
						drSrc.setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
					else
						drSrc.setColorFilter(null);
					
					drSrc.setAlpha(160);
				} else {
					g.setColor(bPushed ? 0xA04F00 : rgbNormal);
					g.fillRoundRect(0, 0, width, height, 3, 3);
				}

				if (strTitle != null)
				{
					float lfs = g.getFontSize();
									
					if (width > height * 2) {
						if (bTransparent) {
							g.setFontColor(0xFFFFFF, Graphics.FNTBG_FLOAT);
						}
						else 
							g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
						g.setFontSize(12);
						// Centres icon and text as one group: width 200, height 40 and text 60
						// wide give w 50, the icon spans 50 to 90 and the text starts at 90.
						float w = (width-g.getStringPixelLength(strTitle)-height) / 2;
						g.drawString(strTitle, height + w, height/2,
									6);	// vertical center, left
						
						drSrc.setBounds((int)w, 0, (int)(height + w), height);
						drSrc.draw(g);
					}
					else
					{
						drSrc.draw(g);
						
						g.setFontSize(10);
						g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
						g.drawString(strTitle, width / 2, height-2,
								33);	// horizontal center, bottom
					}
					g.setFontSize(lfs);
				}
				else
					drSrc.draw(g);

			} else if (strTitle == null) {
				if (imgSrc != null) {
					g.drawImage(imgSrc, 0, 0, 20);	// left, top
					if (bPushed) {
						drawAura(g, imgSrc, 0, 0);
					}
				}
				else if (bPushed) {
					if (bCircle) {
						g.default_paint.setShader(
							new RadialGradient(
								width/2, height/2, width/2, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP
							) );
						
						g.fillArc(width/2, height/2, width/2);
						g.default_paint.setShader(null);
					} else {
						g.setAlpha(128);
						g.setColor(0xFF942B);
						g.fillRoundRect(0, 0, width, height, 5, 5);
						g.setAlpha(255);
					}						
					// OnPaint runs after validate has emptied the area, so invalidating here keeps
					// the highlight repainting on each pass until release.
					invalidate();
				}
			} else {
				drawButton(g, strTitle, 0, 0, width, height, rgbFocus, bPushed, bDisabled);
			}
			
			g.restoreFontColor();
		}
	}
	
	/**
	 * Draws a blurred, translucent white copy of the image's alpha mask over the image, giving a
	 * glow.
	 */
	public void drawAura(Graphics g, Image img, float x, float y)
	{
		Bitmap simg = img.extractAlpha();
		float w = img.width, h = img.height;

		g.setBlurDrawFilter(3);
		g.default_paint.setColor(0x60ffffff);
		g.drawBitmap(simg, null, new RectF(x, y, x+w, y+h), g.default_paint);
		g.resetBlurFilter();
	}
	
	public boolean pointerPressed(int x, int y)
	{ 
		if (inRect(x, y)) {
			bPushed = true;
			invalidate();
			
			// Only opaque buttons take the drag anchor and consume the press; a transparent one
			// still marks itself pushed but lets the event go on.
			if (!bTransparent)
				GameView.setDraggingAnchor(this);
			else 
				return false;
			return true; 
		}
		return false;
	}
	
	public boolean pointerDragged(int x, int y)
	{
		boolean bOld = bPushed;
		// A transparent button drops its pushed state once the pointer has moved far enough to
		// count as a drag, so scrolling over it does not click.
		if (bTransparent && bPushed) {
			// if user makes an real dragging action,
			// bPushed is false.
			bPushed = !isActualDragging();
		}
		// While GameView reports this button as the drag target, pushed follows whether the
		// pointer is inside, and the button is redrawn only when that changes.
		if (GameView.IsDragging(this)) {
			bPushed = inRect(x, y);
			if (bOld != bPushed) invalidate();
			
			if (bTransparent) return false;
			return true;
		}
		return false;
	}
	
	public boolean pointerReleased(int x, int y)
	{
		// Only a pushed button responds, and the click fires only if the release is inside: press
		// inside, drag out and release outside gives no click.
		if (bPushed) {
			if (GameView.IsDragging(this))
				GameView.setDraggingAnchor(null);
			bPushed = false;
						
			if ( inRect(x, y) ) {
				if (onClickListener != null) 
					onClickListener.onClick(this);
			}
			
			invalidate();

			if (bTransparent) return false;
			return true;
		}
		return false;
	}
}
