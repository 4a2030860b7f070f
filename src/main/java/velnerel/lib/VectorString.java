/*
 * Draws uppercase letters and digits as vector strokes taken from _data, scaled to the cell size
 * and advanced one cell per character; other characters leave a blank cell. With nAngle 0, strokes
 * are drawn as lines in _draw. Otherwise _rdraw rotates each point about a center through MathExt
 * and plots the strokes as squares in _DotLine. When bFlagMode is set, those squares get a
 * time-varying shade of rgbFlag from fillFlagDot.
 */
package velnerel.lib;

import android.os.SystemClock;

public class VectorString
{
	/**
	 * Bit 3 of a command byte: clear means draw a stroke from the previous point, set means only
	 * move there.
	 */
	static final byte	VLINK	= 0x00;
	static final byte	VPOS	= 0x08;
	/**
	 * Rows run A to Z, then 0 to 9; each byte packs x in bits 4 to 6 and y in bits 0 to 2 on a 0
	 * to 7 grid, later scaled by scale/8.
	 */
	static final byte [][] _data = {
    /* A */{14,3,48,99,102,12,100},
    /* B */{14,0,96,51,102,6},
    /* C */{104,0,6,102},
    /* D */{14,0,80,97,101,86,6},
    /* E */{104,0,6,102,11,99},
    /* F */{104,0,6,11,67},
    /* G */{108,102,6,0,96},
    /* H */{8,6,11,99,104,102},
    /* I */{56,54},
    /* J */{104,102,6},
    /* K */{8,6,96,59,102},
    /* L */{8,6,102},
    /* M */{14,0,51,96,102},
    /* N */{14,0,102,96},
    /* O */{24,80,97,101,86,22,5,1,16},
    /* P */{14,0,80,97,98,83,3},
    /* Q */{24,80,97,101,86,22,5,1,16,76,85},
    /* R */{14,0,80,97,98,83,3,59,102},
    /* S */{104,16,1,2,19,83,100,101,86,6},
    /* T */{8,96,56,54},
    /* U */{104,101,86,22,5,0},
    /* V */{8,3,54,99,96},
    /* W */{8,6,51,102,96},
    /* X */{8,102,104,6},
    /* Y */{8,51,96,59,54},
    /* Z */{8,96,6,102},
    /* 0 */{24,80,97,101,86,22,5,1,16,43,67},
    /* 1 */{56,54},
    /* 2 */{8,96,99,3,6,102},
    /* 3 */{8,96,102,6,11,99},
    /* 4 */{109,5,80,86},
    /* 5 */{104,0,3,99,102,6},
    /* 6 */{104,0,6,102,99,3},
    /* 7 */{8,96,102},
    /* 8 */{24,80,97,101,86,22,5,1,16,11,99},
    /* 9 */{107,3,0,96,102}};

	/**
	 * Pen position after the last drawString, one cell past the last character.
	 */
	int _sx,_sy;
	int xScale = 8, yScale = 8;
	int nAngle = 0;
	/**
	 * Base 0xRRGGBB color that fillFlagDot darkens.
	 */
	int rgbFlag;
	int sDot = 1;
	int nCharWidth = 8, nCharHeight = 8;
	boolean bFlagMode = false;

	public void setScale(int xScale, int yScale)
	{
		nCharWidth = this.xScale = xScale;
		nCharHeight = this.yScale = yScale;
		// The dot size (and the step of a rotated line) is one eighth of the x scale, at least 1.
		sDot = Math.max(1, xScale >> 3);
	}

	void setAngle(int nAngle){
		this.nAngle = nAngle;
	}

