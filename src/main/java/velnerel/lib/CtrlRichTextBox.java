/*
 * A scrollable text control that shows one scene of a TextFile and reads inline codes, each set
 * between two '&' signs, for colors, spacing, alignment, lines, boxes, images, embedded child
 * controls and clickable menu buttons. setScene reads the scene and counts its lines, wrapping
 * them to the width when bAutoLineFeed is set. It then sizes the scroll bar and rebuilds one
 * button child per menu code. OnPaint sets the font and calls _paint, which walks the lines from
 * the saved scene start at a y offset taken from the scroll position. Pointer handlers drag the
 * scroll bar, and button clicks reach OnSelChange through eventHandler, while static helpers fill
 * '%' placeholders, escape angle brackets and parse the numbers that follow codes.
 */
package velnerel.lib;

import java.util.Calendar;

public class CtrlRichTextBox extends CtrlBase {
	/**
	 * Menu buttons are children with IDs BTN_ID plus the menu index, so eventHandler subtracts
	 * BTN_ID from the clicked ID to get the index passed to OnSelChange.
	 */
	public static final int BTN_ID = 0x01000000;
	/**
	 * An &X n& code looks up the child with ID CTRL_ID + n and lets it draw itself inline at the
	 * current text position.
	 */
	public static final int CTRL_ID = 0x02000000;
	boolean bMenuRotate = true;
	boolean bPageScroll = true;

	public boolean bAnyKeyAsFire = false;

	int nFntSize = defkey.FONT_SIZE;
	private android.graphics.Paint fnt_paint = null;
	/**
	 * Pixel height of one line, reset by setFontSize to font size plus 3, so a font size of 10
	 * gives 13; scroll steps and lines per page are measured in it.
	 */
	public int LINE_HEIGHT = 13;

	TextFile txt;
	int nScene, nTotalLine;

	/**
	 * Its motion position, negated, becomes the starting y of the first line in OnPaint.
	 */
	public CtrlScrollBar scroll = new CtrlScrollBar(true, 0xff942b, true);

	int nFGColor = 0xffffff, nBGColor = 0;

	/**
	 * A 16-entry palette used by &F n& and &B n&; an index above 15 restores the color that was
	 * active when painting began instead.
	 */
	static final int[] registerdColor = { 0, 0x00007f, 0x007f00, 0x7f0000, 0xff8000, 0x007f7f, 0x7f007f, 0x3f3f3f, 0xa0a0a0,
			0x0000ff, 0x2aba60, 0xff0000, 0xffff00, 0x00a0f3, 0xff00ff, 0xffffff };

	CtrlButton.ClickHandler eventHandler = new CtrlButton.ClickHandler() {
		public void onClick(CtrlBase ctrl) {
			OnSelChange(ctrl.id - CtrlRichTextBox.BTN_ID);
		}
	};

	/**
	 * Highest menu index in the current scene, or -1 when there is none; hideMenus walks indices 0
	 * to nMaxMenu.
	 */
	int nLastSelect = 0, nMaxMenu = -1;

	boolean bAutoLineFeed;
	int nLinePerPage;

