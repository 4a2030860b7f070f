/*
 * Keeps a scrollable list of game rows, each pairing a "title\ncomment" string with an optional
 * record_ that holds a pair of moves, a long value and a 32-int board copy. addRecord and
 * addMessage add or reuse rows as play goes on. nRecordPosition is the ply cursor that getMove,
 * getNextValidMove, isCheckMated, isStalemate and the painter read. load and save write the rows
 * to a binary file whose first boolean must match the current board height, and the temp-record
 * methods use that format to keep a game file that can be resumed. An embedded CtrlEdit is drawn
 * inside the selected row and writes its text back through setComment.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlRecordList extends CtrlList {
	/**
	 * One row's game data: oneMove and strMove hold the first (bSide true) and second move of a
	 * pair, lparam is a caller value saved with the row, and U is an optional board snapshot of 32
	 * entries.
	 */
	public class record_ {
		public String strMove[] = new String[2];
		public int oneMove[] = {0, 0};
		long lparam;
		int U[] = null;
	}
	
	/**
	 * nRecordPosition counts plies. A move row whose nImgIndex is p covers plies p and p+1, so ply
	 * n is in slot n & 1 of the row with nImgIndex <= n < nImgIndex + 2.
	 */
	int nLastSelect = -1, nRecordPosition = 0;
	File fileDefault = null;
	boolean bOnLoadOperation = false;
	State state;
	CtrlEdit editComment;
	
	public CtrlRecordList(int nCellHeight, int nInitialSize, State state) {
		super(nCellHeight, nInitialSize);
		this.state = state;
		bTransparent = true;
		// Each live or finished edit rewrites only the comment part of the selected row.
		// pointerReleased returns false so that this list's own pointerReleased decides when
		// editing starts.
		editComment = new CtrlEdit(null, 255) {
			public boolean onEditDone(String strNew) {
				super.onEditDone(strNew);
				CtrlRecordList.this.setComment(nSelect, strNew);				
				return false;
			}
			
			public void onEditing(String strNew) { CtrlRecordList.this.setComment(nSelect, strNew); };
			
			@Override
			protected boolean pointerReleased(int px, int py) { return false; };
		};
		
		editComment.bMultiLine = true;
		editComment.setFontSize(12);
		editComment.strHint = GameView.getString(R.string.crl_msg_help);
		// Placeholder bounds; setBounds below resizes the box to the list width.
		editComment.setBounds(0, 0, 30, 30);
		// Kept hidden and disabled; it appears only through OnEmbededDraw in _paintLine.
		editComment.bVisible = false;
		editComment.bDisabled = true;
		editComment.bTransparent = false;
		this.addChild(editComment);
		
		nRecordPosition = 0;
	}
	
	/**
	 * Returns row 0's lparam when _temp_.tour loads, and 0 when the file is absent or OnLoad
	 * fails. An exception raised here outside OnLoad resets the title, rows and selection.
	 */
	public long loadTempRecord() {
		long lResult = 0;
		try {
			File file = GameView.mContext.getFileStreamPath("_temp_.tour");
			if (file.exists()) if (OnLoad(file, false)) {
				strTitle = getTitle(0);
				lResult = getlparam(0);
			}
		} catch (Exception e) {
			Log.e("wjc3", "loadTempRecord error-" + e.toString());
			strTitle = ""; line.clear(); nSelect = 0; updateScrollInfo(); /* reset records */
		}
		
		return lResult;
	}
	
	public void saveTempRecord(long lparam) {
		try {
			// The record is written to a side file and renamed over "_temp_.tour" only once
			// OnSave succeeds, so a failed write leaves the previous temp record in place.
			File file = GameView.mContext.getFileStreamPath("_temp_.bak"); /* rename later */
			// The value goes on row 0 before saving so that loadTempRecord can read it back
			// through getlparam(0).
			setlparam(0, lparam);
			if (!OnSave(file, false)) return;
			File orgFile = GameView.mContext.getFileStreamPath("_temp_.tour");
			file.renameTo(orgFile);
		} catch (Exception e) {
			Log.e("wjc3", "saveTempRecord error-" + e.toString());
		}
	}
	
	public static void deleteTempRecord() {
		File file = GameView.mContext.getFileStreamPath("_temp_.tour"); 
		file.delete(); 
	}
	
	/**
	 * Returns false on a height mismatch or on any logged exception. Only on success with
	 * bUpdateRecordTitle does it put the decoded file name into row 0's title and remember the
	 * file. The finally block closes the stream even when load throws.
	 */
	boolean OnLoad(File file, boolean bUpdateRecordTitle) {
		bOnLoadOperation = true;
		boolean bResult = false;		
		try {
			RandomAccessFile randomFile = new RandomAccessFile(file, "r");
			try {
				bResult = load(randomFile);
			} finally {
				randomFile.close();
			}
			
			if (bResult) {
				if (bUpdateRecordTitle) {
					strTitle = CtrlSaveLoad.getDecodedFileName(file);
					UpdateRecordTitle(0, strTitle);
					fileDefault = file;				
				}
			}			
		} catch (Exception e) { Log.d("WJC3", "File load error:" + e.toString()); }
		
		bOnLoadOperation = false;
    	return bResult;
    }
    
    /**
     * Reads fields in exactly the order save writes them. A row with tlen 0 keeps a null str.
     * strMove text is rebuilt from the move codes with state.MoveToString, and zero moves keep
     * null text.
     */
    boolean load(RandomAccessFile file) throws Exception {
    	synchronized(line) {	/* thread-safe */
    		line.clear();
    		file.seek(0);
    		boolean bChess = file.readBoolean();
    		// The list is already cleared at this point, so a file saved for the other board
    		// height leaves it empty.
    		if (bChess != (state.HEIGHT == 7)) return false;
    		int nTotalRow = file.readInt();
    		
    		while (nTotalRow-- > 0) {
    			RowElement r = new RowElement();
    			r.nImgIndex = file.readInt();
    			int tlen = file.readInt();
    			if (tlen > 0) {
    				StringBuffer msg = new StringBuffer(tlen);
    				while (tlen-- > 0) {
    					msg.append(file.readChar());
    				}
    				r.str = msg.toString();
    			}
    			
    			if (file.readBoolean()) {	/* do we have movements? */
    				record_ rec = new record_();
    				for (int i = 0;  i < 2; i++) {
    					rec.oneMove[i] = file.readInt();
    					if (rec.oneMove[i] != 0) rec.strMove[i] = state.MoveToString(rec.oneMove[i]);
    				}
    				rec.lparam = file.readLong();
    				if (file.readBoolean()) {				// do we have Board?
    					rec.U = new int[32];
    					for (int i = 0; i < 32; i++) rec.U[i] = file.readInt();
    				}
    				r.obj = rec;
    			}
    			line.add(r);
    		}
    		
    		nSelect = 0;
    		updateScrollInfo();
    		// OnSelChange runs for row 0 and then for the last row; for a file with zero rows the
    		// second call receives -1.
    		OnSelChange(0);
    		OnSelChange(line.size() - 1);
    		return true;
    	}
    }
    
    boolean OnSave(File file, boolean bUpdateRecordTitle) {
    	boolean bResult = false;
    	try {
			// save seeks to offset 0 before writing, so the stream position left by opening does
			// not matter.
			RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
			try {
				bResult = save(randomFile);
			} finally {
				randomFile.close();
			}
			if (bResult) {
				if (bUpdateRecordTitle) {
					strTitle = CtrlSaveLoad.getDecodedFileName(file);
					UpdateRecordTitle(0, strTitle);
					fileDefault = file;			
				}
			}
		} catch (Exception e) { Log.d("WJC3", "File save error:" + e.toString()); }
		
		return bResult;
    }
    
    /**
     * Layout: a boolean chess flag, an int row count, then for each row an int nImgIndex, an int
     * char count with two bytes per char, and a record flag. When the flag is set, two int moves,
     * a long lparam, a board flag and the 32 optional board ints follow. For example, a row with
     * nImgIndex 4, str "Hi\n" and no record takes 4+4+6+1 = 15 bytes.
     */
    boolean save(RandomAccessFile file) throws Exception {
    	file.seek(0);
    	file.writeBoolean(state.HEIGHT == 7);
    	file.writeInt(line.size());    	

    	for (RowElement r : line) {
    		file.writeInt(r.nImgIndex);
        	if (r.str != null) {
        		file.writeInt(r.str.length());
        		file.writeChars(r.str);
        	} else {
        		file.writeInt(0);
        	}
        	
        	record_ rec = (record_) r.obj;
        	if (rec != null) {
        		file.writeBoolean(true);
        		file.writeInt(rec.oneMove[0]);
        		file.writeInt(rec.oneMove[1]);
        		file.writeLong(rec.lparam);
        		if (rec.U != null) {
        			file.writeBoolean(true);
        			for (int i = 0; i < 32; i++) file.writeInt(rec.U[i]);
        		} else {
        			file.writeBoolean(false);
        		}
        	} else {
        		file.writeBoolean(false);
        	}
    	}
    	
    	return true;
    }
    
    /* override */
    public CtrlBase setBounds(int x, int y, int w, int h) {
    	// The comment box spans the list width less 12, at height 27, the same 27 pixels that new
    	// rows reserve for it when expanded.
    	editComment.setBounds(0, 0, w - 12, 27);
    	return super.setBounds(x, y, w, h);
    };
    
    public void updateScrollInfo() {
    	getActualHeight();
    	scroll.setScrollInfo(this.height, yTotal, 0);		// update scroll info
    	invalidate();
    }
    
    /**
     * Counts move slots with a code greater than zero across all rows, so a full pair adds 2. The
     * result serves as the ply count for getNextValidMove, isCheckMated and smartInsert.
     */
    public synchronized int countValidMoveRecord() {
    	int n = 0;
    	synchronized(line) {
    		for (RowElement r : line) {
    			if (r.obj != null) for (int i = 0; i < 2; i++) {
    				if (((record_) r.obj).oneMove[i] > 0) n++;	
    			}
    		}
    	}
    	
    	return n;
    }
    
    public boolean isValidPosition(int nPos) { return getMove(nPos) != 0; }
    
    /**
     * Returns slot pos & 1 of the first move row covering ply pos, or 0 when none does. For
     * example, pos 5 matches the row with nImgIndex 4 and yields its oneMove[1].
     */
    private int getMove(int pos) {
    	synchronized(line) {
    		for (RowElement cr : line) {
    			if ((cr.obj != null) && (cr.nImgIndex <= pos) && ((cr.nImgIndex + 2) > pos)) return ((record_)cr.obj).oneMove[pos & 1];
    		}
    	}
    	return 0;
    }
    
    /**
     * nPrev is an offset from the replay cursor and may be negative.
     */
    public int getPrevMove(int nPrev) { return getMove(nRecordPosition + nPrev); }
    
    public int getNextValidMove() {
    	// Returns the move at the cursor and then advances it. Once the cursor reaches the count
    	// of positive slots, it returns 0 and stays put.
    	return (nRecordPosition < countValidMoveRecord() ? getMove(nRecordPosition++) : 0);
    }
    
    /**
     * Cuts history after the cursor. At an odd cursor the second slot of the covering row is
     * cleared, and the first move row that starts past the cursor is removed together with every
     * row after it. nDeletePos follows the row index, text rows included. For example, with the
     * cursor at 3 and rows 0, 2, 4, row 2 loses its second move and row 4 onward goes.
     */
    public void invalidateMoveAfter() {
    	int nDeletePos = 0;
    	for (RowElement cr : line) {
    		if (cr.obj != null) {
    			record_ rec = (record_) cr.obj;
	    		if ((nRecordPosition & 1) == 1) if (cr.nImgIndex <= nRecordPosition) if ((cr.nImgIndex + 2) > nRecordPosition) {
	    			rec.oneMove[1] = 0; rec.strMove[1] = null;
	    		}
	    		
	    		if (cr.nImgIndex > nRecordPosition) {
	    			while (nDeletePos < line.size()) line.remove(nDeletePos);
	    			// Returning right after the removal keeps the for-each iterator from advancing
	    			// over a changed list.
	    			updateScrollInfo();
	    			return;
	    		}
    		}
    		nDeletePos++;
    	}
    }
    
    /**
     * Reuses the move row that covers the cursor if its first slot is filled: it truncates
     * everything after the cursor and clears the row's text. Otherwise it appends a row, passing
     * the current positive-slot count to addLine.
     */
    private synchronized RowElement smartInsert() {
    	for (RowElement r : line) {
    		if (r.obj != null) if (r.nImgIndex <= nRecordPosition) if ((r.nImgIndex + 2) > nRecordPosition) {
    			// now check
    			record_ rec = (record_) r.obj;
    			if (rec.oneMove[0] != 0) { invalidateMoveAfter(); r.str = null; return r; };
    		}
    	}
    	
    	return addLine(countValidMoveRecord(), null, null, null);
    }
    
    /**
     * With bSide true, a pair is started in slot 0 and the cursor moves to the row's second ply.
     * With false, slot 1 of the covering or a new row is filled and the cursor moves past the row.
     * For example, white on a new row 6 sets the cursor to 7, and black's reply then finds row 6
     * and sets it to 8.
     */
    synchronized RowElement addRecord(boolean bSide, int oneMove, String strOneMove) {    
    	// save one record and move status
    	// go for compact data in record
    	int nMoveIndex = (bSide ? 0 : 1);
    	RowElement r;
    	record_ rec;
    	if (bSide) {	/* creation */
    		rec = new record_();
    		// now insert record ...
    		r = smartInsert();
    		r.obj = rec;
    		// New rows start collapsed and leave 27 pixels of room for the comment box when
    		// selected.
    		r._height = r.nMinHeight;
    		r.nMaxHeight = r.nMinHeight + 27;
    		nRecordPosition = r.nImgIndex + 1;
    	} else {	/* update 2nd data */
    		r = smartInsert();
    		if (r.obj == null) {
    			rec = new record_();
    			// When black moves first with no white row, Ai.NULL_MOVE fills the white slot so that
    			// the row counts as a move row and is drawn as "...".
    			rec.oneMove[0] = Ai.NULL_MOVE; rec.strMove[0] = "...";
    		} else rec = (record_) r.obj;
    		nRecordPosition = r.nImgIndex + 2;
    	}
    	
    	rec.oneMove[nMoveIndex] = oneMove;
    	rec.strMove[nMoveIndex] = strOneMove;
    	
    	invalidate();
    	return r;
    }
    
    /**
     * The first message in an empty list also becomes strTitle. With bNew, a text row is added
     * with countValidMoveRecord() - 2 as addLine's first argument, and its trailing newline marks
     * it as a title with an empty comment. Otherwise the last row's title is replaced.
     */
    void addMessage(String strMsg, boolean bNew) {
    	if (line.size() == 0) strTitle = strMsg;
    	
    	if (bNew) {
    		RowElement r = addLine(countValidMoveRecord() - 2, null, null, null);
    		r.str = strMsg + "\n";
    		r._height = r.nMaxHeight = r.nMinHeight + 27;
    	} else {
    		UpdateRecordTitle(line.size() - 1, strMsg);
    	}
    	
    	invalidate();
    }
    
    boolean hasMsg(int nIndex) {
    	RowElement r = getAt(nIndex);
    	// True when a newline follows at least one character, so text starting with "\n" gives
    	// false.
    	return ((r != null) && (r.str != null) && (r.str.indexOf('\n') > 0));
    }
    
    /**
     * "A\nB" gives "B", while "\nB" and "A\n" both give null.
     */
    String getMsg(int nIndex) {
    	String s = null;
    	RowElement r = getAt(nIndex);
    	if ((r != null) && (r.str != null)) {
    		int pos = r.str.indexOf('\n');
    		if ((pos > 0) && ((pos + 1) < r.str.length())) s = r.str.substring(pos + 1);
    	}
    	
    	return s;
    }
    
    /**
     * Only text before a newline counts: "A" gives null, while "A\n" gives "A".
     */
    String getTitle(int nIndex) {
    	String s = null;
    	RowElement r = getAt(nIndex);
    	if ((r != null) && (r.str != null)) {
    		int LF = r.str.indexOf('\n');
    		if (LF >= 0) s = r.str.substring(0, LF);
    	}
    	
    	return s;
    }
    
    /**
     * Replaces the text before the first newline and keeps the comment. Text with no newline is
     * left unchanged, and null text becomes str plus a newline.
     */
    void UpdateRecordTitle(int nIndex, String str) {
    	RowElement r = getAt(nIndex);
    	if (r != null) {
    		if (r.str != null) {
    			int LF = r.str.indexOf('\n');
    			if (LF >= 0) {
    				r.str = str + r.str.substring(LF);
    			}
    		} else {
    			r.str = str + "\n";
    		}
    		
    		invalidate();
    	}
    }
    
    /**
     * Keeps the text up to and including the first newline and appends strComment, so "T\nold"
     * with "new" becomes "T\nnew". Text with no newline is kept whole and the comment is appended
     * to it directly. Returns false only when there is no row at nIndex.
     */
    boolean setComment(int nIndex, String strComment) {
    	boolean bSet = false;
    	RowElement r = getAt(nIndex);
    	if (r != null) {
    		if (r.str != null) {
    			int LF = r.str.indexOf('\n');
    			if (LF >= 0) r.str = r.str.substring(0, LF + 1);
    		} else {
    			r.str = "\n";
    		}
    		
    		if (strComment != null) r.str += strComment;
    		invalidate();
    		bSet = true;
    	}
    	
    	return bSet;
    }
    
    /**
     * Returns 0 when the row or its record_ is absent.
     */
    long getlparam(int nIndex) {
    	long lResult = 0;
    	RowElement r = getAt(nIndex);
    	if (r != null) {
    		record_ rec = (record_) r.obj;
    		if (rec != null) lResult = rec.lparam;
    	}
    	return lResult;
    }
    
    void setlparam(int nIndex, long lparam) {
    	RowElement r = getAt(nIndex);
    	if (r != null) {
    		record_ rec = (record_) r.obj;
    		// A text row gets an empty record_ so that the value is saved with it; its zero moves
    		// add nothing to countValidMoveRecord.
    		if (rec == null) { rec = new record_(); r.obj = rec; }
    		rec.lparam = lparam;
    	}
    }
    
    /**
     * Copies the first 32 entries of U, so the caller's array must hold at least 32.
     */
    boolean storeBoard(int nIndex, int U[]) {
    	RowElement r = getAt(nIndex);
    	if (r == null) return false;
    	
    	record_ rec = (record_) r.obj;
    	if (rec == null) rec = new record_();
    	rec.U = new int[32];
    	for (int i =0; i < 32; i++) rec.U[i] = U[i];
    	r.obj = rec;
    	return true;
    }
    
    /**
     * Copies the snapshot into the caller's array and returns false when the row has none.
     */
    boolean restoreBoard(int nIndex, int U[]) {
    	boolean bRestored = false;
    	RowElement r = getAt(nIndex);
    	if (r != null) {
    		record_ rec = (record_) r.obj;
    		if (rec!= null) if (rec.U != null) {
    			for (int i = 0; i < 32; i++) U[i] = rec.U[i];
    			bRestored = true;
    		}
    	}
    	
    	return bRestored;
    }
    
    /* override */
    protected void _paintLine(Graphics g, RowElement r, int nRow, int x1, int y1) {
    	// Each paint moves the row's height through MathExt.approach toward its collapsed or, when
    	// selected, expanded size, and sets bRecalcLayout until it gets there, so the resize
    	// continues over later frames.
    	record_ rec = (record_) r.obj;
		if (nRow != nSelect) {
			r._height = MathExt.approach(r._height, r.nMinHeight, 1, 1);	// slow
			if (r._height != r.nMinHeight) bRecalcLayout = true;
		} else {
			r._height = MathExt.approach(r._height, r.nMaxHeight, 1, 1);
			if (r._height != r.nMaxHeight) bRecalcLayout = true;
		}
		
		g.save();
		RectF rc = new RectF(x1 + 4, y1 + 4, width + x1 - 4, y1 + r._height - 4);
		Misc.drawEmbedFrame(g, rc, (nRow == nSelect ? 0xFFFF942B : 0xFF000000));
		g.setFontFgColor(0xFFFFFF);
		
		g.clipRect(rc);
		int x = x1 + 8, dy = 5, yBox = 0;
		
		// draw moves ...
		if (rec != null && rec.oneMove[0] != 0) {
			// The pair number is nImgIndex / 2 + 1; for example, row 6 is drawn as "4. ".
			String str = Integer.toString(r.nImgIndex / 2 + 1) + ". ";
			// Moves at or after the replay position are wrapped in the "&B-3&"…"&B16&" markup used
			// by drawColorString.
			if (r.nImgIndex >= nRecordPosition) {
				str += "&B-3&" + rec.strMove[0] + "&B16&";
			} else str += rec.strMove[0];
			
			if (rec.oneMove[1] != 0) {
				// The second move is ply nImgIndex + 1, so it is compared with the cursor one ply
				// later.
				if ((r.nImgIndex + 1) >= nRecordPosition) {
					str += " &B-3&" + rec.strMove[1] + "&B16&";
				} else str += (" " + rec.strMove[1]);
			}
			
			CtrlRichTextBox.drawColorString(g, str, x, y1 + dy);
			dy += (g.FNT_HEIGHT + 3);
		}
		
		// msg here on demand ...
		String strHeader = null, strBody = null;
		// A newline after position 0 splits the text into a header and, when text follows, a
		// trimmed body. A leading newline gives only a body, and text without a newline is all
		// header.
		if (r.str != null) {
			int nLF = r.str.indexOf('\n');
			if (nLF > 0) {
				strHeader = r.str.substring(0, nLF);
				if (nLF < (r.str.length() - 1)) { strBody = r.str.substring(nLF + 1); strBody = strBody.trim(); }
			} else if (nLF == 0) {
				strBody = r.str.substring(1);
			} else strHeader = r.str;
		}
		
		if (strHeader != null) {
			// drawScrollString returning true means it needs further frames, so a repaint is
			// requested.
			if (Misc.drawScrollString(g, strHeader.trim(), x, y1 + dy + g.FNT_HEIGHT/2 + 3, width)) invalidate();
			dy += g.FNT_HEIGHT + 3;
		}
		
		// The selected row hosts the comment box. Its text is reloaded only when the selection has
		// changed since the last draw, so text being typed is not overwritten each frame. The
		// box's measured height becomes yBox.
		if (nRow == nSelect) {
			if (editComment.nSelect != nSelect) editComment.setText(strBody);
			editComment.nSelect = nSelect;
			editComment.OnEmbededDraw(g, x, y1 + dy + 6);
			yBox = editComment.height = (int) (editComment.fTextHeight + 8);
		}
		
		// Heights come from what was drawn: the collapsed height is content plus 10, never below
		// nCellHeight, and the expanded height adds the box height. A change in expanded height
		// forces relayout only for the selected row.
		dy = Math.max(dy + 10, nCellHeight);
		if (r.nMinHeight != dy) { bRecalcLayout = true; r.nMinHeight = dy; }
		if (r.nMaxHeight != (r.nMinHeight + yBox)) {
			bRecalcLayout |= (nRow == nSelect);
			r.nMaxHeight = r.nMinHeight + yBox;
		}
		
		g.restore();
    } 
    
    @Override
    public void OnPaint(Graphics g) {
    	// Rows are drawn at font size 12 and the previous size is restored afterward.
    	float fFontSize = g.getFontSize();
    	if (fFontSize != 12F) g.setFontSize(12.0f);
    	super.OnPaint(g);
    	
    	// Because _paintLine drew the box directly, it is hidden and disabled again after each
    	// paint; while it is activated, the list keeps repainting.
    	editComment.bVisible = false;
    	editComment.bDisabled = true;
    	if (fFontSize != 12F) g.setFontSize(fFontSize);
    	g.setFontBgColor(Graphics.FNTBG_TRANSPARENT);
    	
    	if (editComment.bActivated) invalidate();
    }
    
    boolean isCheckMated(boolean bEntireGame) {
    	// The whole-game search covers every positive slot, while the other search covers plies
    	// before the cursor.
    	int nSize = bEntireGame ? countValidMoveRecord() : nRecordPosition, oneMove;
    	for (int i = nSize - 1; i >= 0; i--) {
    		oneMove = getMove(i);
    		// Both flag bits of State.MV_CHECKMATE set mark a mate; the search runs back from the
    		// latest move.
    		if ((oneMove & State.MV_CHECKMATE)  == State.MV_CHECKMATE) return true;
    	}
    	
    	return false;
    }
    
    /**
     * The game is marked closed by storing the row count in the last row's lparam. For example, 10
     * rows store 10, and adding an eleventh row makes isGameClosed false again.
     */
    void closeGame() { setlparam(line.size() - 1, line.size()); }
    boolean isGameClosed() { return (getlparam(line.size() - 1) == line.size()); }
    boolean wasChecked() {
    	// Reads the ply just before the cursor, which is the last move played.
    	int oneMove = getMove(nRecordPosition - 1);
    	return (oneMove & State.MV_CHECK) == State.MV_CHECK; 
    }
    
    /**
     * Leaves nSelect on the move row that covers the cursor and scrolls it into view. When no row
     * matches, nSelect ends equal to line.size() and the method returns false.
     */
    boolean setSelectAsPosition() {	/* find record and locate */
    	for (nSelect = 0; nSelect < line.size(); nSelect++) {
    		RowElement cr = line.get(nSelect);
    		if ((cr.obj != null) && (cr.nImgIndex <= nRecordPosition) && ((cr.nImgIndex + 2) > nRecordPosition)) {
    			ensureVisible(nSelect, true); 
    			return true; }
    	}
    	return false;
    }
    
    boolean isStalemate() {	/* count idle moves back from the current position */
    	// Checks only from position 30 onward and only when the last move is not flagged
    	// MV_CHECK. It reports true once more than 30 moves in a row, counted back, lack
    	// MV_CAPTURE.
    	if (nRecordPosition >= 30) {
    		int oneMove = getMove(nRecordPosition - 1);
    		// nIdle is compared before it is incremented, so true needs 32 capture-free plies in a
    		// row counted back from the cursor minus one.
    		if ((oneMove & State.MV_CHECK) != State.MV_CHECK) for (int i = nRecordPosition - 1, nIdle = 0; i >= 0; i--) {
    			if ((getMove(i) & State.MV_CAPTURE) == State.MV_CAPTURE) break;
    			if (nIdle > 30) return true; else nIdle++;
    		}
    	}
    	
    	return false;
    }
    
    /* override */
    public boolean pointerReleased(int px, int py) {
    	boolean bResult = true;
    	if (GameView.IsDragging(this)) {
    		GameView.setDraggingAnchor(null);
    		
			this.invalidate();
			if (scroll.hold(false, py)) {	/* capture complete for scrolling reset */
				int n = getHotItem(px, py);
				if (n == nSelect) {
					editComment.beginEdit(px - editComment.x, py - editComment.y);
				} else if (n >= 0) {
					OnSelChange(n); 
				}
			} 
    	} else bResult = false;
    	
    	return bResult;
	};
}