	/**
	 * Anchors shift the origin before drawing; for example 5 characters with nCharWidth 8 and
	 * RIGHT move x left by 40, and HCENTER moves it left by 20.
	 */
	public void drawString(Graphics g, String strText, int x, int y, int anchor)
	{
		int nLen = strText.length();
		int nPixelWidth = nLen * nCharWidth;
		// Anchor bits: RIGHT aligns right, HCENTER centers horizontally, VCENTER centers vertically,
		// and BOTTOM aligns to the bottom.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= nPixelWidth;
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= nPixelWidth / 2;
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= nCharHeight / 2;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= nCharHeight;
		for (int i=0; i<nLen; i++){
			char ch = strText.charAt(i);
			
			if (nAngle == 0)
				_draw(g, ch, x, y);
			else
				_rdraw(g, ch, x, y);
			x += nCharWidth;
		}
		_sx = x; _sy = y;
	}
	/**
	 * The pen starts at the cell origin, and each grid value is scaled as value * scale >> 3; for
	 * example 6 with xScale 16 gives 12 pixels.
	 */
	void _draw(Graphics g, int ch, int ox, int oy){
		int i;

		if (ch >= 'A' && ch <= 'Z')
			i = ch - 'A';
		else if (ch >= '0' && ch <= '9')
			i = ch - '0' + 26;
		else
			return;
		int lx = 0, ly = 0;
		for (int j=0; j < _data[i].length; ++j)
		{
			int cmd = _data[i][j];
			int x = (cmd >> 4 & 7) * xScale >> 3;
			int y = (cmd & 7) * yScale >> 3;
			if ((cmd & VPOS) == VLINK)
				g.drawLine(ox+lx,oy+ly,ox+x,oy+y);

			lx = x; ly = y;
		}
	}
	void _rdraw(Graphics g, int ch, int ox, int oy){
		int i;

		if (ch >= 'A' && ch <= 'Z')
			i = ch - 'A';
		else if (ch >= '0' && ch <= '9')
			i = ch - '0' + 26;
		else
			return;
		int lx = 0, ly = 0;
		// Rotation center at 3/8 of the scale in each axis; points are rotated as offsets from it.
		int cx = xScale * 3 >> 3, cy = yScale * 3 >> 3;
		for (int j=0; j < _data[i].length; ++j)
		{
			int cmd = _data[i][j];
			int x = (cmd >> 4 & 7) * xScale >> 3;
			int y = (cmd & 7) * yScale >> 3;
			int tx = ox + cx + MathExt.RvX(nAngle, x-cx, y-cy);
			int ty = oy + cy + MathExt.RvY(nAngle, x-cx, y-cy);
			if ((cmd & VPOS) == VLINK)
				_DotLine(g, lx,ly,tx,ty, sDot);

			lx = tx; ly = ty;
		}
	}
	/**
	 * Swaps the endpoints so the step along the major axis is positive, then places sDot squares
	 * every s pixels. Math.max(dy, 1) avoids dividing by zero on a zero-length stroke.
	 */
	void _DotLine(Graphics g, int x, int y, int x1, int y1, int s)
	{
		int dx = x1-x;
		int dy = y1-y;

		if (Math.abs(dx) > Math.abs(dy))
		{
			if (dx < 0)
			{
				x = x1; y = y1; dx = -dx; dy = -dy;
			}

			// Walks along the major axis in steps of s.
			for (int i=0; i <= dx; i += s){
				if (bFlagMode == true)
					fillFlagDot (g, x + i, dy * i / dx + y, sDot, sDot);
				else
					g.fillRect(x + i, dy * i / dx + y, sDot, sDot);
			}
		}
		else
		{
			if (dy < 0)
			{
				x = x1; y = y1; dx = -dx; dy = -dy;
			}

			for (int i=0; i <= dy; i += s){
				if (bFlagMode == true)
					fillFlagDot(g, x + dx * i / Math.max(dy, 1), y + i, sDot, sDot);
				else
					g.fillRect(dx * i / Math.max(dy, 1) + x, y + i, sDot, sDot);
			}
		}
	}

	/**
	 * The phase is uptime/16 ms, mod 32, shifted by x, and i follows a triangle wave from 0 to 16.
	 * Each channel loses i/16 of its value, and the dot drops 1 pixel on the first half of the
	 * wave. For example d 4 gives i 4 and drops the dot; d 20 gives i 12 and does not.
	 */
	void fillFlagDot( Graphics gd, int x, int y, int w, int h )
	{
		int cLight = rgbFlag;
		int	i, d, r = (cLight&0xff0000)>>16, g = (cLight&0xff00)>>8, b = (cLight&0xff);

		d = 32 - Math.abs ((int)SystemClock.uptimeMillis() >> 4 & 0x1f);
		d = (d+x)&0x1f;
		if ((d&0x10) == 0)
			i = d;
		else
			i = 32 - d;
		
		if ((d&0x10) == 0)
			y++;
		r = r - (r * i >> 4);
		g = g - (g * i >> 4);
		b = b - (b * i >> 4);
		
		gd.setColor( r << 16 | g << 8 | b );
		gd.fillRect(x, y, w, h);
	}
}
