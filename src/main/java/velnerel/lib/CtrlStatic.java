/*
 * Displays either a stretched background image or centred text of one or several lines, optionally
 * over a filled rounded rectangle; text takes precedence when both are set.
 */
package velnerel.lib;

public class CtrlStatic extends CtrlBase {
	public Image imgStatic;
	int  rgbFont = 0xFFFFFF;
	int  nFntSize = defkey.FONT_SIZE;
	int rgbBase = 0;
	
	public CtrlStatic() {
	}
	public CtrlStatic(Image imgBack, String text) {
		imgStatic = imgBack;
		strTitle = text;
	}
	public CtrlStatic setProperty(int nFontColor, int nBaseColor, int nFontSize) {
		rgbFont = nFontColor;
		rgbBase = nBaseColor;
		nFntSize = nFontSize;
		return this;
	}
	@Override
	public void OnPaint(Graphics g) {
		if (!bTransparent) {
			g.setColor(rgbBase);
			g.fillRoundRect(0, 0, width, height);
		}
		// The image is drawn only when there is no title.
		if (strTitle == null && imgStatic != null) { // static image
			imgStatic.forceSize(width, height);
			g.drawImage(imgStatic, 0, 0, 20);
		} else if (strTitle != null) { // static text
			g.setFontSize(nFntSize);
	    	g.setFontColor(rgbFont, bDisabled ? Graphics.FNTBG_DISABLED : Graphics.FNTBG_TRANSPARENT);
	    	// multi-line text
	    	int pos = strTitle.indexOf('\n');
	    	if (pos < 0) {
	    		g.drawString(strTitle, width/2, height/2, 3);
	    	} else {
		    	// Counts lines from the newlines, then starts half the block height above centre:
		    	// three lines at font height 20 in height 100 start at y 20.
		    	int nLine = 1, _y = height/2, opos = 0;
			
				// determine line count
		    	while (pos >= 0) {
		    		pos = strTitle.indexOf('\n', pos+1);
		    		nLine++;
		    	}
		    	_y -= g.FNT_HEIGHT * nLine / 2;
				// display line-by-line.
		    	do {
		    		// The counting loop leaves pos at -1, so this scan starts again from the first
		    		// character.
		    		pos = strTitle.indexOf('\n', pos+1); // next contiguous
		    		if (pos == -1) {
		    			g.drawString(strTitle.substring(opos), width/2, _y, 17);	
		    		} else {
		    			g.drawString(strTitle.substring(opos, pos), width/2, _y, 17);
		    		}
		    		opos = pos + 1; 
		    		_y += g.FNT_HEIGHT;
		    	} while (pos >= 0);
	    	}	
	    	
	    	// Restores the default size for whatever paints next.
	    	g.setFontSize(defkey.FONT_SIZE);
		}
	}
}
