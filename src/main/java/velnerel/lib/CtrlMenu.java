/*
 * A touch menu control that holds entries, each with text, a pixel width, an optional icon and an
 * enabled flag, laid out left to right and wrapped into rows. Entries are sized either from a
 * count or from a '/'-terminated string, which getNextMenu walks through using the shared cursor
 * _pos. adjustWidth then sets item widths from the align type and decides whether the menu must
 * scroll. OnPaint, getHotItem, move2Row and ensureVisible all apply the same wrap test: an item
 * starts a new row when the current row is non-empty and the item would pass width - wCloseButton.
 * A press selects the hot item and takes the drag anchor, a drag updates bPushed, and a release
 * calls OnSelChange.
 */
package velnerel.lib;

import android.graphics.Rect;

public class CtrlMenu extends CtrlBase {
	// 固定屏幕的坐标量
	static public final int FIXED_VLIST = 1;
	static public final int FIXED_HLIST = 2;
	static public final int FIXED_ICON = 3;
	static public final int ONE_ROW = 4;
	static public final int ONE_COLUMN = 5;
	static public final int FIXED_GOLDEN = 6;
	public static final int VARIABLE_TEXT_WIDTH = 0;
	/**
	 * The display type sits in the high nibble of fCreateType and the align type in the low
	 * nibble. For example, TYPE_BUTTON|ONE_ROW = 0x14 splits into display 16 and align 4.
	 * TYPE_TEXTICON equals TYPE_BUTTON|TYPE_ICON.
	 */
	public final static int TYPE_TEXT = 0, TYPE_BUTTON = 16, TYPE_ICON = 32,TYPE_TEXTICON = 0x30;
	public String strHelpOnDisabled = null;
	int fDisplayType = TYPE_TEXT;
	int fAlignType = 0;
	public int nMax = 0; // 菜单总数
	int LINE_HEIGHT = 14; // 每行的高度
	/**
	 * Index of the first item that is drawn and hit-tested; it changes only in scroll mode.
	 */
	int iScroll = 0;
	int LeftMargin = 0, wCloseButton = 0;
	boolean bScrollMode = false;
	public int[] wMenu; // 其它菜单宽度
	public boolean[] bEnabled;
	String[] strMenu; // 菜单字串用一个列表表示
	Image[] iMenu;

	public CtrlMenu(int fCreateType,int x,int y,int w,int h) {
		// alignType 菜单布置方式
		fDisplayType = fCreateType&0xf0;
		fAlignType = fCreateType&0x0f;
		setBounds(x,y,w,h);
	}

	/**
	 * setType is not called here, so the menu keeps TYPE_TEXT with align 0 (VARIABLE_TEXT_WIDTH),
	 * and the measured text widths are kept.
	 */
	public CtrlMenu(String strMenuRSC, int nDefaultSelect,int x,int y,int w,int h) {
		setBounds(x, y, w, h);
		setMenu(strMenuRSC, nDefaultSelect);
	}
	
	public CtrlMenu(String strMenuRSC, int nDefaultSelect,int fCreateType,int x,int y,int w,int h) {
		setBounds(x, y, w, h);
		// setType must run before setMenu, because _setMenu picks LINE_HEIGHT and adjustWidth
		// picks the widths from the type.
		setType(fCreateType);
		setMenu(strMenuRSC, nDefaultSelect);
	}
	public void setType(int fCreateType){
		fDisplayType = fCreateType&0xf0;
		fAlignType = fCreateType&0x0f;
	}
	/**
	 * The menu must already be set so that iMenu exists; item i gets resource iFirst + i.
	 */
	public void registerIcons(int nResGroup, int iFirst) {
		for (int i = 0; i < nMax; i++) {
			iMenu[i] = png.prepareImages(nResGroup, iFirst + i);
		}
	}

	public Image registerIcon(int nIndex, int nResGroup, int nIcon) {
		iMenu[nIndex] = png.prepareImages(nResGroup, nIcon);
		return iMenu[nIndex];
	}
	
	public Image registerIcon(int nIndex, Image img) {
		iMenu[nIndex] = img;
		return img;
	}

