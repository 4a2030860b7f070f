/*
 * Wraps an Android Canvas bound to a bitmap and offers integer-RGB, anchor-based drawing helpers
 * on top of it. Five paints split the work: default_paint fills, line_paint strokes, copy_paint
 * draws bitmaps, fnt_paint draws plain text and sfx_paint draws styled text, and setAlpha pushes
 * one alpha to all of them. scale2Screen scales the canvas and keeps the inverse ratios, which
 * drawImage and drawImageR use to step back into unscaled pixel space for each bitmap. Font
 * metrics are cached by loadFontInfo whenever the text size changes, and drawString relies on them
 * to anchor text. Several helpers derive colors from SystemClock.uptimeMillis, so repeated frames
 * animate.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;

import velnerel.game.wjc3net.Google.R;

import java.util.Stack;

public class Graphics extends Canvas {

	/**
	 * Anchor flags are bits tested with &, so CENTER is HCENTER|VCENTER; RIGHT is checked before
	 * HCENTER and BOTTOM before VCENTER, so those win when both are set, and LEFT or TOP need no
	 * shift.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int CENTER = 3;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int LEFT_TOP = LEFT | TOP;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;
	public static final int MEASURE = 128;

	/**
	 * Shared by all instances; the first constructor loads them, and a null imgIconBG is the sign
	 * that loading has not happened yet.
	 */
	public static Image imgIconBG = null;
	public static Image imgReload;
	public static Image imgSCP;
	public static Image imgSCB;
	public static Image imgSCHB;
	public static Image imgClose;
	public static Image imgSmallClose;
	public static Image imgButtonBG;

	/**
	 * Each chunk file is closed before the next is opened; images are picked by chunk index within
	 * each file.
	 */
	public static void LoadCommonImages() {
		MSR msr = new MSR();
		msr.openChunkFile("iconCmd");
		imgIconBG = msr.loadChunkImage(8);
		imgButtonBG = msr.loadChunkImage(9);
		imgSmallClose = msr.loadChunkImage(10);
		imgReload = msr.loadChunkImage(14);
		msr.closeChunkFile();
		msr.openChunkFile("imgCommon");
		imgSCP = msr.loadChunkImage(9);
		imgSCB = msr.loadChunkImage(10);
		imgSCHB = msr.loadChunkImage(11);
		imgClose = msr.loadChunkImage(12);
		msr.closeChunkFile();
	}

	public Bitmap _bmp;
	public Paint default_paint = null;
	public Paint sfx_paint = null;
	public Paint fnt_paint;
	public Paint line_paint;
	public Paint copy_paint;
	
	/**
	 * defStroke takes the vertical scale from scale2Screen and is what line_paint is reset to
	 * after drawRectFlow; rX and rY are the inverses of the canvas scale, 1 meaning unscaled.
	 */
	public float defStroke = 1.0f;
	public float rX = 1.0f;
	public float rY = 1.0f;
	/**
	 * Kept pre-shifted into the top byte so it can be ORed onto an RGB value, e.g. setAlpha(128)
	 * stores 0x80000000.
	 */
	int alpha = 0xFF000000;
	/**
	 * saveFontColor and restoreFontColor must be paired; popping an empty java.util.Stack throws
	 * EmptyStackException.
	 */
	Stack<_fntColor> _fontColorStack = new Stack<_fntColor>();

	/**
	 * fnt_paint needs its text size before loadFontInfo runs at the end, since the cached metrics
	 * are measured from it.
	 */
	public Graphics(Bitmap bmp) {
		super(bmp);
		_bmp = bmp;
		default_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		default_paint.setStyle(Paint.Style.FILL);

		fnt_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		fnt_paint.setStyle(Paint.Style.FILL);
		fnt_paint.setSubpixelText(true);
		fnt_paint.setLinearText(true);
		fnt_paint.setTextSize(defkey.FONT_SIZE);
		fnt_paint.setStrokeWidth(defStroke);
		
		sfx_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		sfx_paint.setSubpixelText(true);
		sfx_paint.setLinearText(true);
		sfx_paint.setStyle(Paint.Style.FILL);
		sfx_paint.setTextSize(defkey.FONT_SIZE);

		line_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		line_paint.setStrokeWidth(defStroke);
		line_paint.setStyle(Paint.Style.STROKE);

		copy_paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

		if (imgIconBG == null)
			LoadCommonImages();

		loadFontInfo();

	}
	
	
	@Override
	public void setBitmap(Bitmap bitmap) {
		_bmp = bitmap;
		super.setBitmap(bitmap);
	}

	/**
	 * Restores the full logical-screen clip and opaque alpha; colors and filters are left as they
	 * were.
	 */
	public void reset() {
		setClip(0, 0, GameView.ASW, GameView.ASH);
		setAlpha(255);
	}

	public Image getImage(int x, int y, int w, int h) {
		return Image.createImage(this, x, y, w, h);
	}

	/**
	 * Canvas.scale multiplies the current matrix, so repeated calls compound while rX and rY
	 * reflect only the last call; e.g. rx=2 gives rX=0.5.
	 */
	public void scale2Screen(float rx, float ry) {
		scale(rx, ry);
		defStroke = ry;
		rX = 1.0f / rx;
		rY = 1.0f / ry;
		line_paint.setStrokeWidth(defStroke);
	}

	/**
	 * Keeps default_paint's current alpha, so setAlpha(128) then setColor(0xFF0000) yields
	 * 0x80FF0000; rgb must have an empty top byte or its bits merge with the alpha.
	 */
	public void setColor(int rgb) {
		int argb = rgb | (default_paint.getAlpha() << 24);
		default_paint.setColor(argb);
		line_paint.setColor(argb);
	}

	public void setAlpha(int alpha) {
		default_paint.setAlpha(alpha);
		copy_paint.setAlpha(alpha);
		line_paint.setAlpha(alpha);
		fnt_paint.setAlpha(alpha);
		sfx_paint.setAlpha(alpha);
		this.alpha = alpha << 24;
	}

	/**
	 * Takes width and height; REPLACE discards the previous clip instead of intersecting with it.
	 */
	public void setClip(float x, float y, float w, float h) {
		clipRect(x, y, x + w, y + h, Region.Op.REPLACE);
	}

	public void resetClip() {
		clipRect(0, 0, GameView.ASW, GameView.ASH, Region.Op.REPLACE);
	}

	/**
	 * Must be paired with recoverClip, which restores the clip saved here.
	 */
	public void reserveClip() {
		save(Canvas.CLIP_SAVE_FLAG);
	}

	public void recoverClip() {
		restore();
	}

	public void saveFontColor() {
		_fontColorStack.push(new _fntColor(this));
	}

	public void restoreFontColor() {
		_fontColorStack.pop().set(this);
	}

	/**
	 * Unlike Canvas's right/bottom form, this int overload takes width and height; calls with
	 * float arguments still reach Canvas's version.
	 */
	@Override
	public boolean clipRect(int left, int top, int width, int height) {
		return super.clipRect(left, top, left + width, top + height);
	}

	/**
	 * SRC_ATOP paints the filter color over the image's opaque pixels while keeping its alpha.
	 */
	PorterDuffColorFilter redFilter = new PorterDuffColorFilter(-R.attr.adSize,
			PorterDuff.Mode.SRC_ATOP);

	/**
	 * The filter stays on copy_paint and affects every later bitmap draw until
	 * resetImageColorFilter.
	 */
	public void setRedImageColorFilter() {
		copy_paint.setColorFilter(redFilter);
	}

	public void setImageColorFilter(int color) {
		copy_paint.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.SRC_ATOP));
	}

	public void resetImageColorFilter() {
		copy_paint.setColorFilter(null);
	}

	/**
	 * Applies to every later fill through default_paint until resetBlurFilter.
	 */
	public void setBlurDrawFilter(float degree) {
		default_paint.setMaskFilter(new BlurMaskFilter(degree, BlurMaskFilter.Blur.NORMAL));
	}

	public void setInnerBlurDrawFilter(float degree) {
		default_paint.setMaskFilter(new BlurMaskFilter(degree, BlurMaskFilter.Blur.INNER));
	}

	public void resetBlurFilter() {
		default_paint.setMaskFilter(null);
	}

	/**
	 * Draws in the current canvas space without the inverse scaling of drawImage. The shadow is
	 * offset |shadow| right and shadow down, blurred by |shadow|/4 and drawn in black with alpha
	 * 160/(1+|shadow|*0.05); e.g. shadow=4 gives blur 1 and alpha 133. The blur is cleared and the
	 * color restored even when shadow is 0.
	 */
	public void drawShadow(Image img, float ax, float ay, float shadow, int anc) {
		int oc = default_paint.getColor();
		float x = ax, y = ay;
		float w = img.width, h = img.height;

		if ((anc & RIGHT) == RIGHT)
			x -= w;
		else if ((anc & HCENTER) == HCENTER)
			x -= w / 2f;
		if ((anc & BOTTOM) == BOTTOM)
			y -= h;
		else if ((anc & VCENTER) == VCENTER)
			y -= h / 2f;

		if (shadow != 0) {
			float x_r = Math.abs(shadow);
			float y_r = shadow;
			setBlurDrawFilter(x_r * 0.25f);
			default_paint.setARGB((int) (160 / (x_r * 0.05f + 1)), 0, 0, 0);
			rcParam.set(x + x_r, y + y_r, x + w + x_r, y + h + y_r);
			drawBitmap(img.extractAlpha(), null, rcParam, default_paint);

		}
		rcParam.set(x, y, x + w, y + h);
		drawBitmap(img.bmp, null, rcParam, copy_paint);
		resetBlurFilter();
		default_paint.setColor(oc);
	}

	/**
	 * Scratch destination rectangle reused by the image draws so no RectF is allocated per call.
	 */
	RectF rcParam = new RectF();

	/**
	 * Scaling by rX,rY cancels the screen scale, so coordinates and sizes are divided by them to
	 * land in pixels: with rx=2, rX=0.5, x=10 becomes 20 and a 30-wide image spans 60 pixels, the
	 * same logical area. The final scale undoes the first, and rX,rY must be nonzero.
	 */
	public void drawImage(Image img, float x, float y, int anchor) {
		super.scale(rX, rY);
		x /= rX;
		y /= rY;
		float w = img.width / rX, h = img.height / rY;
		if ((anchor & RIGHT) == RIGHT)
			x -= w;
		else if ((anchor & HCENTER) == HCENTER)
			x -= w / 2f;
		if ((anchor & BOTTOM) == BOTTOM)
			y -= h;
		else if ((anchor & VCENTER) == VCENTER)
			y -= h / 2f;
		rcParam.set(x, y, x + w, y + h);
		drawBitmap(img.bmp, null, rcParam, copy_paint);
		super.scale(1 / rX, 1 / rY);
	}

	/**
	 * Same as drawImage with the size multiplied by r; returns the logical width drawn, e.g. width
	 * 40 and r=0.5 return 20.
	 */
	public float drawImageR(Image img, float x, float y, float r, int anchor) {
		super.scale(rX, rY);
		x /= rX;
		y /= rY;
		float w = img.width * r / rX, h = img.height * r / rY;
		if ((anchor & RIGHT) == RIGHT)
			x -= w;
		else if ((anchor & HCENTER) == HCENTER)
			x -= w / 2f;
		if ((anchor & BOTTOM) == BOTTOM)
			y -= h;
		else if ((anchor & VCENTER) == VCENTER)
			y -= h / 2f;
		rcParam.set(x, y, x + w, y + h);
		drawBitmap(img.bmp, null, rcParam, copy_paint);
		super.scale(1 / rX, 1 / rY);
		return img.width * r;
	}

	/**
	 * Copies a w×h region 1:1 in current canvas space; two Rect objects are allocated each call.
	 */
	public void drawClippedImageAt(Image img, int x, int y, int sx, int sy,
			int w, int h) {
		drawBitmap(img.bmp, new Rect(sx, sy, sx + w, sy + h), new RectF(x, y, x
				+ w, y + h), copy_paint);
	}

	/**
	 * Metrics must be refreshed whenever the size changes, so sizes should be set here rather than
	 * on the paints directly.
	 */
	public void setFontSize(float f) {
		fnt_paint.setTextSize(f);
		sfx_paint.setTextSize(f);
		loadFontInfo();
	}

	public float getFontSize() {
		return fnt_paint.getTextSize();
	}

	public void setFontColor(int fgRGB, int bgRGB) {
		setFontFgColor(fgRGB);
		setFontBgColor(bgRGB);
	}

	/**
	 * nfntBgColor selects a drawString effect from the FNTBG_ constants; any other value takes the
	 * plain branch.
	 */
	private int nfntColor = 0xFFFFFF;
	private int nfntBgColor = -1;

	public int getFontFgColor() {
		return nfntColor;
	}

	/**
	 * Alpha is taken from default_paint at this moment; later setAlpha calls update fnt_paint
	 * directly.
	 */
	public void setFontFgColor(int fgRGB) {
		fnt_paint.setColor(fgRGB | (default_paint.getAlpha() << 24));
		nfntColor = fgRGB;
	}

	public int getFontBgColor() {
		return nfntBgColor;
	}

	public void setFontBgColor(int bgRGB) {
		nfntBgColor = bgRGB;
	}

	/**
	 * Widths are integer averages over ten sample characters; FNT_ASCENT is negative because
	 * Paint.ascent is measured upward from the baseline, e.g. ascent -18 and descent 5 give
	 * FNT_HEIGHT 23.
	 */
	public int HANFONT_WIDTH = 11, ENGFONT_WIDTH = 6;
	public int FNT_HEIGHT;
	public int FNT_ASCENT;

	public void loadFontInfo() {
		HANFONT_WIDTH = (int) fnt_paint
				.measureText("가나다라마바사아자차") / 10;
		FNT_HEIGHT = (int) (-fnt_paint.ascent() + fnt_paint.descent());
		FNT_ASCENT = (int) fnt_paint.ascent();
		ENGFONT_WIDTH = (int) fnt_paint.measureText("ABCDEFGHIJ") / 10;
	}

	/**
	 * Reused one-character buffer so measuring a char allocates nothing.
	 */
	char[] _szChar = new char[1];

	public float getCharPixelLength(char ch) {
		_szChar[0] = ch;
		return fnt_paint.measureText(_szChar, 0, 1);
	}

	public float getStringPixelLength(String strText) {
		return fnt_paint.measureText(strText);
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		String str = "" + ch;
		this.drawString(str, x, y, anchor);
	}

	/**
	 * Returns the measured width only when anchor is not LEFT_TOP; with LEFT_TOP it returns 0.
	 * BOTTOM lifts by the full height and VCENTER by half of it in integer division.
	 */
	public float drawString(String strText, float x, float y, int anchor) {
		if (strText == null || strText.length() == 0)
			return 0;
		float width = 0;
		// y is the text's top; FNT_ASCENT is negative, so y=100 with ascent -18 gives baseline
		// 118.
		y -= FNT_ASCENT; // 기준점을 잡는다..
		if (anchor != LEFT_TOP) {
			width = fnt_paint.measureText(strText);
			if ((anchor & RIGHT) == RIGHT)
				x -= width;
			else if ((anchor & HCENTER) == HCENTER)
				x -= width / 2f;
			if ((anchor & BOTTOM) == BOTTOM)
				y -= FNT_HEIGHT;
			else if ((anchor & VCENTER) == VCENTER)
				y -= FNT_HEIGHT / 2;
		}
		// sfx_paint keeps its settings between calls, so each branch sets the stroke, style and
		// color it relies on.
		switch (nfntBgColor) {
		// Shadow offset 2,2 with radius 2 uses the pre-shifted alpha alone, i.e. black at the
		// current alpha.
		case FNTBG_FLOAT:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL);
			sfx_paint.setShadowLayer(2, 2, 2, alpha);
			sfx_paint.setColor(nfntColor | alpha);
			drawText(strText, x, y, sfx_paint);
			sfx_paint.clearShadowLayer();
			break;
		// rX,rY equal one device pixel in logical units, so the light and dark copies sit one
		// pixel apart; the two copies are thickened by stroking, while the top text is drawn fully
		// opaque.
		case FNTBG_DEEPSCAR:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			sfx_paint.setColor(0x50FFFFFF);
			drawText(strText, x + rX, y + rY, sfx_paint);
			sfx_paint.setColor(0xA0000000);
			drawText(strText, x - rX, y - rY, sfx_paint);
			sfx_paint.setStyle(Paint.Style.FILL);
			sfx_paint.setColor(0xFF000000 | nfntColor);
			drawText(strText, x, y, sfx_paint);
			break;
		case FNTBG_BOLD:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			sfx_paint.setColor(0xFF000000 | nfntColor);
			drawText(strText, x, y, sfx_paint);
			break;
		// Same one-pixel light and dark copies as DEEPSCAR, without thickening.
		case FNTBG_SCAR:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL);
			sfx_paint.setColor(0x50FFFFFF);
			drawText(strText, x + rX, y + rY, sfx_paint);
			sfx_paint.setColor(0xA0000000);
			drawText(strText, x - rX, y - rY, sfx_paint);
			sfx_paint.setColor(0xFF000000 | nfntColor);
			drawText(strText, x, y, sfx_paint);
			break;
		// Ignores nfntColor: a light copy one pixel lower, then grey text over it.
		case FNTBG_DISABLED:
			sfx_paint.setStrokeWidth(0);
			sfx_paint.setColor(0x50FFFFFF);
			drawText(strText, x, y + rY, sfx_paint);
			sfx_paint.setColor(0x80404040);
			drawText(strText, x, y, sfx_paint);
			break;
		// Draws a stroked black copy at sfx_paint's alpha, then the normal text over it, giving an
		// outline.
		case FNTBG_DECOSTYLE:
			sfx_paint.setColor((sfx_paint.getAlpha() << 24));
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			drawText(strText, x, y, sfx_paint);
			drawText(strText, x, y, fnt_paint);
			break;
		default:
			drawText(strText, x, y, fnt_paint);
		}
		return width;
	}

	// ****************************************** 그림들
	public void clear(int rgb) {
		drawColor(rgb | 0xFF000000);
	}

	/**
	 * Width/height forms: drawRect strokes with line_paint, fillRect fills with default_paint.
	 */
	public void drawRect(int x, int y, int w, int h) {
		drawRect(x, y, x + w, y + h, line_paint);
	}

	public void fillRect(float x, float y, float w, float h) {
		drawRect(x, y, x + w, y + h, default_paint);
	}

	/**
	 * Scratch rectangle for arcs and round rects, separate from rcParam.
	 */
	RectF rc = new RectF();

	public void drawArc(float x, float y, float Radius) {
		rc.set(x - Radius, y - Radius, x + Radius, y + Radius);
		drawArc(rc, 0.0f, 360.0f, true, line_paint);
	}

	/**
	 * Angles are in degrees clockwise from three o'clock; useCenter=true makes the outline a wedge
	 * with lines to the center.
	 */
	public void drawArc(float x, float y, float w, float h, int sa, int arc) {
		rc.set(x, y, x + w, y + h);
		drawArc(rc, sa, arc, true, line_paint);
	}

	public void fillArc(float x, float y, float w, float h, int sa, int arc) {
		rc.set(x, y, x + w, y + h);
		drawArc(rc, sa, arc, true, default_paint);
	}

	public void fillArc(float x, float y, float Radius) {
		rc.set(x - Radius, y - Radius, x + Radius, y + Radius);
		drawArc(rc, 0, 360, true, default_paint);
	}

	/**
	 * Ellipse given by its center and two radii rather than by a bounding box.
	 */
	public void fillArcA(float x, float y, float xRadius, float yRadius,
			int sa, int arc) {
		rc.set(x - xRadius, y - yRadius, x + xRadius, y + yRadius);
		drawArc(rc, sa, arc, true, default_paint);
	}

	/**
	 * Draws a filled triangle with default_paint.
	 */
	public void drawPoly(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.lineTo(x1, y1);
		drawPath(p, default_paint);
	}

	public void setPixel(int x, int y) {

		drawPoint(x, y, line_paint);
	}

	/**
	 * A line flat in one axis gets one more unit of length so its end point is included, e.g.
	 * (5,0)-(5,10) draws to (5,11); a single point becomes a short diagonal.
	 */
	public void drawLine(float x, float y, float x1, float y1) {
		if (x == x1)
			y1++;
		if (y == y1)
			x1++;
		drawLine(x, y, x1, y1, line_paint);
	}

	public void drawRoundRect(float x, float y, float w, float h) {
		rc.set(x, y, x + w, y + h);
		drawRoundRect(rc, 3, 3, line_paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth,
			int arcHeight) {
		rc.set(x, y, x + w, y + h);
		drawRoundRect(rc, arcWidth, arcHeight, line_paint);
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		rc.set(x, y, x + w, y + h);
		drawRoundRect(rc, 3, 3, default_paint);
	}

	public void fillRoundRect(float x, float y, float w, float h,
			float arcWidth, float arcHeight) {
		rc.set(x, y, x + w, y + h);
		drawRoundRect(rc, arcWidth, arcHeight, default_paint);
	}

	/**
	 * 50% black; bLTSpace moves the top-left corner in by one device pixel, and the far edges are
	 * always pushed out by one. default_paint is left opaque black.
	 */
	public void fillDarkenRect(int x, int y, int w, int h, boolean bLTSpace) {
		default_paint.setColor(0x80000000);
		default_paint.setStyle(Paint.Style.FILL);
		if (bLTSpace)
			drawRect(rX + x, rY + y, rX + (x + w), rY + (y + h), default_paint);
		else
			drawRect(x, y, rX + (x + w), rY + (y + h), default_paint);
		default_paint.setAlpha(255);
	}

	// ******************************************* 사각형으로 이미지의 부분을
	// 지정해서 사용하는 부분
	public void drawSubFrame(Image src, int nIndex, int x, int y, int w, int h) { // i-th image of complex images
		// Frames lie side by side in a strip, so frame 3 of width 32 starts at x=96.
		Image img = Image.createImage(src, nIndex * w, 0, w, h);
		drawImage(img, x, y, LEFT_TOP);
	}

	/**
	 * Draws h rows of src starting at source row sy; when the rates differ it draws
	 * h*nRateS/nRateM rows, each clipped to one pixel and showing source row sy+i*nRateM/nRateS.
	 * E.g. h=40, S=1, M=2 draws 20 rows taking every other row. The outer clip is saved and
	 * restored around the REPLACE clips; returns rows drawn.
	 */
	int _drawShortenImage(Image src, int x, int y, int sy, int h, int nRateS,
			int nRateM) {

		int i;
		int w = (int) src.getWidth();
		reserveClip();
		if (nRateS == nRateM) {
			setClip(x, y, w, h);
			drawImage(src, x, y - sy, LEFT_TOP);
		} else {
			h = (h * nRateS / nRateM);
			for (i = 0; i < h; ++i) {
				setClip(x, y + i, w, 1);
				drawImage(src, x, y + i - (sy + i * nRateM / nRateS), LEFT_TOP);
			}
		}
		recoverClip();
		return h;
	}

	/**
	 * Draws through g, not this: h white lines whose alpha ramps i*255/h, e.g. h=4 gives
	 * 0,63,127,191 or, with bUp, 255,192,128,64. Leaves g white and opaque.
	 */
	public void doEdge(Graphics g, int x, int y, int w, int h, boolean bUp) {
		g.setColor(0xFFFFFF);
		for (int i = 0; i < h; ++i) {
			int nA = i * 255 / h;
			if (bUp) {
				nA = 255 - nA;
			}
			g.setAlpha(nA);
			g.drawLine(x, y + i, x + w, y + i);
		}
		g.setAlpha(255);
	}

	/**
	 * Bottom-to-top gradient from halfway between black and rgbMid, through rgbMid, to halfway
	 * toward white; bounds are one pixel larger than w,h.
	 */
	public void fillTitleRect(int x, int y, int w, int h, int rgbMid) {
		int[] c = { 0xFF000000 | getRGB(50, 0x000000, rgbMid),
				0xFF000000 | rgbMid,
				0xFF000000 | getRGB(50, 0xFFFFFF, rgbMid), };
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, c);
		gd.setCornerRadius(5f);
		gd.setDither(true);
		gd.setBounds(x, y, x + w + 1, y + h + 1);
		gd.draw(this);
	}

	/**
	 * Per-channel linear blend from RGB1 at 0 to RGB2 at 100, clamped and truncated toward zero;
	 * getRGB(50, 0x000000, 0xFF8000) gives 0x7F4000. Alpha is dropped.
	 */
	public static int getRGB(int nRate, int RGB1, int RGB2) {
		if (nRate < 0)
			nRate = 0;
		if (nRate > 100)
			nRate = 100;
		int r1 = (RGB1 & 0xFF0000) >> 16;
		int g1 = (RGB1 & 0xFF00) >> 8;
		int b1 = (RGB1 & 0xFF);
		int r2 = (RGB2 & 0xFF0000) >> 16;
		int g2 = (RGB2 & 0xFF00) >> 8;
		int b2 = (RGB2 & 0xFF);
		int mr = (((r2 - r1) * nRate) / 100 + r1);
		int mg = (((g2 - g1) * nRate) / 100 + g1);
		int mb = (((b2 - b1) * nRate) / 100 + b1);
		return ((((mr << 8) | mg) << 8) | mb) & 0xFFFFFF;
	}

	/**
	 * Blend fraction nV/nD with no clamping; nD of 0 throws ArithmeticException.
	 */
	public static int getRGB2(int nV, int nD, int RGB1, int RGB2) {
		int r1 = (RGB1 & 0xFF0000) >> 16;
		int g1 = (RGB1 & 0xFF00) >> 8;
		int b1 = (RGB1 & 0xFF);
		int r2 = (RGB2 & 0xFF0000) >> 16;
		int g2 = (RGB2 & 0xFF00) >> 8;
		int b2 = (RGB2 & 0xFF);
		int mr = (((r2 - r1) * nV) / nD + r1);
		int mg = (((g2 - g1) * nV) / nD + g1);
		int mb = (((b2 - b1) * nV) / nD + b1);
		return ((((mr << 8) | mg) << 8) | mb) & 0xFFFFFF;
	}

	public static int getFlowRGB(int RGB1, int RGB2) {
		// d steps every 32 ms through 0..31, so |d-16| runs 16 down to 0 and back up to 15, a
		// triangle wave of about one second.
		int d = (int) ((SystemClock.uptimeMillis() >> 5) & 31);
		return getRGB2(Math.abs(d - 16), 15, RGB1, RGB2);
	}

	public void whitenRect(Graphics g, int x, int y, int w, int h, int nLevel) {
		g.setColor(0xFFFFFF);
		// Each level adds 32 to the alpha, e.g. level 4 gives 128.
		g.setAlpha(nLevel * 32);
		g.fillRect(x, y, w, h);
		g.setAlpha(255);
	}

	/**
	 * Two-stop top-to-bottom gradient: fPart 1 puts cColor at the top, any other value puts it at
	 * the bottom.
	 */
	public void drawGradientHLine(int x, int y, int w, int h, int cColor,
			int eColor, int fPart) {
		int[] c = new int[2];
		switch (fPart) {
		case 1:
			c[0] = 0xFF000000 | cColor;
			c[1] = 0xFF000000 | eColor;
			break;
		default:
			c[0] = 0xFF000000 | eColor;
			c[1] = 0xFF000000 | cColor;
			break;

		}
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		gd.setBounds(x, y, x + w + 1, y + h + 1);
		gd.draw(this);
	}

	/**
	 * eColor at both edges and cColor in the middle, top to bottom.
	 */
	public void drawGradientHLine(int x, int y, int w, int h, int cColor,
			int eColor) {
		int[] c = new int[3];
		c[0] = 0xFF000000 | eColor;
		c[1] = 0xFF000000 | cColor;
		c[2] = c[0];
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		gd.setBounds(x, y, x + w + 1, y + h + 1);
		gd.draw(this);
	}

	/**
	 * Left-to-right with eColor at the edges; fPart 1 starts at cColor on the left and fPart 2
	 * ends with it on the right, with the blend in the middle.
	 */
	public void drawGradientVLine(int x, int y, int w, int h, int cColor,
			int eColor, int fPart) {
		int[] c = new int[3];
		c[0] = 0xFF000000 | eColor;
		c[1] = 0xFF000000 | cColor;
		c[2] = c[0];
		switch (fPart) {
		case 1:
			c[0] = c[1];
			c[1] = getRGB(50, eColor, cColor);
			break;
		case 2:
			c[2] = c[1];
			c[1] = getRGB(50, eColor, cColor);
			break;
		}
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c);
		gd.setBounds(x, y, x + w + 1, y + h + 1);
		gd.draw(this);
	}

	public void drawGradientVLine(int x, int y, int w, int h, int cColor,
			int eColor) {
		int[] c = new int[3];
		c[0] = 0xFF000000 | eColor;
		c[1] = 0xFF000000 | cColor;
		c[2] = c[0];
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c);
		gd.setBounds(x, y, x + w + 1, y + h + 1);
		gd.draw(this);
	}

	/**
	 * Black outline at the current alpha, then 3-pixel shadows below and right fading to
	 * transparent and a 2-pixel corner piece; default_paint is left black.
	 */
	public void drawPopupBox(int x, int y, int w, int h) {
		// shadow
		int[] c = { 0xFF000000, 0x00000000, };
		setColor(0);
		drawRect(x, y, w, h);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c);
		gd.setBounds(x + w, y + 3, x + w + 3, y + h);
		gd.draw(this);
		gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		gd.setBounds(x + 3, y + h, x + w, y + h + 3);
		gd.draw(this);
		gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, c);
		gd.setBounds(x + w, y + h, x + w + 2, y + h + 2);
		gd.draw(this);
	}

	/**
	 * Returns a small closed triangle with its tip at the origin, 6 units long and 6 tall.
	 */
	public Path makePathDash() {
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(6, -3);
		p.lineTo(6, 3);
		p.lineTo(0, 0);
		return p;
	}

	/**
	 * Strokes a 4-wide rectangle inset 3 on each side, colored by a ramp stepping every 32 ms
	 * through 16 steps; stroke width returns to defStroke, but line_paint keeps the color.
	 */
	public void drawRectFlow(int x, int y, int w, int h, int RGB1, int RGB2) {
		x += 3;
		y += 3;
		w -= 6;
		h -= 6;
		Path p = new Path();
		p.moveTo(x, y);
		p.lineTo(x + w, y);
		p.lineTo(x + w, y + h);
		p.lineTo(x, y + h);
		p.lineTo(x, y);
		p.close();
		line_paint.setStrokeWidth(4);
		int flowRGB = getRGB2((int) Math.abs(SystemClock.uptimeMillis() >> 5)
				& 0xF, 15, RGB1, RGB2);
		line_paint.setColor(0xFF000000 | flowRGB);
		drawPath(p, line_paint);
		line_paint.setPathEffect(null);
		line_paint.setStrokeWidth(defStroke);
		phase++;
	}

	int phase = 0;
	int[] _rgbHeroFlag = { 12517376, 48896, 191, 12566272, 16750107, 12517567,
			12566463, 5197647, };

	public void drawFlag(int x, int y, int w, int h, int nFlag,
			boolean fDirection) {
		// nFlag indexes the table directly, so values outside it throw
		// ArrayIndexOutOfBoundsException.
		int cLight = _rgbHeroFlag[nFlag];
		int r = (0xFF0000 & cLight) >> 16;
		int g = (0xFF00 & cLight) >> 8;
		int b = (0xFF & cLight);
		// d starts at 1..16 from the time, shifting every 16 ms so the pattern scrolls; masking
		// keeps it in 0..15.
		int d = 16 - Math.abs((int) (SystemClock.uptimeMillis() >> 4) & 0xF);
		int dc, df, mr, mg, mb;
		for (int i = 0; i < w; ++i) {
			d &= 0xF;
			// dc forms a triangle 0..8..0 over 16 columns and darkens by dc/32, at most 25%; df
			// drops columns in the first half of each period by one pixel for a ripple.
			dc = ((d & 8) == 0) ? d : 16 - d;
			df = ((d & 8) == 0) ? 1 : 0;
			mr = r - (r * dc >> 5);
			mg = g - (g * dc >> 5);
			mb = b - (b * dc >> 5);
			setColor((mr << 16) | (mg << 8) | mb);
			d++;
			if (fDirection) {
				drawLine(x + i, y + df, x + i, y + df + h);
			} else {
				drawLine(x + w - i, y + df, x + w - i, y + df + h);
			}
		}
	}

	public void drawHFlow(int x, int y, int w, int h, int cDark, int cLight) {
		int r = (0xFF0000 & cLight) >> 16;
		int g = (0xFF00 & cLight) >> 8;
		int b = (0xFF & cLight);
		int r1 = (0xFF0000 & cDark) >> 16;
		int g1 = (0xFF00 & cDark) >> 8;
		int b1 = (0xFF & cDark);
		// Same 16-column triangle as drawFlag, blending cLight toward cDark by dc/8, so dc=4 gives
		// the midpoint; shifts every 32 ms.
		int d = 16 - Math.abs((int) (SystemClock.uptimeMillis() >> 5) & 0xF);
		for (int i = 0; i < w; ++i) {
			d &= 0xF;
			int dc = ((d & 8) == 0) ? d : 16 - d;
			int mr = r + (((r1 - r) * dc) >> 3);
			int mg = g + (((g1 - g) * dc) >> 3);
			int mb = b + (((b1 - b) * dc) >> 3);
			setColor((mr << 16) | (mg << 8) | mb);
			d++;
			drawLine(x + i, y, x + i, y + h);
		}
	}

	public void drawVFlow(int x, int y, int w, int h, int cDark, int cLight) {
		int r = (0xFF0000 & cLight) >> 16;
		int g = (0xFF00 & cLight) >> 8;
		int b = (0xFF & cLight);
		int r1 = (0xFF0000 & cDark) >> 16;
		int g1 = (0xFF00 & cDark) >> 8;
		int b1 = (0xFF & cDark);
		int d = 16 - Math.abs((int) (SystemClock.uptimeMillis() >> 5) & 0xF);
		// A negative height is turned into the same band above y, so rows still run top to bottom.
		if (h < 0) {
			y = y + h;
			h = -h;
		}
		for (int i = 0; i < h; ++i) {
			d &= 0xF;
			int dc = ((d & 8) == 0) ? d : 16 - d;
			int mr = r + (((r1 - r) * dc) >> 3);
			int mg = g + (((g1 - g) * dc) >> 3);
			int mb = b + (((b1 - b) * dc) >> 3);
			setColor((mr << 16) | (mg << 8) | mb);
			d++;
			drawLine(x, y + i, x + w, y + i);
		}
	}

	public void drawArcFlow(int x, int y, int w, int h, int cColor, int eColor) {
		// Rotation steps 45 degrees every 64 ms; each of the eight wedges moves one-eighth further
		// from cColor toward eColor, the last reaching 7/8.
		int d = ((int) ((SystemClock.uptimeMillis() >> 6) & 63)) * 45;
		int r = (0xFF0000 & cColor) >> 16;
		int g = (0xFF00 & cColor) >> 8;
		int b = (0xFF & cColor);
		int r1 = (0xFF0000 & eColor) >> 16;
		int g1 = (0xFF00 & eColor) >> 8;
		int b1 = (0xFF & eColor);
		int d2;
		int mr, mg, mb;
		for (int j = 0; j < 8; ++j) {
			mr = r + ((r1 - r) * j) / 8;
			mg = g + ((g1 - g) * j) / 8;
			mb = b + ((b1 - b) * j) / 8;
			setColor((mr << 16) + (mg << 8) + mb);
			d2 = (j * 45 + d) % 360;
			// Subtracting from 360 makes wedges and time advance counterclockwise.
			fillArc(x, y, w, h, 360 - Math.abs(d2), 45);
		}
	}

	/**
	 * Returns a snapshot of the given region of g.
	 */
	public Image pause(Graphics g, int xOrg, int yOrg, int w, int h) {
		return g.getImage(xOrg, yOrg, w, h);
	}

	/**
	 * Left-pads with zeros to FL characters, e.g. n=7, FL=3 gives "007"; longer numbers stay as
	 * they are.
	 */
	public static String FLString(int n, int FL) {
		String strN = Integer.toString(n);
		int nL = strN.length();
		if (nL < FL) {
			for (int i = 0; i < FL - nL; ++i)
				strN = "0" + strN;
		}
		return new String(strN);
	}

	// ***************************************** 색상
	// *****************************************************//
	public static final int FNTBG_TRANSPARENT = -1;
	/**
	 * Negative values so they sit apart from RGB colors in nfntBgColor; TRANSPARENT matches no
	 * case and draws plain text.
	 */
	public static final int FNTBG_DECOSTYLE = -2;
	public static final int FNTBG_DISABLED = -3;
	public static final int FNTBG_SCAR = -4;
	public static final int FNTBG_BOLD = -5;
	public static final int FNTBG_DEEPSCAR = -6;
	public static final int FNTBG_FLOAT = -7;

	// *********************************************************************************************//

	class _fntColor {
		/**
		 * Snapshot of the foreground color and background style, reapplied through setFontColor by
		 * set.
		 */
		int fg, bg;

		_fntColor(Graphics g) {
			fg = g.nfntColor;
			bg = g.nfntBgColor;
		}

		void set(Graphics g) {
			g.setFontColor(fg, bg);
		}
	}
}
