/*
 * Drawing helpers shared by the game's screens: frames, popups, cover transitions, background,
 * clouds and text layout. They draw through the Graphics wrapper and the shared PNG list. initMisc
 * must run first, since instance methods use App and most drawing uses the static png.
 * drawWindowFrame records the content area in vx, vy, vw and vh, which addCloseButton and
 * addOnFrame then use to place buttons above it.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.BitmapShader;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Locale;
import java.util.Random;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MMF;
import velnerel.lib.MSR;
import velnerel.lib.defkey;

public class Misc {
	static Random rnd = new Random();

	static PNGList png;
	CCC3	App;
	MMF		mmfTmp;
	MSR		msr;
	
	int vx, vy, vw, vh;
	
	void initMisc(CCC3 App){
		this.msr = App.msr;
		png = App.png;
		this.App = App;
	}
	
	void drawWindowFrame(Graphics g, int x, int y, int w, int h, String strTitle, int nCmds)
	{
		_drawPopupFrame1(g,x,y,w,h, true, 0x00FF942B, 0x00000000);
		
		g.setColor(0x00FF942B);
		// The title bar loses 32 pixels per command button, e.g. w 300 with 2 commands gives 300 -
		// 9 - 64 = 227.
		g.drawRoundRect(x+4, y+4, w-9-nCmds*32, 30, 3, 3);
		g.setFontColor(0x00FF942B, Graphics.FNTBG_TRANSPARENT);
		g.drawString(strTitle, x + 8, y+4 + 15, g.LEFT | g.VCENTER);
		vx = x+4;
		vy = y+4+30+2;
		vw = w-8;
		vh = h-40;
	}
	
	boolean drawPopupFrame(Graphics g, int x, int y, int w, int h)
	{
		return drawPopupFrame(g, x, y, w, h, App.nAniTicker, 0);
	}
	boolean drawPopupFrame(Graphics g, int x, int y, int w, int h, int nTicker, int nType)
	{
		// The ticker is capped at 4 and the size percentage is 101 - 2^(4 - nR), so ticks 0 to 4
		// give 85, 93, 97, 99 and 100. The sound plays only at tick 0, and the result is true from
		// full size on. nType 0 draws solid, any other type translucent.
		int nR = (nTicker > 4)? 4 : nTicker;
		if(nR == 0) App.playEffect(R.raw.fx01);
		int cx, cy;
		cx = x+w/2;
		cy = y+h/2;
		nR = 101-(1<<(4-nR));
		_drawPopupFrame1(g, cx-w*nR/200, cy-h*nR/200, w*nR/100, h*nR/100, nType == 0 );
		return nR == 100;
	}

	void _drawPopupFrame0(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x00000000);
		g.drawRect(x, y, w-1, h-1);
		g.drawRect(x+1, y+1, w-3, h-3);
	}
	void _drawPopupFrame1(Graphics g, int x, int y, int w, int h, boolean bSolid)
	{
		_drawPopupFrame1(g,x,y,w,h, bSolid, 0x00FF942B, 0x00000000);
	}
	void _drawPopupFrame1(Graphics g, int x, int y, int w, int h, boolean bSolid, int rgb1, int rgb2)
	{
		// Non-solid frames fill at alpha 64. Alpha is back at 255 before the outline is drawn.
		g.setAlpha(bSolid ? 255 : 64);
		g.setColor(rgb2);
		g.fillRoundRect(x+1, y+1, w-3, h-3, 5f, 5f);
		g.setAlpha(255);
		g.setColor(rgb1);
		g.drawRoundRect(x+1, y+1, w-3, h-3, 5, 5);
	}
	public static void drawEmbedFrame(Graphics g, RectF rc, int color) {
		float r = 3;
		g.line_paint.setStrokeWidth(1);
		// A translucent white copy is drawn shifted by one scale step, then rc is moved back and
		// drawn in the given colour. The caller's rectangle and the stroke width come out
		// unchanged.
		rc.offset(g.rX, g.rY);
		g.line_paint.setColor(0x40FFFFFF);
		g.drawRoundRect(rc, r, r, g.line_paint);

		g.line_paint.setColor(color);
		rc.offset(-g.rX, -g.rY);
		g.drawRoundRect(rc, r, r, g.line_paint);

		g.line_paint.setStrokeWidth(g.defStroke);
	}

	void drawTitle(Graphics g, String strTitle){
		_drawPopupFrame1(g,10,10,GameView.ASW-20, 40, false);
		g.setFontColor(0x00FFFFFF, Graphics.FNTBG_TRANSPARENT);
		g.drawString(strTitle, 20f, 30f, g.LEFT|g.VCENTER);
	}
	void drawCover(Graphics g){
		png.drawGeneralImage(g,PNGList.MSR_INTRO, 1, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, g.VCENTER | g.HCENTER);
	}
	void fillCoverChess(Graphics g, boolean bWhite){
		for(int r=0; r<GameView.ASH; r+=30){
			// bWhite flips after every 30-pixel cell and again at each row end. With an even cell
			// count per row, each row therefore starts on the opposite colour. Cells use the
			// current colour.
			for(int c=0; c<GameView.ASW; c+=30, bWhite = !bWhite){
				if(bWhite)
					g.fillRect(c, r, 30f, 30f);
			}
			bWhite = !bWhite;
		}
	}
	 boolean drawBoardEffect(Graphics g, boolean bOpen, int nAniTicker)
	{
		if(nAniTicker <= 10){
			App.clear(g, 0);
			// d runs from 0 to the full width over ticks 0 to 10, or back again when closing, e.g.
			// width 480 at tick 5 gives 240. One set of cells slides right by d and the other
			// left; nothing is drawn after tick 10.
			int d = GameView.ASW * nAniTicker/10;
			if(!bOpen) d = GameView.ASW - d;
			drawCoverChess(g, true, d);
			drawCoverChess(g, false, -d);
		}
		return nAniTicker >= 10;
	}
	void drawCoverChess(Graphics g, boolean bWhite, int d){
		for(int r=0; r<GameView.ASH; r+=40){
			for(int c=0; c<GameView.ASW; c+=40, bWhite = !bWhite){
				if(bWhite){
					g.setClip(c, r, 40f, 40f);
					png.drawGeneralImage(g,PNGList.MSR_INTRO, 1, GameView.cx+d, GameView.cy, GameView.ASW, GameView.ASH, g.VCENTER | g.HCENTER);
				}
			}
			bWhite = !bWhite;
		}
	}
	void drawBackground(Graphics g){
		png.drawGeneralImage(g,PNGList.MSR_INTRO, 1, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, g.VCENTER | g.HCENTER);
		if(def.nClientVersion != 0 && Locale.getDefault().getCountry().equalsIgnoreCase("kr"))
			png.drawGeneralImage(g,PNGList.MSR_INTRO, 5, GameView.ASW - 10, 10f, -1, 58, g.RIGHT | g.TOP);
	}
	void drawCopyRight(Graphics g){
		g.setFontSize(10f);
		g.setFontColor(0x00FFFFFF, Graphics.FNTBG_DECOSTYLE);
		g.drawString("v "+GameView.getVersionName() + def.strCV[def.nClientVersion], 10f, GameView.ASH-10, g.LEFT | g.BOTTOM);
		g.drawString("EXAMPLESTUDIO(C) 2008-2015", GameView.cx, GameView.ASH-10, g.HCENTER | g.BOTTOM);
		g.setFontSize(defkey.FONT_SIZE);		
	}
	void drawCoverEffect(Graphics g, int x, int y, int w, int h) {
		drawEffectRect(g, x, y, w, h, 0x00200000, 0x00FFD900);
	}
	
	void drawEffectRect(Graphics g, int x, int y, int w, int h, int RGB1, int RGB2){
		g.drawHFlow(x, y, w, 0, RGB1, RGB2);
		g.drawVFlow(x, y, 0, h, RGB1, RGB2);
		g.drawHFlow(x, y+h-1, w, 0, RGB1, RGB2);
		g.drawVFlow(x + w - 1, y, 0, h, RGB1, RGB2);
	}

	void addCloseButton(CtrlBase dlg, boolean OnTitle){
	    int nW=30, nH=30, x = 0, y = 0;
	    if(OnTitle){
	        // On the title bar the button sits at a fixed top-right spot and is 3 larger.
	        // Otherwise it sits right-aligned just above the content area, so drawWindowFrame must
	        // have set vx, vy and vw first.
	        x = GameView.ASW - 47;    y = 13; nW += 3; nH += 3;
	    }
	    else{
	        x = vx+vw-nW-1;    y = vy-nH-2;
	    }

	    dlg.addChild(new CtrlButton(
	    		GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert),
	    		GameView.getString(android.R.string.cancel), false)
		.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase ctrl)
			{
	    		App.keyPressed(defkey.KEY_CLR); // back key
			}
		}))
		.setBounds(x, y, nW, nH).setID(999);
	}
	public void addOnFrame(CtrlBase dlg, CtrlBase ctrl, int nOrderFromRight)
	{
		int nW=30, nH=30, x = 0, y = 0;
	    // Slots step 31 pixels leftwards, and slot 0 is the same spot as the off-title close
	    // button. For example, with vx + vw = 400, slot 0 starts at 370 and slot 1 at 339.
	    x = vx+vw-nOrderFromRight*(nW+1)-nW;    y = vy-nH-2;
	    dlg.addChild(ctrl).setBounds(x, y, nW, nH);
	}
	
	////Utilities
	//Scroll String if overflow
	public static boolean drawScrollString(Graphics g, String strText, float x, float y, float w) {
		float nW = g.getStringPixelLength(strText);
		if (nW > w) {
			float nTW = nW + w;
			// The period is (text width + box width) × 20 ms, and the integer offset grows one
			// pixel per 20 ms. The text enters at the right edge and leaves fully past the left;
			// e.g. text 150 wide in a 100 box loops every 5000 ms.
			float nP = (System.currentTimeMillis() % ((int) nTW * 20)) / 20;
			g.drawString(strText, x+w-nP, y, g.LEFT | g.VCENTER);
		}
		else
			g.drawString(strText, x, y, g.LEFT | g.VCENTER);
		
		return nW > w;
	}
	//framed image & title
	public static void drawFramedImage(Graphics g, Image imgSrc, String strTitle, int x, int y, int w, int h){
		Path clip=new Path();
		clip.addRoundRect(new RectF(x+1,y+1,x+w-3,y+h-3), 5,5, Path.Direction.CW);
  		g.reserveClip();
  		g.clipPath(clip);
  		if(imgSrc != null){
  			imgSrc.forceSize(w, h);
  			g.drawImage(imgSrc, x, y, g.LEFT | g.TOP);
  		}
  		else{
  			g.setColor(0);
  			g.fillRect(x, y, w, h);
  		}
		g.recoverClip();
		g.setColor(0x00FF942B);
		g.drawRoundRect(x+1, y+1, w-3, h-3, 5, 5); // frame		
		g.setFontSize(8f);
		g.drawString(strTitle, x+5, y+5, g.LEFT | g.TOP);
		g.setFontSize(defkey.FONT_SIZE);		
	}
	public static int drawBoxedMsg(Graphics g, String str, int x, int y, int w) {
		int count=0, start=0, lineEnd;
		float width=0;
		int yoff = 0;
		do{
			lineEnd = str.indexOf('\n',start);
			if(lineEnd == -1) lineEnd = str.length(); //no cr found

			count = start; width = 0;
			while(count < lineEnd){
				float d = g.getCharPixelLength(str.charAt(count));
				// a line takes at least one character, so a box narrower than it still ends
				if(d + width > w && count > start)  break;
				count ++;
				width += d;
			}
			g.drawString(str.substring(start, count), x, y+yoff, g.LEFT | g.TOP);
			yoff += g.FNT_HEIGHT +3;
			start = count;
			// skip the line break so the next line starts after it
			if(start < str.length() && str.charAt(start) == '\n') start ++;
		}while(start < str.length());
		// The result is the height used, one FNT_HEIGHT + 3 per drawn line. An empty string still
		// draws one empty line, and "ab\ncd" in a wide box returns two line heights.
		return yoff;
	}
	public static void drawCloud(Graphics g, int nMaxAlpha, int x, int y, int w, int h, int rgbCenter, int rgbEdge){
	    float nD, dx, dy;
	    int r, argb, cx, cy;
	    double nH;
		// Reseeding with a fixed seed on each call gives the same puffs every frame. Only the
		// time-driven wobble of up to 5 pixels moves them.
		rnd.setSeed(defkey.RandomSeed);
		// degrees to radians
		nH = System.currentTimeMillis() * 0.01745328888888889 / 16;
		// There is one puff per 900 square pixels, at least 3, e.g. 120 × 60 gives 8. Radii run
		// from 10 to 29 and alpha from half to all of nMaxAlpha.
		int nDx = Math.max(3, (w * h) / 900);
		cy = y+h/2; cx = x+w/2;
		for (int k = 0; k < nDx; k++) {
			r = 10 + rnd.nextInt(20);
			argb = (int) (nMaxAlpha * (1 + rnd.nextFloat()) / 2) << 24;

			nD = rnd.nextFloat() - 0.5f;
			nD = (float) (nD * Math.cos(nD * 3.141592));
			dy = (float) (cy + h * nD + 5 * Math.cos(k + nH));

			nD = rnd.nextFloat() - 0.5f;
			nD = (float) (nD * Math.cos(nD * 3.141592 / 2));
			dx = (float) (cx + w * nD + 5 * Math.sin(k + nH));
		
			g.default_paint.setShader(new RadialGradient(dx, dy, r, argb | rgbCenter, rgbEdge, Shader.TileMode.CLAMP));
			g.fillArc(dx, dy, r);
		}
		g.default_paint.setShader(null);
		g.default_paint.setColor(0xFF000000);
	}

	static void clear(Graphics g, int nPattern, Rect rc, boolean bEmboss)
	{
		Paint paint;
		Image img = png.prepareImages(PNGList.MSR_MISC, nPattern);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		if(bEmboss)paint.setMaskFilter(new EmbossMaskFilter(new float[]{1,0.8f, 1}, 0.3f, 6, 3.5f));
		// The rect is divided by the scale and the canvas scaled up, so the area covered is
		// unchanged while the pattern tiles at scaled size. The caller's Rect keeps the divided,
		// truncated values.
		rc.left /= g.rX;    rc.top /= g.rY;
		rc.right /= g.rX;    rc.bottom /= g.rY;
		g.scale(g.rX, g.rY);
		g.drawRect(rc, paint);
		g.scale(1/g.rX, 1/g.rY);
		if(bEmboss)paint.setMaskFilter(null);
		paint.setShader(null);
	}
}