	public CtrlRichTextBox(int x, int y, int w, int h, boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		txt = new TextFile();
		txt.create();
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, w, h);
		nLinePerPage = h / LINE_HEIGHT;
	}

	public CtrlRichTextBox(TextFile txt, int nScene, int x, int y, int w, int h, boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, w, h);
		setNewText(txt, nScene);
	}

	public CtrlRichTextBox(boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new TextFile();
		txt.create();
	}

	public CtrlRichTextBox(boolean bAutoLineFeed, int nDefaultWidth) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new TextFile();
		txt.create();
		width = nDefaultWidth;
	}

	/**
	 * Reuses one paint object and reconfigures it for the new size, then recomputes line height
	 * and lines per page. In the constructors txt is still null, so only these metrics change;
	 * later calls reread the current scene so that wrapping and the scroll range follow the new
	 * line height.
	 */
	public CtrlRichTextBox setFontSize(int nFntSize) {
		this.nFntSize = nFntSize;
		if (fnt_paint == null)
			fnt_paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		fnt_paint.setStyle(android.graphics.Paint.Style.FILL);
		fnt_paint.setSubpixelText(true);
		fnt_paint.setLinearText(true);
		fnt_paint.setTextSize(nFntSize);
		fnt_paint.setStrokeWidth(1);
		LINE_HEIGHT = nFntSize + 3;
		nLinePerPage = height / LINE_HEIGHT;
		if (txt != null) {
			setScene(nScene, true);
			recalcLayout();
		}
		return this;
	}

	public CtrlRichTextBox setDefaultColor(int f, int b) {
		nFGColor = f;
		nBGColor = b;
		return this;
	}

	public CtrlBase setBounds(int x, int y, int w, int h) {
		nLinePerPage = h / LINE_HEIGHT;
		super.setBounds(x, y, w, h);
		recalcLayout();
		return this;
	}

	public int getActualHeight() {
		return nTotalLine * LINE_HEIGHT;
	}

	/**
	 * Grows the height to fit every counted line plus 4 px, so 20 lines of 13 px give 264, and
	 * makes the scroll range equal to the view so nothing is left to scroll.
	 */
	public void AutoExpandHeight() {
		height = nTotalLine * LINE_HEIGHT + 4;
		nLinePerPage = height / LINE_HEIGHT;
		scroll.height = height;
		scroll.setScrollInfo(height, height, LINE_HEIGHT);
	}

	public void setNewText(TextFile txt, int nScene) {
		this.txt = txt;
		setScene(nScene, true);
	}

	public void return2Top() {
		scroll.AutoScrollTo(0);
		nSelect = 0;
	}

	public void move2End() {
		scroll.AutoScrollTo(nTotalLine * LINE_HEIGHT);
	}

	int _FilePos;

	/**
	 * With bReSeek the scene is read again; otherwise txt.nFilePos must already stand at the scene
	 * start. That position is kept in _FilePos and restored after counting and wrapping have moved
	 * it, because _paint, countMenu and getFirstXControlID all start from it.
	 */
	public synchronized void setScene(int nScene, boolean bReSeek) {
		this.nScene = nScene;
		if (bReSeek) {
			txt.readScene(nScene);
		}
		_FilePos = txt.nFilePos;
		nTotalLine = txt.countLine(txt.nFilePos);
		if (bAutoLineFeed) {
			// The wrapped line count replaces the raw one, so the scroll range matches what is
			// drawn at this width.
			nTotalLine = txt.doAutoLineFeed(fnt_paint, width, LINE_HEIGHT, 0, true, true);
		}
		txt.nFilePos = _FilePos;
		scroll.setScrollInfo(height, nTotalLine * LINE_HEIGHT, LINE_HEIGHT);
		scroll.setScrollPos(0);
		nSelect = 0;
		scroll.next = null;
		// Must follow the update of _FilePos, since the menu scan starts there.
		nMaxMenu = countMenu();

		invalidate();
	}

	// 서식 코드(&...&)를 제외한 문자열 반환
	public String toString() {
		StringBuffer strText = new StringBuffer(txt.readWholeSceneText());
		int pos, npos;
		// Each code is removed from its opening '&' to the next '&'. An unmatched '&' is removed
		// alone and the text after it kept, as _paint prints it.
		while ((pos = strText.indexOf("&")) >= 0) {
			npos = strText.indexOf("&", pos + 1);
			if (npos < 0)
				npos = pos;
			strText.delete(pos, npos + 1);
		}
		return strText.toString();
	}

	/**
	 * Reads the scene, expands its '%' placeholders with makeString and writes the result back
	 * over the scene's original range. The expansion stays in the TextFile itself, and setScene is
	 * called without rereading so that the scene start stays at fromPos.
	 */
	public synchronized void setNewText(TextFile txt, int nScene, int[] argc, String args[]) {
		this.txt = txt;
		txt.readScene(nScene);
		int fromPos = txt.nFilePos;
		_FilePos = fromPos;
		String strScene = txt.readWholeSceneText();
		int endPos = txt.nFilePos;
		String replaceTo = makeString(strScene, argc, args);
		txt.replace(replaceTo, fromPos, endPos);
		txt.nFilePos = fromPos;
		setScene(nScene, false);
	}

	public synchronized void addString(String strAdd) {
		txt.nFilePos = txt.nTotalChar;
		addString(strAdd, 0);
	}

	@Override
	public void setText(String strTitle) {
		clear();
		addString(strTitle, 0);
	}

	/**
	 * Once the text has been appended and nLimitLine is positive, surplus lines are removed: 12
	 * lines with a limit of 10 pass 2 to removeLine. Scene -1 is then read to show the result.
	 */
	public synchronized void addString(String strAdd, int nLimitLine) {
		// Appended at the end, as addString(strAdd): setScene leaves the read position at the start.
		txt.nFilePos = txt.nTotalChar;
		txt.setText(strAdd, true);
		if (nLimitLine > 0) {
			int nLine = txt.countLine(0);
			if (nLine > nLimitLine) {
				txt.removeLine(nLine - nLimitLine);
			}
		}
		setScene(-1, true);
	}

	/**
	 * Resets the scene start to 0 so the next append is shown from the top of the emptied text.
	 */
	public void clear() {
		txt.clear();
		_FilePos = 0;
	}

	/**
	 * Turns '<' into &,& and '>' into &.& so that user text cannot end the menu and &X scans,
	 * which stop at '<'; _paint draws these two codes back as the brackets.
	 */
	static public String makeSafeString(String strLine) {
		int nLen = strLine.length();
		String strRtn = "";
		char c;
		for (int i = 0; i < nLen; i++) {
			c = strLine.charAt(i);
			switch (c) {
			case '<':
				strRtn += "&,&";
				break;
			case '>':
				strRtn += "&.&";
				break;
			default:
				strRtn += c;
				break;
			}
		}
		return strRtn;
	}

	/**
	 * Expands placeholders: %% gives '%', while %d n and %s n insert argc[n] or args[n] and insert
	 * nothing when n is out of range. %T inserts the current 12-hour time with a morning or
	 * afternoon word. After a code, reading resumes past the next '%', so "%d1%" with argc {5, 7}
	 * gives "7".
	 */
	static public String makeString(String strLine, int[] argc, String[] args) {
		Calendar cal;
		int nLen = strLine.length();
		String strRtn = "";
		char c;
		for (int i = 0; i < nLen; i++) {
			c = strLine.charAt(i);
			if (c == '%') {
				// A '%' as the last char is kept as it is, as an unknown code.
				c = i + 1 < nLen ? strLine.charAt(i + 1) : 0;
				switch (c) {
				case '%':
					strRtn += '%';
					break;
				case 'd':
					int j = pickNumber(strLine, i + 2);
					if (argc != null && argc.length > j) {
						strRtn += argc[j];
					}
					break;
				case 's':
					j = pickNumber(strLine, i + 2);
					if (args != null && args.length > j) {
						if (args[j] != null)
							strRtn += args[j];
					}
					break;
				case 'T':
					cal = Calendar.getInstance();
					strRtn += (cal.get(Calendar.AM_PM) == 0 ? "오전" : "오후") + " " + ((j = cal.get(Calendar.HOUR)) < 10 ? "0" : "")
							+ j + ":" + ((j = cal.get(Calendar.MINUTE)) < 10 ? "0" : "") + j;
					break;
				// Chooses between the two characters after %E by whether the last output
				// character, read as a Hangul syllable, has a final consonant, that is whether
				// (code - 0xAC00) % 28 is above 0. If so it takes the character at i+2; otherwise
				// it takes the one at i+3 unless that is the closing '%'.
				case 'E':
					if (((strRtn.charAt(strRtn.length() - 1) - 0xac00) % 28) > 0)
						strRtn += strLine.charAt(i + 2);
					else {
						c = strLine.charAt(i + 3);
						if (c != '%')
							strRtn += c;
					}
					break;
				default:
					strRtn += '%';
					// An unknown code keeps the '%', and the next character is handled normally on
					// the following pass.
					continue;
				}
				// Skip to the closing '%' of the code; the loop's i++ then resumes after it. If no
				// closing '%' exists, the code runs to the end of the text.
				i = strLine.indexOf('%', i + 1);
				if (i < 0)
					break;
			} else
				strRtn += c;
		}
		return strRtn;
	}

	/**
	 * Reads decimal digits from nPos until a non-digit or the end of the text, where the caught
	 * exception ends the loop. A '-' sets the sign while the value is still 0, and no digits give
	 * 0; for example, "&F12&" read from index 2 gives 12.
	 */
	public static int pickNumber(String strText, int nPos) {
		int nNumber = 0, plus = 1;
		char c;
		try {
			while (true) {
				c = strText.charAt(nPos++);
				if (nNumber == 0 && c == '-')
					plus = -1;
				else if (c >= '0' && c <= '9') {
					nNumber *= 10;
					nNumber += c - '0';
				} else
					break;
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return nNumber * plus;
	}

	/**
	 * Parses hex digits up to the next '&', so "&fff0000&" read from index 2 gives 0xff0000; with
	 * no closing '&' the substring throws and 0 is returned.
	 */
	public static int pickHexNumber(String strText, int nPos) {
		int nEPos = strText.indexOf('&', nPos);
		int i = 0;
		try {
			i = Integer.parseInt(strText.substring(nPos, nEPos), 16);
		} catch (IndexOutOfBoundsException e) {
		}
		return i;
	}

	/**
	 * Returns the trimmed text from pos up to the first '&', newline or the end of the string; pos
	 * must be inside the string.
	 */
	public static String pickString(String strText, int pos) {
		int start = pos, end = strText.length();
		char ch;
		do {
			ch = strText.charAt(pos);
			if (ch == '&' || ch == '\n')
				break;
		} while (++pos < end);
		return strText.substring(start, pos).trim();

	}

	/**
	 * Measures only the part before the first '&', '<' or newline; menu buttons use it to size
	 * themselves to their title.
	 */
	float _getPixelWidth(String strText) {
		int i;
		char c;
		for (i = 0; i < strText.length(); i++) {
			c = strText.charAt(i);
			if (c == '&' || c == '<' || c == '\n')
				break;
		}
		return GameView.mGameCanvas.getStringPixelLength(strText.substring(0, i));
	}

	public static float getLinePixelWidth(String strText, int pos, boolean bEscaped) {
		return getLinePixelWidth(GameView.mGameCanvas, strText, pos, strText.length(), bEscaped);
	}

	/**
	 * Sums character widths from pos1 up to the first newline, switching the escaped state at each
	 * '&' so the text of a code adds nothing. The codes &&, &,& and &.& add one character width,
	 * &s n& adds n, &|& adds 2, and &t& ends the measurement. Callers pass bEscaped true when pos1
	 * lies inside a code, as the &c and &C centering does.
	 */
	public static float getLinePixelWidth(Graphics g, String strText, int pos1, int pos2, boolean bEscaped) {
		float dx = 0;
		char ch;
		for (int i = pos1; i < pos2; i++) {
			ch = strText.charAt(i);
			if (ch == '&') {
				if (!bEscaped)
					bEscaped = true;
				else
					bEscaped = false;
				if (bEscaped) {
					switch (strText.charAt(i + 1)) {
					case '-':
						break;
					case '.':
					case '&':
					case ',':
						dx += g.getCharPixelLength(ch);
						break;
					case 's':
						dx += pickNumber(strText, i + 2);
						break;
					case '|':
						dx += 2;
						break;
					case 't':
						return dx;
					}
				}
			} else if (!bEscaped) {
				if (ch == '\n')
					return dx;
				dx += g.getCharPixelLength(ch);
			}
		}
		return dx;
	}

	/**
	 * A disabled bar is a grey rounded box whose border turns black when selected. An enabled bar
	 * is drawn from images, a left cap, a right cap and a middle tile repeated every 10 px inside
	 * a clip, with the image index raised by 3 when selected.
	 */
	public static void drawBar(Graphics g, int x, int y, int w, boolean bSelect, boolean bEnable) {
		if (!bEnable) {
			g.setColor(0xD0D0D0);
			g.fillRoundRect(x, y, w - 2, 20.0f);
			g.setColor((bSelect ? 0 : 0xa0a0a0));
			g.drawRoundRect(x, y, w - 2, 20.0f);
			g.setColor(0xD0D0D0);
		} else {
			int d, t;
			if (bSelect)
				t = 3;
			else
				t = 0;
			png.drawGeneralImage(g, "imgCommon", t, x, y, 20);
			png.drawGeneralImage(g, "imgCommon", t + 2, x + w, y, 24);
			g.reserveClip();
			g.clipRect(x + 4, y, w - 10, 22);
			for (d = 4; d < w - 6; d += 10) {
				png.drawGeneralImage(g, "imgCommon", t + 1, x + d, y, 20);
			}
			g.recoverClip();
		}
	}

	/**
	 * Leaves the fill color set as the current color after drawing the black outline.
	 */
	public static void drawiBar(Graphics g, int x, int y, int w, int h, boolean bSelect) {
		int nColor;
		if (bSelect)
			nColor = 0xff942b;
		else
			nColor = 0;
		g.fillTitleRect(x + 2, y + 1, w - 4, h - 2, nColor);
		g.setColor(0);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(nColor);
	}

	/**
	 * A one-line form of the painter that applies only color codes and && and returns the width
	 * drawn, so callers can keep drawing after it.
	 */
	public static float drawColorString(Graphics g, String strLine, float x, float y) {
		int s = 0, e = 0, nC, nLastFGColor, nLastBGColor, nNext;
		float dx = 0;
		nLastFGColor = g.getFontFgColor();
		nLastBGColor = g.getFontBgColor();
		while ((s = strLine.indexOf('&', s)) != -1) {
			if (s > 0)
				// 서식 코드 앞의 일반 문자열 출력
				dx += g.drawString(strLine.substring(e, s), x + dx, 10 + y, 134);
			switch (strLine.charAt(s + 1)) {
			case 'F':
				nC = pickNumber(strLine, s + 2);
				if (nC > 15)
					g.setFontFgColor(nLastFGColor);
				else
					g.setFontFgColor(registerdColor[nC]);
				break;
			case 'f':
				nC = pickHexNumber(strLine, s + 2);
				g.setFontFgColor(nC);
				break;
			case 'B':
				nC = pickNumber(strLine, s + 2);
				if (nC > 15)
					g.setFontBgColor(nLastBGColor);
				else if (nC < 0) {
					g.setFontBgColor(nC);
				} else
					g.setFontBgColor(registerdColor[nC]);
				break;
			case 'b':
				nC = pickHexNumber(strLine, s + 2);
				g.setFontBgColor(nC);
				break;
			case '&':
				dx += g.drawString("&", x + dx, 10 + y, 6);
				break;
			}
			// Moves past the code's closing '&'; if there is none, only the opening '&' is skipped
			// and the rest prints as text.
			nNext = strLine.indexOf('&', s + 1);
			if (nNext == -1)
				nNext = s;
			e = s = nNext + 1;
		}
		if (e == 0) // 서식 코드가 없으면 문자열 전체 출력
			dx += g.drawString(strLine, x + dx, 10 + y, 134);
		else
			dx += g.drawString(strLine.substring(e), x + dx, 10 + y, 134);
		return dx;
	}

	/**
	 * The font size is switched only when it differs, and it is put back afterwards so shared
	 * graphics state is left unchanged.
	 */
	public void OnPaint(Graphics g) {
		float _fs = g.getFontSize();
		if (_fs != nFntSize)
			g.setFontSize(nFntSize);
		g.setFontColor(nFGColor, nBGColor);
		_paint(g, (int) (-scroll.getScrollPosMotion()));
		if (_fs != nFntSize)
			g.setFontSize(_fs);
	}

	/**
	 * y is the top of the first line and is negative when scrolled. dx tracks the x offset within
	 * a line as each code is handled in order, and xIndent and yIndent set by codes carry over to
	 * the lines that follow.
	 */
	public void _paint(Graphics g, int y) {
		int s = 0;
		int e = 0;
		int dh;
		int nMenuType = 0;
		float dx;
		int nMenu = 0;
		int nNext;
		if (nSelect == -1)
			nSelect = 0;

		int nLastFGColor = g.getFontFgColor();
		int nLastBGColor = g.getFontBgColor();
		int nC;
		// Hides every menu button first; only the menus reached in this pass are drawn again
		// through OnEmbededDraw.
		hideMenus();
		// A negative background color means no fill.
		if (nLastBGColor >= 0) {
			g.setColor(nLastBGColor);
			g.fillRect(0, 0, width, height);
		}
		// Each paint rereads from the scene start, so the read position left by an earlier pass
		// does not matter.
		txt.nFilePos = _FilePos;

		int xIndent = 0, yIndent = 0;

		String strLine;
		while (y < height) {
			s = 0;
			e = 0;
			dx = 0;
			dh = LINE_HEIGHT / 2;

			strLine = txt.readNextLine();
			if (strLine == null)
				break;
			// The indent lasts while the remaining yIndent exceeds one line. With yIndent 40 and
			// LINE_HEIGHT 13, the next three lines see 27, 14 and 1, and the line after that
			// resets both indents.
			if (yIndent > LINE_HEIGHT)
				yIndent -= LINE_HEIGHT;
			else {
				xIndent = yIndent = 0;
			}
			while ((s = strLine.indexOf('&', s)) != -1) {
				// Text before a code is skipped when the whole line lies above the top edge.
				if (s > 0 && e < s && y > -LINE_HEIGHT) {
					// 서식 코드 앞의 일반 문자열 출력
					dx += g.drawString(strLine.substring(e, s), xIndent + dx, y + dh, 6);
				}
				switch (strLine.charAt(s + 1)) {
				case 's':
					nC = pickNumber(strLine, s + 2);
					if (nC == 0)
						dx = width - 1;
					else
						dx += nC;
					break;
				case 'X':
					nC = pickNumber(strLine, s + 2);
					CtrlBase ctrl = getChildByID(nC + CTRL_ID);
					if (ctrl != null) {
						if (ctrl.width == 0)
							ctrl.setBounds(0, 0, width - (int) dx - xIndent, ctrl.height);
						ctrl.bVisible = ctrl.OnEmbededDraw(g, (int) dx + xIndent, y);
					}
					break;
				case 't':
					// A bare &t& moves to the next stop every 4 Hangul widths: with a width of 12
					// and dx 50, (int)(50/48)+1 = 2 gives 96. &t n& jumps to n widths.
					if (strLine.charAt(s + 2) == '&')
						dx = ((int) (dx / (g.HANFONT_WIDTH * 4)) + 1) * 4 * g.HANFONT_WIDTH;
					else {
						nC = pickNumber(strLine, s + 2);
						dx = nC * g.HANFONT_WIDTH;
					}
					break;
				case 'c':
					// Centers the rest of the line within n Hangul widths from dx, or within the
					// remaining width when n is 0.
					nC = pickNumber(strLine, s + 2) * g.HANFONT_WIDTH;
					if (nC == 0)
						nC = width - (int) dx;
					dx += (nC - getLinePixelWidth(strLine, s + 2, true)) / 2;
					break;
				case 'C':
					dx = (width - getLinePixelWidth(strLine, s + 2, true)) / 2;
					break;
				case 'E':
					dx = width - pickNumber(strLine, s + 2) * g.HANFONT_WIDTH;
					break;
				// The cases fall through, so P, A, a, M and m give menu types 4, 3, 2, 1 and 0.
				// Every menu code takes the next button in order, and its title runs from the
				// code's closing '&' to the next '&'.
				case 'P':
					nMenuType++;
				case 'A':
					nMenuType++;
				case 'a':
					nMenuType++;
				case 'M':
					nMenuType++;
				case 'm':
					CtrlButton btn = (CtrlButton) getChildByID(CtrlRichTextBox.BTN_ID + nMenu);
					btn.nDefaultKey = pickNumber(strLine, s + 2);
					s = strLine.indexOf('&', s + 1) + 1;
					e = strLine.indexOf('&', s);
					if (e < 0)
						e = strLine.length();
					int bx = ((int) dx) + xIndent - 4;
					int by = y - (int) (LINE_HEIGHT * 0.25f);
					btn.height = (int) (LINE_HEIGHT * 1.5f);

					btn.strTitle = strLine.substring(s, e);
					btn.width = (int) (_getPixelWidth(btn.strTitle) + 8);

					// Type 2 widens the button by its number and moves dx back by the same amount
					// that is added again below, so the title is then drawn as ordinary text over
					// the button. Types 4 and 3 make the button span the rest of the width and two
					// lines high; type 4 also turns plain, so its title is printed as text one
					// line lower.
					switch (nMenuType) {
					case 2:
						btn.width += btn.nDefaultKey;
						dx -= btn.width - 8;
						e = s;
						break;
					case 4:
						btn.bPlain = true;
						dh = LINE_HEIGHT;
					case 3: // line or plain
						bx += 4;
						by = y;
						btn.width = width - ((int) dx + xIndent);
						btn.height = LINE_HEIGHT * 2;
						break;
					}
					if (btn.bPlain) {
						btn.strTitle = null;
						e = s;
					} else
						dx += btn.width - 8;
					s = e;
					btn.OnEmbededDraw(g, bx, by);

					nMenuType = 0;
					nMenu++;
					// Skips the normal code skipping, since s already points at the end of the
					// title.
					continue;
				case '&':
					dx += g.drawString("&", xIndent + dx, y + dh, 6);
					break;
				case ',':
					dx += g.drawString("<", xIndent + dx, y + dh, 6);
					break;
				case '.':
					dx += g.drawString(">", xIndent + dx, y + dh, 6);
					break;
				case 'F':
					nC = pickNumber(strLine, s + 2);
					if (nC > 15)
						g.setFontFgColor(nLastFGColor);
					else
						g.setFontFgColor(registerdColor[nC]);
					break;
				case 'f':
					nC = pickHexNumber(strLine, s + 2);
					g.setFontFgColor(nC);
					break;
				case 'B':
					nC = pickNumber(strLine, s + 2);
					if (nC > 15)
						g.setFontBgColor(nLastBGColor);
					else if (nC < 0) {
						g.setFontBgColor(nC);
					} else
						g.setFontBgColor(registerdColor[nC]);
					break;
				case '|':
					g.setColor(g.getFontFgColor());
					g.drawLine((int) dx + xIndent, y, (int) dx + xIndent, y + LINE_HEIGHT - 1);
					dx += 2;
					break;
				case 'L':
					nC = pickNumber(strLine, s + 2);
					g.setColor(g.getFontBgColor());
					// Fills n px with the background color, or the full control width when n is 0
					// or less.
					g.fillRect((int) dx + xIndent, y, (nC <= 0 ? width : nC), LINE_HEIGHT);
					break;
				case 'l':
					g.drawGradientVLine(0, y + LINE_HEIGHT / 2, width, 0, 0, 0xffffff);
					break;
				case 'H':
					nC = pickNumber(strLine, s + 2);

					if (nC <= 0) {
						nC = width - (int) dx - xIndent;
						g.drawGradientHLine((int) dx + xIndent, y, nC, 3, 0, 0xffffff, 1);
					} else
						g.drawGradientHLine((int) dx + xIndent, y, nC, 3, 0, 0xffffff, 1);
					break;
				case '_':
					nC = pickNumber(strLine, s + 2);
					g.setColor(g.getFontFgColor());
					g.drawLine((int) dx + xIndent, y + LINE_HEIGHT, (nC <= 0 ? width : g.HANFONT_WIDTH * nC), y + LINE_HEIGHT);
					break;
				case '-':
					g.drawGradientVLine((int) dx + xIndent, y + LINE_HEIGHT / 2, width - ((int) dx + xIndent), 0, 0, 0xffffff, 1);
					break;
				case 'o':
					nC = pickNumber(strLine, s + 2);
					if (nC < 1)
						nC = 1;
					g.setColor(g.getFontBgColor());
					// n below 10 gives a box n lines high reaching the right edge; otherwise it is
					// n/10 px wide and n%10 lines high. For example, 2003 with LINE_HEIGHT 13
					// gives 200 by 38 px.
					if (nC < 10)
						g.fillRoundRect((int) dx + xIndent, y, width - xIndent - (int) dx, (int) (LINE_HEIGHT * (float) nC - 1));
					else
						g.fillRoundRect((int) dx + xIndent, y, nC / 10, (int) (LINE_HEIGHT * (float) (nC % 10) - 1));
					break;
				case 'Q':
					nC = pickNumber(strLine, s + 2);
					if (nC < 1)
						nC = 1;
					if (nC < 10)
						g.drawPopupBox((int) dx + xIndent, y, width - (int) dx - xIndent - 4, (int) (LINE_HEIGHT * (float) nC - 1));
					else
						g.drawPopupBox((int) dx + xIndent, y, nC / 10, (int) (LINE_HEIGHT * (float) (nC % 10) - 1));
					break;
				case 'h':
					xIndent = pickNumber(strLine, s + 2);
					break;
				case 'v':
					yIndent = pickNumber(strLine, s + 2);
					break;
				// With no horizontal indent a vertical line is drawn; otherwise a popup box
				// xIndent wide is drawn and the indent grows by 4 to clear its edge.
				case 'V':
					yIndent = pickNumber(strLine, s + 2);
					if (xIndent == 0)
						g.drawGradientVLine((int) dx, y, 4, yIndent, 0, 0xffffff, 1);
					else {
						g.drawPopupBox((int) dx, y, xIndent, yIndent);
						xIndent += 4;
					}
					break;
				case 'G':
					nC = pickNumber(strLine, s + 2);
					// The code number selects image group n/100 and index n%100, drawn at half
					// size; &g instead forces the image to xIndent by yIndent.
					Image img = png.prepareImages(nC / 100, nC % 100);
					img.zoom(0.5f, 0.5f);
					if (y > -img.getHeight())
						g.drawImage(img, (int) dx + xIndent, y, 20);
					break;
				case 'g':
					nC = pickNumber(strLine, s + 2);
					img = png.prepareImages(nC / 100, nC % 100);
					img.forceSize(xIndent, yIndent);
					if (y > -img.getHeight())
						g.drawImage(img, (int) dx + xIndent, y, 24);
					break;
				}
				nNext = strLine.indexOf('&', s + 1);
				if (nNext == -1)
					nNext = s;
				e = s = nNext + 1;
			}
			// 서식 코드가 없으면 문자열 전체, 있으면 마지막 코드 뒤의 나머지 출력
			if (e == 0)
				g.drawString(strLine, xIndent + dx, y + dh, 6);
			else
				g.drawString(strLine.substring(e), xIndent + dx, y + dh, 6);
			y += LINE_HEIGHT;
		}
		g.setFontColor(nLastFGColor, nLastBGColor);
	}

	private void hideMenus() {
		for (int i = 0; i <= nMaxMenu; i++) {
			getChildByID(BTN_ID + i).bVisible = false;
		}
	}

	/**
	 * Scans the scene and then adds n+1 buttons with IDs BTN_ID to BTN_ID+n, each sending its
	 * clicks to eventHandler.
	 */
	private int countMenu() {
		int n = countMenu(txt.nTotalChar);
		this.removeChildren(CtrlRichTextBox.BTN_ID, CtrlRichTextBox.BTN_ID);
		for (int i = 0; i <= n; i++)
			((CtrlButton) addChild(new CtrlButton())).registerClickHandler(eventHandler).setID(BTN_ID + i).setProperty(false, true);
		return n;
	}

	// 현재 장면의 마지막 메뉴 인덱스 반환 (메뉴가 없으면 -1)
	private int countMenu(int nEndPos) {
		int nMenu = -1;
		char ch;
		// The scan stops at '<' and jumps over each code to its closing '&' in one step, so code
		// arguments are never counted as text.
		for (int i = _FilePos; i < nEndPos; i++) {
			ch = txt.strText.charAt(i);
			{
				switch (ch) {
				case '<':
					return nMenu;
				case '\n':
					break;
				case '&':
					ch = txt.strText.charAt(i + 1);
					if (ch == 'm' || ch == 'M' || ch == 'a' || ch == 'A' || ch=='P')
						nMenu++;
					i = txt.strText.indexOf("&", i + 1);
					if (i < 0) {
						return nMenu;
					}
					break;
				}
			}
		}
		return nMenu;
	}

	int _xFP;

	/**
	 * Together with getNextXControlID this walks the &X n& codes from the scene start, returning
	 * each nonzero n in turn and 0 at '<', at the end of the text or at an unclosed code. _xFP
	 * keeps the cursor between calls.
	 */
	public int getFirstXControlID() {
		_xFP = _FilePos;
		return getNextXControlID();
	}

	public int getNextXControlID() {
		int i = 0;
		int nID = 0;
		while (_xFP < txt.nTotalChar) {
			char ch = txt.strText.charAt(_xFP);
			switch (ch) {
			case '<':
				return i;
			case '&':
				if (txt.strText.charAt(_xFP + 1) == 'X') {
					nID = pickNumber(txt.strText.toString(), _xFP + 2);
				}
				_xFP = txt.strText.indexOf("&", _xFP + 1);
				if (_xFP < 0) {
					return i;
				}
				if (nID != 0) {
					_xFP++;
					return nID;
				}
			}

			_xFP++;
		}
		return i;
	}

	/**
	 * nIndex is a menu index counted for the current scene.
	 */
	public void enableMenu(int nIndex, boolean bEnable) {
		getChildByID(BTN_ID + nIndex).bDisabled = !bEnable;
	}

	// nNewSelect번째 메뉴 선택될 때
	public boolean OnSelChange(int nNewSelect) {
		nSelect = nNewSelect;
		invalidate();
		return true;
	}

	/**
	 * A press inside the control makes it the drag anchor and holds the scroll bar at py; drags
	 * then move the scroll bar, and release clears the anchor.
	 */
	public boolean pointerPressed(int px, int py) {
		boolean bConsumed = true;
		if (inRect(px, py)) {
			GameView.setDraggingAnchor(this);
			scroll.hold(true, py);
			invalidate();
		} else {
			bConsumed = false;
		}
		return bConsumed;
	}

	public boolean pointerDragged(int px, int py) {
		boolean bConsumed;
		if (GameView.IsDragging(this)) {
			scroll.setScrollPosMotion(py);
			invalidate();
			bConsumed = true;
		} else {
			bConsumed = false;
		}
		return bConsumed;
	}

	public boolean pointerReleased(int px, int py) {
		boolean bConsumed = false;
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			scroll.hold(false, py);
			invalidate();
			bConsumed = true;
		}
		return bConsumed;
	}
}