	public void EnableIcon(int nIndex, boolean bEnable) {
		bEnabled[nIndex] = bEnable;
	}
	public CtrlMenu setMenu(int nMaxMenu, int nDefaultSelect){
		this._setMenu(nMaxMenu, nDefaultSelect);
		adjustWidth();
		return this;
	}
	/**
	 * Drops any previous per-item arrays, resets scrolling and allocates new arrays with every
	 * item enabled. It sets no widths: that is left to the caller, which follows it with
	 * adjustWidth.
	 */
	public void _setMenu(int nMaxMenu, int nDefaultSelect) {
		strMenu = null;
		wMenu = null;
		iMenu = null;
		bEnabled = null;
		iScroll = 0;
		LeftMargin = 0;
		bScrollMode = false;
		nSelect = nDefaultSelect;
		nMax = nMaxMenu;
		_pos = 0; // 从总字串的头开始算
		strMenu = new String[nMax];
		wMenu = new int[nMax];
		iMenu = new Image[nMax];
		bEnabled = new boolean[nMax];
		for (int i = 0; i < nMax; i++) {
			bEnabled[i] = true;
		}
		switch (fDisplayType) {
		case TYPE_TEXT:
			LINE_HEIGHT = 14;
			break;
		case TYPE_BUTTON:
			LINE_HEIGHT = 34;
			break;
		case TYPE_ICON:
		case TYPE_TEXTICON:
			// For icon layouts, a row holds a 38-pixel icon cell plus one line of text and 4
			// pixels of padding.
			LINE_HEIGHT = 38 + GameView.FNT_HEIGHT + 4;
			break;
		}
		invalidate();
	}

	/**
	 * Works in two passes over the same cursor. The first pass only counts entries so the arrays
	 * can be sized. The second pass rewinds _pos and slices out each entry; for example,
	 * "Save/Load/" gives 2 entries.
	 */
	public CtrlMenu setMenu(String strMenuRSC, int nDefaultSelect)
	{
		_pos = 0;
		int i = 0;
		while (getNextMenu(strMenuRSC)) {
			i++;
		}
		_setMenu(i, nDefaultSelect);
		_pos = 0;
		i = 0;
		while (true) {
			int lPos = _pos;
			if (!getNextMenu(strMenuRSC))
				break;

			// Ends at _pos - 1 so the trailing '/' is left out of the text.
			strMenu[i] = strMenuRSC.substring(lPos, _pos - 1);
			// The measured width plus 6 survives only for align 0, which falls to the default case
			// in adjustWidth; every other align type overwrites it.
			wMenu[i] = (int) GameView.mGameCanvas.getStringPixelLength(strMenu[i]) + 6;
			i++;
		}
		adjustWidth();
		return this;
	}
	/**
	 * Sets widths per align type. For example, FIXED_HLIST with width 300, no close button and 4
	 * items gives each item 75, and FIXED_GOLDEN with LINE_HEIGHT 14 gives 18. VLIST and
	 * ONE_COLUMN fill each row with one item, so nMaxLine equals the item count.
	 */
	private void adjustWidth(){
		nMaxLine = 1;
		switch (fAlignType) {
		case FIXED_VLIST:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = width - wCloseButton;
			nMaxLine = wMenu.length;
			break;
		case FIXED_HLIST:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = (width - wCloseButton) / wMenu.length;
			break;
		case FIXED_ICON:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = 50;
			break;
		case ONE_ROW:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = (width - wCloseButton) / wMenu.length;
			LINE_HEIGHT = height;
			break;
		case ONE_COLUMN:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = width - wCloseButton - 1;
			nMaxLine = wMenu.length;
			break;
		case FIXED_GOLDEN:
			for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = LINE_HEIGHT * 4 / 3;
			break;
		default:
			break;
		}
		finalize();
		// 判断是否由于太多项目, 导致必须使用滚屏模式
		if (fAlignType == VARIABLE_TEXT_WIDTH || fAlignType == FIXED_ICON) {
			// Only variable-width and icon layouts can wrap unpredictably, so only they are
			// counted row by row. With height 42 and LINE_HEIGHT 14, rows start at dy 0, 14 and
			// 28; a fourth row at 42 exceeds 28, which sets scroll mode and ends the count.
			int dx = 0, dy = 0;
			for (int i = 0; i < wMenu.length; i++) {
				// the same wrap as OnPaint: an item that overflows starts the next row
				if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
					dy += LINE_HEIGHT;
					nMaxLine++;
					dx = 0;
					if (dy > height - LINE_HEIGHT) {
						bScrollMode = true;
						break;
					}
				}
				dx += wMenu[i];
			}
		}
		
