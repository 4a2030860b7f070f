/*
 * Loads euc-kr scene text from assets (a language folder first, then the default folder) or from a
 * stream, turns CRLF into LF and makes sure the text ends with a newline. A single cursor,
 * nFilePos, is shared by every reader: readScene finds a header of the form '<' number, then
 * '+'-separated numbers, stores those numbers in arg and moves the cursor to the next line.
 * readNextLine or readWholeSceneText then read the body up to the next '<'. doAutoLineFeed
 * measures the body with a Paint to count or insert line breaks, and reads '&' escape commands
 * along the way.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class TextFile
{
	public static final int TYPE_DLG	= 0;
	public static final int TYPE_MISC	= 1;
	public static final int TYPE_TALK	= 2;
	public static final int TYPE_HELP	= 3;

	/**
	 * Indexed by the TYPE_ constants, so its order must match them.
	 */
	static String[]	strType = {"txtDlg/", "txtMisc/", "txtTalk/", "txtHelp/"};

	public int		nParamCount;
	/**
	 * When true, findScene returns the first matching scene; when false it collects every match in
	 * arg and picks one at random.
	 */
	boolean			bQuickSearch = true;
	/**
	 * Cursor into strText, moved as a side effect by getLong, moveTo, locate, findScene and the
	 * read methods.
	 */
	int				nFilePos;
	public StringBuffer		strText = null;
	/**
	 * Must equal strText.length() after each edit, since the scanning loops stop at it rather than
	 * at the real length.
	 */
	public int				nTotalChar;

