/*
 * Draws a row of titled tab headers across the top 40 units and shows one page control below them
 * as the current child. addTab creates each page as a transparent popup. selectTab goes through
 * OnSelChange, which checks the index and stores nSelect, and then swaps the child. Painting
 * replays a captured background strip, draws the unselected headers, then the selected header
 * joined to a frame around the page area. getHotItem repeats the header layout to map a press to a
 * tab.
 */
package velnerel.lib;

import android.graphics.BitmapShader;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

//탭을 제공하는 범용 Control
public class CtrlTab extends CtrlBase {
	public ArrayList<CtrlBase> tabs = new ArrayList<CtrlBase>();
	
	/**
	 * Drops the cached header strip and flags the next OnPaint to capture it again from what is
	 * already on the canvas.
	 */
	public void redrawTab() {
		imgBackground = null;
		bOnFirstDraw = true;
		invalidate();
	}
	
	public CtrlTab() {
		rgbBase = 0;
	}
	
	boolean bOnFirstDraw = false;
	@Override 
	public void OnPaint(Graphics g) {
		// Right after redrawTab the strip is captured rather than drawn, so it holds whatever lies
		// beneath this control. createImage returns null when the strip falls outside the bitmap,
		// and later paints then fill the control black.
		if ( bOnFirstDraw ) {
			imgBackground = Image.createImage(g, 0, 0, width, 40);
			bOnFirstDraw = false;
		} else {
			if ( imgBackground != null ) {
				g.drawBitmap(imgBackground.bmp, null, new RectF(0, 0, width, 40), null);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, width, height);
			}		
		}
		// draw Tabs;
		drawTab(g);
	}

	/**
	 * When set, headers get an outline with a shadow and are filled with this tiling pattern
	 * instead of being drawn in orange shades.
	 */
	public Image imgBasePattern = null;
	public CtrlBase addTab(String strTitle) {
		CtrlBase tab = new CtrlPopup();
		tab.bTransparent = true;
		tab.strTitle = strTitle;
		
		// Pages sit below the 40-unit header with 2-unit side margins and are sized from the
		// control's bounds at this moment, so those bounds must be set before tabs are added.
		tab.setBounds(2, 45, width-4, height-50);	
		
		tabs.add(tab);
		if ( child == null ) {
			selectTab(tabs.size()-1);
		}
		return tab;
	}
	
	public void removeTabs() {
		tabs.clear();
		removeChildren(); }
	
	public CtrlBase getTab(int nIndex) {
		return (tabs.size() > nIndex) ? tabs.get(nIndex) : null;
	}

	//index = -1은 셀렉을 안하겠다는 것으로 큰 의미 없다.
	public synchronized CtrlBase selectTab(int index) {		
		if( OnSelChange(index) ){
			if ( child != null )
				child.parent = null;
			child = tabs.get(nSelect);
			child.parent=this;	
			invalidate();
			return child;
		}
		// An out-of-range index, such as -1 from getHotItem, returns null and leaves the current
		// page in place.
		return null;
	}
	// index를 선택할 수 있으면 True를 반환
	public boolean OnSelChange(int index){
		if ( index >= 0 && index < tabs.size() ) {
			nSelect = index;
			invalidate();
			return true;
		}	
		return false;
	}
	
	void drawTab(Graphics g) {	
		Paint smooth_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smooth_paint.setStrokeWidth(g.defStroke);
		smooth_paint.setStyle(Paint.Style.STROKE);
		smooth_paint.setPathEffect(new CornerPathEffect(3));

		// 선택안된 Tab을 그리고
		for (int i = 0; i < tabs.size(); i++) {  
			if ( i != nSelect )
				_drawTab(g, i, smooth_paint);
		}
		// 마지막에 선택된 것을 그려준다.
		_drawTab(g, nSelect, smooth_paint);		
	}

	/**
	 * Follows _drawTab's layout: each header is its title width plus 10, followed by a 5-unit gap
	 * that counts toward it. With titles 40 and 60 wide, x 0-54 hits tab 0 and x 55-129 hits tab
	 * 1. Presses below y 40 return -1.
	 */
	public int getHotItem(int px, int py) {
		float dx = 0;
		if ( !inRect(px, py) || py > 40) return -1;
		for (int i = 0; i < tabs.size(); i++) {
			CtrlBase tab = tabs.get(i);			
			float dw = GameView.mGameCanvas.getStringPixelLength(tab.strTitle) + 10;
			if ( px >= dx && px < dx+dw+5 )
				return i;
			dx += dw + 5;
		}
		return -1;
	}
	void _drawTab(Graphics g, int nIndex, Paint smooth_paint) {  
		Path p = new Path();
		float dx = 0;
		int FRAME_WIDTH = 2;
		int rgbTab;
		if ( imgBasePattern != null ) {
			rgbTab = (nIndex == nSelect) ? 0xffffffff : 0xff000000;
		} else {
			FRAME_WIDTH = 1;	
			rgbTab = 0xff000000 | ( (nIndex == nSelect) ? 0xFF942B : 0xA04F00 );		
		}		
		for (int i = 0; i < tabs.size(); i++) {
			CtrlBase tab = tabs.get(i);
			float dw = g.getStringPixelLength(tab.strTitle) + 10;
			if ( i != nIndex )  {
				dx += dw + 5;
				continue;
			}			
			// After reset the path starts at the origin, so for the selected tab the lineTo draws
			// the baseline from the left edge to its header. Unselected tabs start with a move and
			// stay open.
			p.reset();
			if ( i == nSelect )
				p.lineTo(dx,  0); // 선택된것위는 뚫려있다.
			else
				p.moveTo(dx, (i==0) ? 1: -1);
			p.lineTo(dx, -28);
			float tx = dx+dw/2;
			p.lineTo(dx + dw, -28);
			p.lineTo(dx + dw, (i==nSelect)?0:2);   //선택된것 아래는 높이가 높다.
			dx += dw + 5;
			
			// The selected outline continues around the page area and closes at the origin, so
			// header and frame form one shape.
			if ( i == nSelect ) {
				p.lineTo(width - FRAME_WIDTH*2, 0);
				p.lineTo(width - FRAME_WIDTH*2, height-40-FRAME_WIDTH);
				p.lineTo(0, height-40-FRAME_WIDTH);
				p.close();
			}				
			// Header coordinates run from -28 to 0, so after this shift the headers span y 12 to
			// 40.
			p.offset(FRAME_WIDTH, 40);  // Tab의 top처음으로 offset한다.

			if ( imgBasePattern != null ) {
				smooth_paint.setColor(0xFFA0A0A0);
				g.drawPath(p, smooth_paint);
				p.offset(1, 1);  //살짝 떨어진 거리를 명암을 줌으로써 흉내내보자.
				smooth_paint.setColor(0xff000000);
				g.drawPath(p, smooth_paint);			
				p.offset(-.5f, -.5f);
				clear(g, imgBasePattern, p);	// 탭 영역을 배경 패턴으로 채운다.	
			} else {
				smooth_paint.setColor(rgbTab);				
				g.drawPath(p, smooth_paint);
			}	
			
			g.setFontColor(rgbTab, Graphics.FNTBG_SCAR);
			g.drawString(tab.strTitle, tx + 2, 25, 3);

			// dx has already moved past this tab, so the badge sits near the header's right edge.
			// Values of 10 or more show as "!".
			if ( tab.nSelect > 0 ) {
				g.setColor(0x00FFFFFF);
				g.drawArc(dx - 10, 10, 8);	
				g.setColor(0x00EA4C06);
				g.fillArc(dx - 10, 10, 8.2f);	
				
				g.setFontColor(0x00FFFFFF, Graphics.FNTBG_TRANSPARENT);
				g.drawString((tab.nSelect < 10 ) ? Integer.toString(tab.nSelect) : "!", dx - 10, 10, 3);
			}
			if ( tab.nSelect < 0 ) {
				g.setFontColor(0x00FFFFFF, Graphics.FNTBG_FLOAT);
				g.drawString("*", tx - 16, 16, 3);		
				g.setFontColor(0x00FFFFFF, Graphics.FNTBG_TRANSPARENT);
			}
		}	
	}

	/**
	 * Divides the rectangle in place by the canvas scale and draws under that scale, so the
	 * pattern tiles at the bitmap's own pixel size instead of being magnified.
	 */
	static void clear(Graphics g, Image img, Rect rc) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);		
		paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		rc.left = (int)(rc.left / g.rX);
		rc.top = (int)(rc.top / g.rY);
		rc.right = (int)(rc.right / g.rX);
		rc.bottom = (int)(rc.bottom / g.rY);
		g.save();
		g.scale(g.rX, g.rY);
		g.drawRect(rc, paint);
		paint.setShader(null); 	
		g.restore();
	}

	/**
	 * Works like the Rect version but transforms the path in place. The corner radius is divided
	 * by rY so it stays about 3 units once scaled.
	 */
	static void clear(Graphics g, Image img, Path p) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		Matrix m = new Matrix();
		m.postScale(1/g.rX, 1/g.rY); 
		p.transform(m);
		g.save();
		g.scale(g.rX, g.rY);	
		paint.setPathEffect(new CornerPathEffect(3/g.rY));	
		g.drawPath(p, paint);
		paint.setShader(null); 
		paint.setPathEffect(null); 	
		g.restore();
	}

	@Override protected boolean pointerPressed(int px, int py) {
		if ( inRect(px,py) ) {
			selectTab(getHotItem(px, py));		
			return true;
		} 
		return false;
	}
}