		ensureVisible();
	}

	public int getActualHeight() {
		return nMaxLine * LINE_HEIGHT;
	}

	public String getSelectedMenuText() {
		return strMenu[nSelect];
	}

	public int getMenuCount() {
		return nMax;
	}

	protected int _pos;
	int nMaxLine;

	/**
	 * Advances _pos just past the next '/'.
	 */
	boolean getNextMenu(String strMenuRSC) {
		// Stops on an empty entry ("//") or where no '/' follows, so "a/b//" and "a/b/" both end
		// after b; text after the last '/' is no entry.
		int p = strMenuRSC.indexOf('/', _pos);
		if (p == _pos || p < 0)
			return false;

		_pos = p + 1;
		return true;
	}

	/**
	 * The first pass finds the selected item's row vSelect and column hSelect. The second pass
	 * walks the target row, which wraps modulo nMaxLine, looking for the same column. With 3 items
	 * per row and 3 rows, index 4 (row 1, column 1) moves down to index 7. If the target row is
	 * shorter, nSelect is left on that row's last item and the method returns false.
	 */
	public boolean move2Row(boolean bNext) {
		int dx = 0, h = 0;
		if (nMaxLine == 1)
			return false;

		invalidate();
		int v = 0, hSelect = 0, vSelect = 0;
		for (int i = 0; i < nMax; i++) {
			if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
				hSelect = 0;
				dx = 0;
				vSelect++;
			}

			if (nSelect == i)
				break;

			dx += wMenu[i];
			hSelect++;
		}
		dx = 0;
		h = 0;
		for (int i = 0; i < nMax; i++) {
			if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
				v++;
				h = 0;
				dx = 0;
			}

			if ((bNext && v == (vSelect + 1) % nMaxLine)
					|| (!bNext && v == (vSelect - 1 + nMaxLine) % nMaxLine)) {
				nSelect = i;
				if (hSelect == h) {
					ensureVisible();
					return true;
				}
			}
			dx += wMenu[i];
			h++;
		}
		return false;
	}

	@Override
	public void OnPaint(Graphics g) {
		// Drawing starts at iScroll and stops before any row that would not fit fully within
		// height.
		int dx = LeftMargin, dy = 0;
		for (int i = iScroll; i < nMax; i++) {
			if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
				dx = 0;
				dy += LINE_HEIGHT;
				if (height - dy < LINE_HEIGHT)
					break;
			}
			switch (fDisplayType) {
			case TYPE_TEXT:
				g.drawString(strMenu[i], dx, dy,
						Graphics.TOP | Graphics.LEFT);
				if (nSelect == i)
					g.drawHFlow(dx, dy + g.FNT_HEIGHT, wMenu[i] - 5, 0, 0, 0xffff00);
				else
				{	g.setColor(g.getFontBgColor());
					g.fillRect(dx, dy + g.FNT_HEIGHT, wMenu[i] - 5, 1f);
				}
				break;
			case TYPE_BUTTON:
			case TYPE_TEXTICON:
				// Entries containing '!' get a different base colour; the selected entry's
				// highlight colour overrides it.
				int rgb = strMenu[i].indexOf('!') < 0 ? 0 : 0x80419d;
				CtrlButton.drawButton(g, strMenu[i], dx, dy, wMenu[i] - 1,
						LINE_HEIGHT - 1, nSelect == i ? 0xff942b : rgb, bPushed
								&& nSelect == i, bDisabled || !bEnabled[i]);
				break;
			case TYPE_ICON:
				if (iMenu[i] != null) {
					// Unselected icons are drawn through a colour filter, with a grey filter when
					// disabled. The icon is centred in its 38-pixel cell, at dx + 19.
					if (nSelect != i)
						g.setImageColorFilter(bEnabled[i] ? 0x80000000
								: 0xffa0a0a0);
					g.drawImage(iMenu[i], dx + 19, dy + 19, Graphics.HCENTER | Graphics.VCENTER);
					g.resetImageColorFilter();
					g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
					if (strMenu[i] != null)
						g.drawString(strMenu[i], dx + 19, dy + LINE_HEIGHT,
								Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.setColor(nSelect == i ? 0xffd900 : 0);
					g.fillRect(dx, dy, 38f, 38f);
					g.setFontColor(nSelect == i ? 0 : 0xffffff, Graphics.FNTBG_TRANSPARENT);
					g.drawString(strMenu[i], dx + 24, dy + 24, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			dx += wMenu[i];
		}
	}

	/**
	 * Grows the line one character at a time until it reaches w, the end of the text, or a newline
	 * just included. On overflow it backs off one character before drawing. It returns the total
	 * height at 16 pixels per line.
	 */
	int drawTextBox(Graphics g, String strText, int x, int y, int w) {
		int nStart = 0, nEnd = 1, dy = 0;
		int nLen = strText.length();
		for (;;) {
			if (nLen == nStart)
				break;
			String strLine = strText.substring(nStart, nEnd);
			float lineWidth = g.getStringPixelLength(strLine);
			if (lineWidth < w && nEnd != nLen && strText.charAt(nEnd - 1) != '\n') {
				nEnd++;
				continue;
			}
			if (lineWidth >= w)
				nEnd--;
			g.drawString(strText.substring(nStart, nEnd), x, y + dy, Graphics.TOP
					| Graphics.LEFT);
			nStart = nEnd;
			dy += 16;
			nEnd++;
		}
		return dy;
	}

	public void ensureVisible() {
		// 如果nSelect 不在可视范围内, 那就使可视范围到nSelect所在位点
		if (nSelect < 0 || nSelect >= nMax)
			nSelect = 0;

		// In scroll mode, iScroll becomes the first item of the row that holds nSelect, so that
		// row is drawn at the top.
		if (bScrollMode) {
			int dx = 0, dy = 0;
			iScroll = 0;
			for (int i = 0; i <= nSelect; i++) {
				if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
					dy += LINE_HEIGHT;
					dx = 0;
					iScroll = i;
				}
				dx += wMenu[i];
			}
		}
	}

	int getHotItem(int px, int py, boolean bHelp) {
		// rows as OnPaint lays them out, from LeftMargin
		int dx = LeftMargin, dy = 0, fMax = 0, nHotItem = -1;

		// Picks the item with the largest overlap with the finger square. Disabled items never
		// win, but when bHelp is set they can show strHelpOnDisabled. Returns -1 when nothing
		// overlaps.
		for (int i = iScroll; i < nMax; i++) {
			if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
				dx = 0;
				dy += LINE_HEIGHT;
				if (height - dy < LINE_HEIGHT)
					break;
			}
			// 判断px, py是否在该item的上方
			int fArea = inFingerRect(dx, dy, wMenu[i], LINE_HEIGHT, px, py);
			if (fArea > fMax) {
				if (bEnabled[i]) {
					nHotItem = i;
					fMax = fArea;
				} else if (bHelp && strHelpOnDisabled != null)
					GameView.showBriefMsg(strHelpOnDisabled);
			}
			dx += wMenu[i];
		}
		return nHotItem;
	}

	/**
	 * Returns the overlap area between the item rectangle and a square of half-side
	 * FINGER_POINT_SIZE around the point. For example, item (0,0,50,14) with size 10 and point
	 * (45,7) gives an overlap of 15×14 = 210.
	 */
	public static int inFingerRect(int x, int y, int w, int h, int px, int py) {
		Rect rc = new Rect(x, y, x + w, y + h);
		if (rc.setIntersect(rc, new Rect(px - defkey.FINGER_POINT_SIZE, py
				- defkey.FINGER_POINT_SIZE, px + defkey.FINGER_POINT_SIZE, py
				+ defkey.FINGER_POINT_SIZE)))
			return rc.width() * rc.height();
		else
			return 0;
	}
	/**
	 * True while the pointer is held over the selected item; OnPaint then draws that button
	 * pressed.
	 */
	boolean bPushed = false;
	@Override
	public boolean pointerPressed(int px, int py) {
		if (inRect(px, py)) {
			int n = getHotItem(px, py, true);
			if (n >= 0) {
				GameView.setDraggingAnchor(this);
				nSelect = n;
				bPushed = true;
				invalidate();
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean pointerDragged(int px, int py) {
		if (GameView.IsDragging(this)) {
			// The selection is not changed by dragging; only the pressed look follows the finger.
			bPushed = (getHotItem(px, py, false) == nSelect);
			invalidate();
		}
		return false;
	}
	@Override
	public boolean pointerReleased(int px, int py) {
		// Releasing over no item leaves the selection on the pressed item. The event is consumed
		// whenever this control held the drag.
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			int n = getHotItem(px, py, false);
			bPushed = false;
			invalidate();
			if (n >= 0)
				OnSelChange(n);
			return true;
		}
		return false;
	}
	/**
	 * The base version only stores the index; overrides can react to the choice.
	 */
	public boolean OnSelChange(int nNewSelect) {
		nSelect = nNewSelect;
		return true;
	}
}