//	보조정보...
	private long[]	arg = new long [30];		

	public void create() {	//	no input
		strText		= new StringBuffer();
		nTotalChar	= 0;
		nFilePos	= 0;
	}

	/**
	 * Reads available() bytes in one call and decodes them as euc-kr; on any exception it logs and
	 * returns false without touching the cursor or the count.
	 */
	public boolean read(String strFileName) {
		try {
			InputStream is = GameView.mContext.getAssets().open(strFileName);
			int nLen = is.available();
			byte buffer [] = new byte[nLen];
			is.read(buffer);
			is.close();
			strText = new StringBuffer(new String(buffer, 0, nLen, "euc-kr"));
			Dos2Unix();
		} catch (Exception e) {
			Log.d("TextFile", "Error openning file " + strFileName);
			return false;
		}

		getTextInfo();
		nFilePos	= 0;
		return true;
	}

	/**
	 * Deletes only the '\r' of each CRLF pair; p++ restarts the search after the kept '\n'. For
	 * example "a\r\nb" becomes "a\nb", and a lone '\r' is kept.
	 */
	public void Dos2Unix() {
		int p = 0;
		for (;;) {
			p = strText.indexOf("\r\n", p);
			if (p < 0)
				break;
			strText.deleteCharAt(p++);
		}
	}

	/**
	 * With language "ko", TYPE_TALK and fn 7 it tries "ko/txtTalk/7.txt" first; because ||
	 * short-circuits, "txtTalk/7.txt" is read only if that fails.
	 */
	public boolean read(int nType, int fn) {
		String strLocale = Locale.getDefault().getLanguage();
		String strFileName = strType[nType] + fn + ".txt";
		return read(strLocale + "/" + strFileName) || read(strFileName);
	}

	/**
	 * Reads until nToRead bytes arrive, the stream ends or a read throws, and decodes only the pos
	 * bytes actually read. Always returns true; if decoding throws, the previous text is kept.
	 */
	public boolean read(DataInputStream is, int nToRead, boolean bFilter) {
		byte	buffer[] = new byte[nToRead];
		int d = 0;
		int pos = 0;
		while (nToRead > 0) {
			try {
				d = is.read(buffer, pos, nToRead);
			} catch (Exception e) {
				d = -1;
			}
			if (d < 0)
				break;
			pos += d;
			nToRead -= d;
		}
		try {
			String strHttp = new String(buffer, 0, pos, "euc-kr");
			// Order matters: ';' becomes a newline before "&#59&" is turned into ';', so escaped
			// semicolons survive as literal characters.
			if (bFilter)
				strHttp = strHttp.replace("\r\n", "").replace(";", "\n").replace("&#47&", "/").replace("&#59&", ";").replace("&#60&", "<");
			strText = new StringBuffer(strHttp);
		} catch (Exception e) {
		}

		nFilePos	= 0;
		getTextInfo();
		return true;
	}

	public void clear() // No arguments
	{
		// Needs strText to be non-null, so create or read must run first.
		nTotalChar	= nFilePos	= 0;
		strText.setLength (0);
	}
	/**
	 * With bAdd false, clear resets the cursor to 0, so the new string replaces everything; with
	 * bAdd true it is inserted at the current cursor.
	 */
	public void setText (String strAdd, boolean bAdd)
	{
		if (bAdd == false)
			clear();

		strText.insert (nFilePos, strAdd);
		nTotalChar	= strText.length();
		getTextInfo();
	}

	public void refresh() // no arguments
	{
		nFilePos = 0;
	}

	/**
	 * Makes every line, including the last, end with '\n', which locate and readNextLine rely on;
	 * empty text stays empty.
	 */
	public void getTextInfo() // no arguments
	{
		nTotalChar	= strText.length();
		if (nTotalChar > 0 && strText.lastIndexOf ("\n") != nTotalChar-1)
		{
			strText.append ('\n');
			nTotalChar++;
		}
	}

	public int getIntArg(int nIndex) {
		return (int)arg[nIndex];
	}

	public long getLongArg(int nIndex) {
		return arg[nIndex];
	}

	/**
	 * Adds up every digit from nPos and skips other characters; a '-' anywhere makes the result
	 * negative. It stops at '+', '\n', '>' or '&' and leaves the cursor on that character; if none
	 * is found, the cursor is unchanged. For example "12>" gives 12 and "-3+4" gives -3.
	 */
	public long getLong(int nPos)
	{
		char	c;
		int		i;
		long	nValue	= 0;
		boolean	bNegative	= false;
		for (i=nPos; i<nTotalChar; i++)
		{
			c	= strText.charAt (i);
			if (c == '+' || c == '\n' || c == '>' || c == '&'){
				nFilePos	= i;
				break;
			}
			else if (c == '-')
				bNegative	= true;
			if (c >= '0' && c <= '9')
			{
				nValue	*= 10L;
				nValue	+= c - '0';
			}
		}
		if (bNegative == true)
			nValue	= -nValue;
		return nValue;
	}

	/**
	 * Reads only the leading digits and does not move the cursor; a non-digit first character
	 * gives 0. For example "12,x" gives 12.
	 */
	public int getParam (int nPos)
	{
		char	c;
		int		i;
		int		nValue	= 0;
		for (i=nPos; i<nTotalChar; i++)
		{
			c	= strText.charAt (i);
			if (c >= '0' && c <= '9')
			{
				nValue	*= 10;
				nValue	+= c - '0';
			}
			else
				break;
		}
		return nValue;
	}

	/**
	 * Searches only the current line. On a hit the cursor lands just after cKey; at a newline it
	 * lands on the character before it and returns false.
	 */
	boolean moveTo (char cKey)
	{
		char	c;
		int		i;
		for (i=nFilePos; i<nTotalChar; i++)
		{
			c	= strText.charAt (i);
			if (c == '\n')
			{	//	해당 Line 에서만 판독한다.
				nFilePos	= i-1;
				return false;
			}
			if (c == cKey)
			{
				nFilePos	= i+1;
				return true;
			}
		}
		nFilePos	= i;
		return false;
	}


	/**
	 * Returns the position of the scene's '<', -1 if nothing is found, or 0 for nScene below -1 or
	 * empty text. With -1 it checks only the next '<' after the cursor and accepts it when its
	 * number reads as 0 (a header with no digits also gives 0). Other values scan from the start.
	 * The non-quick path stores candidate positions in arg, the same array that holds scene
	 * parameters.
	 */
	public int findScene (int nScene)
	{
		int nLFPos	= 0;

		if (nScene < -1 || strText.length() == 0)
			return 0;
		else if (nScene == -1)
			nLFPos	= nFilePos;

		int nMaxRand = 0;	//	number of matching scenes collected for a random pick
		
		for (;;) {
			nLFPos	= strText.indexOf ("<", nLFPos);	//	새로운 SCENE 을 찾아야 한다.
			if (nLFPos < 0) {
				if (nMaxRand > 0) {
					Random rnd = new Random();
					// Seeds with the current time in milliseconds; Math.abs of the remainder gives
					// an index from 0 to nMaxRand-1.
					rnd.setSeed (Calendar.getInstance().getTime().getTime ());
					return (int)arg[Math.abs (rnd.nextInt() % nMaxRand)];
				}
				return -1;
			}
			++nLFPos;
			// Also moves nFilePos to the delimiter after the number.
			long nNextScene	= getLong (nLFPos);
			if (nScene == -1){
				if (nNextScene == 0)
					return nLFPos-1;
				else
					return -1;
			}
			if (nNextScene == nScene)
			{	//	first match, or remember it as a candidate
				if (bQuickSearch == true)
					return nLFPos-1;
				else
					arg[nMaxRand++] = nLFPos-1;
			}
		}
	}

	/**
	 * Moves the cursor to just after the nLine-th newline from the cursor, so values of 1 or less
	 * mean the next line; if there are too few newlines, the cursor does not move.
	 */
	private void locate (int nLine)
	{
		int	nLFPos	= nFilePos;
		int nCurLine = 0;
		
		for (;;)
		{
			nLFPos	= strText.indexOf ("\n", nLFPos);
			if (nLFPos < 0) {
				//	다른 이유로 끝장나버린 파일은 얌체처리해야지...
				return;
			}
			if (nLine <= ++nCurLine) {
				//	지금 row 수로 볼때 <row 이므로 nLine - 1 개의 '\n' 을 만난뒤 ...
				//	4라면 1,2,3 을 만난뒤 4번째 문자열부터이다.
				nFilePos	= nLFPos+1;
				return;
			}
			++nLFPos;
		}
	}

	/**
	 * Counts newlines from posFrom until the next '<' or the end of the text.
	 */
	public int countLine(int posFrom)
	{
		int nLine = 0;
		for (int i=posFrom; i<nTotalChar; ++i) {
			char	c = strText.charAt (i);
			if (c == '\n')
				++nLine;
			if (c == '<')
				break;
		}
		return nLine;
	}

	/**
	 * Deletes the first nLine lines from the start of the text, not from the cursor, and a value
	 * of 0 or less still removes one line; with too few newlines nothing is deleted. nFilePos is
	 * not adjusted.
	 */
	public void removeLine(int nLine)
	{
		int lFrom = 0;
		while (true)
		{
			lFrom = strText.indexOf ("\n", lFrom);
			if (lFrom < 0)
				return;
			++lFrom;
			if (--nLine <= 0) {
				strText.delete(0, lFrom);
				nTotalChar = strText.length();
				return;
			}
		}
	}

	public boolean readScene()
	{
		return readScene (-1);
	}

	/**
	 * Below -1 it only rewinds. Otherwise, a header "<12+3+-5>" traces as follows: moveTo stops
	 * after the first '+', getLong reads 3 and stops on the next '+', then reads -5 and stops on
	 * '>'. moveTo then hits the newline and returns false. The result is arg {3,-5}, nParamCount
	 * 2, and locate(1) moves to the body.
	 */
	public boolean readScene(int nScene)
	{
		nParamCount	= 0;
		if (nScene < -1)
	    	nFilePos	= 0;
		else
		{
			nFilePos	= findScene (nScene);
			if (nFilePos == -1) {// 이동불가능하다
				nFilePos = 0;
				return false;
			}
			else {
				// Cleared here because findScene may have left candidate positions in arg.
				for (int i = 0; i < arg.length; ++i)
					arg[i] = 0;
				while (true)
				{
					if (moveTo ('+') == false){	//	명령추출한다.
						break;
					}
					arg[nParamCount++]	= getLong (nFilePos);
				}
				locate (1);
			}
		}
		return true;
	}

	/**
	 * Keeps nTotalChar in step with the insert, since getTextInfo is not called here.
	 */
	public boolean	insertLineFeed (int nPos)
	{
		strText.insert (nPos, '\n');
		nTotalChar++;
		return true;
	}

	/**
	 * Counts the body's lines from the cursor up to '<' or the end, measuring each character with
	 * fnt. A nMaxRow of 0 means no limit; otherwise it stops once nLine passes nMaxRow. On
	 * overflow with bInsertLF it inserts '\n' and steps back, so the next pass counts that
	 * newline; without it, it counts a virtual break and measures the same character again.
	 */
	public int	doAutoLineFeed(Paint fnt, int nLimitWidth, int nLineHeight, int nMaxRow, boolean bInsertLF, boolean bAmperEscape)
	{
		int i;
		float	dx=0f;
		int		nLine=0;
		boolean	bEscaped	= false;
		int		xIndent	= 0;
		int		yIndent = 0;
        char[]	_szChar = new char[1];
		char	c;

		for (i=nFilePos; i<nTotalChar && (nMaxRow == 0 || nLine <= nMaxRow); i++) {
			c	= strText.charAt(i);
			if (c == '<')
				break;
			if (c == '\n'){
				dx = 0f;
				nLine++;
				yIndent -= nLineHeight;
				if (yIndent <= 0)
					xIndent	= 0;
			} else {
				// '&' toggles escape mode; the character after an opening '&' is a command, and
				// characters up to the closing '&' are skipped. For example "&t3&" sets dx to 3 *
				// HANFONT_WIDTH.
				if (bAmperEscape) {
					if (c == '&') {
						if (bEscaped == false)
							bEscaped	= true;
						else
							bEscaped	= false;
						if (bEscaped) {
							c = strText.charAt (i+1);
							switch (c) {
							// 'V' falls through into 'v', so it adds 4 to xIndent and also sets
							// yIndent.
							case 'V':
								xIndent	+= 4;
							case 'v':	// Vertical indent 걸어준다.
								yIndent	= getParam (i+2);
								break;
							case 't':
								dx = (float)getParam (i+2) * GameView.HANFONT_WIDTH;
								break;
							case 's':
								dx += getParam (i+2);
								break;
							case 'h':	// Horizontal indent 걸어준다.
								xIndent	= getParam (i+2);
								dx = 0f;
								break;
							// insertLineFeed(i++) puts '\n' before the '&' and keeps i on it; i+=2
							// then skips the 'n' and the closing '&', which is why bEscaped is
							// cleared here.
							case 'n':
								if (yIndent > 0) {	// 아직 덜 개행되었다면 한국행해준다.
									while (yIndent > 0) {
										if (bInsertLF)
											insertLineFeed (i++);
										yIndent	-= nLineHeight;
										nLine++;
									}
									dx = 0f;
									xIndent	= 0;
									yIndent	= 0;
									bEscaped = false;
									i+=2;
								}
								break;
							// Adds the width of the character after '&' as printed text.
							case '&':
							case ',':
							case '.':
								dx += fnt.measureText (strText, i+1, i+2);
								break;
							}
						}
						continue;
					}
					else if (bEscaped)
						continue;
				}
				_szChar[0] = c;
				dx += fnt.measureText (_szChar, 0, 1);
				if (xIndent + dx > nLimitWidth) {
					if (bInsertLF)
						insertLineFeed (i--);
					else {
						dx = 0f;
						nLine++;
						yIndent -= nLineHeight;
						if (yIndent <= 0)
							xIndent	= 0;
						--i;
					}
				}
			}
		}
		return nLine;
	}
    /**
     * Returns the text from the cursor up to the next '<' or the end, or null if that is empty,
     * and leaves the cursor on the '<'.
     */
    public String readWholeSceneText()
	{
		String	strRtn = null;
		int		i = strText.indexOf ("<", nFilePos);
		if (i < 0)
			i = strText.length();

		if (nFilePos < i)
			strRtn = strText.substring (nFilePos, i);
		nFilePos	= i;
		return strRtn;
	}

	/**
	 * Recounts nTotalChar through getTextInfo; the cursor is not adjusted.
	 */
	public void	replace (String txtScene, int fromPos, int endPos) {
		strText.replace(fromPos, endPos, txtScene);
		getTextInfo();
	}

	/**
	 * Returns the current line without its '\n' and moves the cursor past it. It returns null at
	 * the end, on a '<', or when a '<' comes before the line's newline, in which case the cursor
	 * stays put.
	 */
	public String readNextLine()
	{
		int		s = nFilePos;
		String	strRtn = null;
		int nNewScenePos;
		int nLFPos;

		if (nFilePos < nTotalChar && (strText.charAt (s) != '<')){
			nNewScenePos = strText.indexOf ("<", nFilePos);
			nLFPos = strText.indexOf ("\n", nFilePos);
			if (nLFPos >= 0){
				if (nNewScenePos >= 0 && nNewScenePos < nLFPos)
					return strRtn;
				else
					nFilePos	= nLFPos+1;
				strRtn = strText.substring (s, nLFPos);
			}
			else {//	끝장났다.
				nFilePos	= nTotalChar;
				strRtn = strText.substring (s);
			}
		}
		return strRtn;
	}
	
	public String toString() {
		return strText.toString();
	}
}
