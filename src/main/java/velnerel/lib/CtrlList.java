/*
 * A scrollable list control keeps its rows in a Vector, each row holding an optional image or
 * image-list frame index, text and an attached object. Adding, inserting or removing rows sums the
 * row heights and hands that total with the visible height to the child scroll bar. Painting walks
 * the rows from the scroll offset and draws only those that overlap the view. A press records the
 * touched row and starts a drag hold on the scroll bar, drags move the scroll position, and a
 * release may select the row under the pointer; the selection lives in the inherited nSelect.
 */
package velnerel.lib;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CtrlList extends CtrlBase
{
	

	/**
	 * Non-static inner class: every constructor copies the enclosing list's current nCellHeight
	 * and width, so rows made before a later setCellHeight keep the old height.
	 */
	public class RowElement
	{
		public int nMinHeight,nMaxHeight;
		public float _height;
		public float _width;
		public Image img;
		public int nImgIndex;
		public String str;
		public Object obj;

		/**
		 * Unlike the other constructors, nImgIndex stays at Java's default 0 here, so a row made
		 * this way shows frame 0 once an image list is set.
		 */
		public RowElement()
		{
			nMinHeight = nCellHeight;
			nMaxHeight = nCellHeight;
			_height = nCellHeight;
			_width = width;
		}

		RowElement(Image img, String str)
		{
			this.img = img;
			this.str = str;
			nImgIndex = -1;
			nMinHeight = nCellHeight;
			nMaxHeight = nCellHeight;
			_height = nCellHeight;
			_width = width;
		}

		RowElement(int nImageIndex, String str)
		{
			img = null;
			nImgIndex = nImageIndex;
			this.str = str;
			nMinHeight = nCellHeight;
			nMaxHeight = nCellHeight;
			_height = nCellHeight;
			_width = width;
		}


		RowElement(int nImageIndex, Image img, String str, Object obj)
		{
			this.img = img;
			this.nImgIndex = nImageIndex;
			this.str = str;
			this.obj = obj;
			nMinHeight = nCellHeight;
			nMaxHeight = nCellHeight;
			_height = nCellHeight;
			_width = width;
		}
	}
	
	int RGB_HIGHLIGHT = 0xBBBCCF;
	int RGB_SHADOW = 0x000000;

	int RGB_FOCUSED = 0x4E4F6C;
	int RGB_FONT_FOCUSED = 0xFFFFFF;

	int RGB_UNFOCUSED = 0xFFFFFF;
	int RGB_FONT_UNFOCUSED = 0x000000;

	public int RGB_HEADER = 0x835D31;
	Image imgLinked;
	int nWidthImage;
	/**
	 * Cached sum of every row's _height, refreshed each time getActualHeight runs.
	 */
	protected int yTotal;

	/**
	 * When set, the next OnPaint refreshes the scroll range and, once the scroll bar has stopped,
	 * brings the selection into view and clears the flag.
	 */
	protected boolean bRecalcLayout = false;
	protected int nCellHeight = 20, nLineHeight = 20;
	/**
	 * Row last pressed; it is painted in the drag colour while this list is the dragging anchor.
	 */
	protected int nFocused = 0;
	private Comparator<RowElement> comp = null;
	
	public List<RowElement> line;
	boolean bNumSelectEnabled;
	protected CtrlScrollBar scroll;

	/**
	 * Only rows created afterwards and the painted cell size use the new value; existing rows keep
	 * their _height.
	 */
	public void setCellHeight(int h)
	{
		nCellHeight = h;
	}
	public void setCellMaxHeight(int nIndex, int h ) {
		line.get(nIndex).nMaxHeight = h;
		updateScrollInfo();
	}
	public int getCellHeight()
	{
		return nCellHeight;
	}
	
	public float getCellHeight(int nIndex)
	{
		return line.get(nIndex)._height;
	}
	
	
	@Override
	public CtrlBase setBounds(int x, int y, int w, int h)
	{
		 super.setBounds(x, y, w, h);

		recalcLayout(); 
		updateScrollInfo();
		for(RowElement r :line)
		{
			r._width = w ;
		}
		return this;
	}

	public CtrlList(int nCellHeight, int nInitialSize)
	{
		// nLineHeight must be set before the conversion below; a cell height of -3 becomes 3 * 20
		// = 60 pixels.
		nLineHeight = 20;

		// a negative cell height is a count of text lines
		if (nCellHeight < 0)
			this.nCellHeight = -nCellHeight * nLineHeight;
		else this.nCellHeight = nCellHeight;
		line =  new Vector<RowElement>( nInitialSize ); 
		nSelect = 0;
		bNumSelectEnabled = true;
		scroll = new CtrlScrollBar(true, 0xFF942B, true);
		this.addChild(scroll);
	}

	public void setImageList(Image imgLinked, int w)
	{
		this.imgLinked = imgLinked;
		nWidthImage = w;
	}

	public int getImageIndex(int nIndex)
	{
		// An out-of-range index gives -1, the same value that means "no image-list frame".
		return nIndex >= 0 && nIndex < getSize() ? line.get(nIndex).nImgIndex:-1; 
	}
	public String getText(int nIndex)
	{
		return nIndex >= 0 && nIndex < getSize() ? line.get(nIndex).str:null; 
	}
	/**
	 * Out-of-range indexes are ignored; nSelect is not adjusted here, and OnPaint resets it to 0
	 * if it has run past the end.
	 */
	public synchronized void removeLine(int nIndex)
	{
		if( nIndex >=0 &&  nIndex < getSize() )
		{
			line.remove( nIndex );
			updateScrollInfo();
		}
	}
	/**
	 * The row is removed before it is re-inserted, so nDstIndex counts in the shortened list:
	 * moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
	 */
	public synchronized void moveTo(int nIndex, int nDstIndex)
	{
		line.add( nDstIndex, line.remove(nIndex));
	}
	
	public synchronized RowElement addLine( Image img, String strLine)
	{
		RowElement r = new RowElement(img, strLine);
		line.add( r ); 
		updateScrollInfo();
		return r;
	}

	public synchronized RowElement addLine( int nImgIndex, String strLine)
	{
		RowElement r = new RowElement(nImgIndex, strLine);
		line.add( r ); 
		updateScrollInfo();
		return r;
	}
	public synchronized RowElement addLine(int nImageIndex, Image img,String str, Object obj )
	{
		RowElement r = new RowElement( nImageIndex, img, str,obj );
		line.add(  r ); 
		updateScrollInfo();
		return r;
	}
	
	public synchronized RowElement insertAt(int nIndex, int nImageIndex, Image img,String str, Object obj )
	{
		RowElement r = new RowElement( nImageIndex, img, str,obj );
		line.add( nIndex, r); 
		updateScrollInfo();
		return r;
	}
	
	public synchronized RowElement getAt(int nIndex)
	{
		return nIndex >= 0 && nIndex < getSize() ? line.get(nIndex):null; 
	}
	
	public synchronized Object getObject(int nIndex)
	{
		return nIndex >= 0 && nIndex < getSize() ? line.get(nIndex).obj:null; 
	}
	
	/**
	 * The comparator is kept in a field so the recursive qksort can reach it without passing it
	 * down.
	 */
	public synchronized void sort( Comparator<RowElement> comp )
	{
		this.comp = comp;
		qksort(0, line.size() - 1);
	}
	/**
	 * Three-way partition: [ilo, ieq) collects rows the comparator ranks above the pivot, [ieq,
	 * ulo) rows equal to it, and (uhi, ihi] rows below it, so the list ends largest first; [1,2]
	 * becomes [2,1]. Only the outer two parts recurse.
	 */
	private void qksort(int ilo, int ihi) {
        if (ilo < ihi) {
            int pivot =  (ilo + ihi) >> 1 ;
            RowElement _pivot = line.get(pivot);

            int ulo=ilo, ieq=ilo, uhi=ihi;
            while (ulo <= uhi) {
                if (comp.compare(_pivot, line.get(uhi)) > 0) {
                    uhi--;
                    continue;
                }
                RowElement tempEntry = line.get(ulo);
                line.set(ulo , line.get(uhi));
                line.set(uhi, tempEntry);

                if (comp.compare(_pivot, line.get(ulo)) < 0) {
                    RowElement swapEntry = line.get(ieq);
                    line.set(ieq, line.get(ulo));
                    line.set(ulo, swapEntry); 
                    ieq++;
                }
                ulo++;
            }

            qksort(ilo, ieq-1);
            qksort(uhi+1, ihi);
        }
    }
	public void setObject(int nIndex, Object obj)
	{
		line.get(nIndex).obj = obj;
	}
	public int getSize()
	{
		return line.size() ;
	}
	
	/**
	 * Row tops are accumulated from minus the scroll position; with scroll 30 and 20-pixel rows,
	 * py 15 falls in row 2, which spans 10 to 30. A point outside the control or below the last
	 * row gives -1.
	 */
	public synchronized int getHotItem(int px, int py)
	{
		if (inRect(px, py))
		{
			float y = -scroll.getScrollPos();
			int i = 0; 
			for(RowElement r :line)
			{
				if ( py>=y && py<r._height+y)
					return i;
				y += r._height;
				i++;
			}
		}
		return -1;
	}

	/**
	 * Clamps into 0..size-1; on an empty list nSelect becomes -1, which OnPaint later resets to 0.
	 */
	public boolean OnSelChange(int nNewSelect)
	{
		if( nNewSelect < 0 ) nNewSelect = 0;
		
		if( nNewSelect >= line.size() ) 
			nSelect = line.size() - 1;
		else 
			nSelect = nNewSelect;
		return true;
	}
		
	// format: "imageIndex/text/imageIndex/text/..."
	public synchronized void addLines(String strFormatList) {

			int s = 0, e;
			while ( (e=strFormatList.indexOf('/', s)) != -1) {
				int i;
				if( s != e )
					i = Integer.parseInt(strFormatList.substring(s, e));
				else i = -1;
				s = e+1;
				e=strFormatList.indexOf('/', s);
				if (e == -1) e = strFormatList.length();	// the last text needs no '/'
				line.add(new RowElement(i,s != e
						? strFormatList.substring(s, e)
						: ""
						));
				s = e+1;
			}
			updateScrollInfo(); 
	}
	/**
	 * These row setters neither recompute the scroll range nor invalidate, so the caller must
	 * trigger a repaint.
	 */
	public synchronized void setLineImage(int nIndex, int nImageIndex)
	{
		line.get(nIndex).nImgIndex = nImageIndex;
	}
	
	public synchronized void setLineImage(int nIndex, Image img)
	{
		line.get(nIndex).img = img;
	}
	public synchronized void setLineText(int nIndex, String strLine)
	{
			line.get(nIndex).str = strLine;
	}
		
	/**
	 * The scroll bar's motion is stopped before the range is reset to the now-zero total height.
	 */
	public synchronized void removeAll()
	{
		line.clear();
		scroll.stop();
		updateScrollInfo();
		nSelect = 0;
	}

	public void updateScrollInfo()
	{
		// Called only to refresh yTotal before it is handed to the scroll bar.
		getActualHeight();
		scroll.setScrollInfo(height, yTotal , 0 );
		invalidate();
	}

	@Override
	public synchronized  int getActualHeight()
	{
		yTotal = 0;
		for(RowElement r :line)
			yTotal += r._height;
		
		return yTotal;
	}
	/**
	 * A linked-image width replaces, rather than adds to, a direct image's width, as in
	 * _paintLine; a 16-pixel image plus 40 pixels of text gives 16 + 40 + 6 = 62.
	 */
	public synchronized int getMaxTextWidth() {
		
		int max = 0;
		for (RowElement row : line) {
			int dx = 0;
			if( row.img != null )
			{
				dx = (int)row.img.getWidth();
			}
			
			if( imgLinked != null && row.nImgIndex >= 0 )
				dx = nWidthImage;
			
			if (row.str != null)
				dx += GameView.mGameCanvas.getStringPixelLength(row.str);
			
			if( dx > max )max = dx;
		}
		
		return max + 6;
	}
	
	
	public	void eraseBackground( Graphics g, int w, int h)
	{
		// no background by default; subclasses may draw one
	}
	
	/**
	 * The fill, divider and clip use nCellHeight, not the row's _height. dx is the left offset for
	 * the text after any image.
	 */
	protected void _paintLine(Graphics g, RowElement row, int i, int x1, int y1)
	{
		int dx = 0, dy = dx;

		if( i < 0 || i >= line.size() )
				return;
		
		int w = width;
		RowElement item = line.get(i);

		
		g.setColor(0xFFFFFF);
		g.fillRect(x1, y1, w, nCellHeight);
		 

		g.setColor(0xa0a0a0);
		g.line_paint.setStrokeWidth(1.0f);
		g.drawLine(x1,nCellHeight + y1 -1, x1+w,nCellHeight + y1 -1 );
		g.line_paint.setStrokeWidth(g.defStroke);

			if (item.img != null) {
				g.drawImage( item.img, x1	, nCellHeight / 2 + y1,6);
				dx = (int)item.img.getWidth();
			}

		int textY = y1+1;
		if( imgLinked != null && item.nImgIndex >= 0 )
		{
			g.drawSubFrame(imgLinked, item.nImgIndex, x1, textY , nWidthImage, nCellHeight );
			dx = nWidthImage ;
		} 	
		// Saves the clip so the text clip below can be undone by recoverClip at the end.
		g.reserveClip();
			
		int s = 0, e, nMaxWidth = 0;

		 
		g.clipRect(x1 + dx,  textY-1, w- dx , nCellHeight+1 );

		if (i == nFocused && GameView.IsDragging(this)) {
			 
			g.setColor(0xFF942B);
			g.fillRoundRect(x1 + dx, textY, w - dx, nCellHeight-4);

		} else if (i == nSelect) {

			 
			g.setColor(0xC0C0C0);
			g.fillRoundRect(x1 + dx, textY, w - dx, nCellHeight-4);
		}
		g.setFontColor(0,Graphics.FNTBG_TRANSPARENT);
		dx += 2;
		
		// Each '\n'-separated segment is drawn 20 pixels lower than the one before; text without
		// '\n' is instead centred vertically in the cell.
		while (item.str != null && (e=item.str.indexOf('\n', s)) != -1) 
		{
			int lw = (int) g.drawString( item.str.substring(s, e), x1 + dx,textY + dy + 9, 134);
			if( lw > nMaxWidth ) nMaxWidth = lw;
			s = e + 1;
			dy += 20;
		}
		 
		int lw;
		if( s == 0 )
			lw = (int)g.drawString(item.str,  x1 + dx,textY + dy + nCellHeight/2 -1  , 134);
		else lw = (int) g.drawString(item.str.substring(s), x1 + dx,textY + dy + 9, 134);
		 
		g.recoverClip();
	}
	
	@Override
	synchronized public void OnPaint( Graphics g)
	{
		
		// Rows may have been removed since the last selection, so nSelect is pulled back into
		// range before painting.
		if (nSelect < 0 || nSelect >= line.size())
	 		nSelect = 0;
		
		int yScrollPos = (int) scroll.getScrollPosMotion();
		eraseBackground( g, width , height );

		g.setFontColor(0, 0xffffff);

		int i = 0, dy = -yScrollPos;
		synchronized(line)
		{
			for (RowElement r : line) 
			{
			 
				// A row is drawn if its bottom is below the top edge and its top is above the
				// bottom edge; the loop stops once a row's top passes the height.
				if (dy + r._height > 0 && dy < height)
					_paintLine( g, r, i, 0, dy );
				if (dy > height)
					break;
				dy += r._height;
				i++;
			}
		}

		if (bRecalcLayout) {
			updateScrollInfo();
			if (scroll.isMoving() == false) {
				bRecalcLayout = false;
				ensureVisible(nSelect, false);
			}
		}
	}


	/**
	 * Wraps around: -1 selects the last row and size selects row 0, then scrolling is forced.
	 */
	public void setSelect(int nSelect)
	{
			if( nSelect < 0 ) nSelect = line.size() - 1;
			if(  nSelect >= line.size() ) nSelect = 0;
			this.nSelect = nSelect;
			ensureVisible(nSelect, true);
	}
	
	
	/**
	 * dy ends as the target row's top and h as its height. Without bForce, scrolling happens only
	 * when the row at least touches the view; with a height of 100 and scroll 0, a row at 90 of
	 * height 20 scrolls to 10.
	 */
	public synchronized void ensureVisible(int nSelect, boolean bForce) {


		float h = 0;

		if (nSelect < 0 || nSelect >= line.size())
			nSelect = 0;

		float yScrollPos;
		 
		synchronized (scroll) {
			yScrollPos = scroll.getScrollPos();	 
		}
			
		int dy = 0,i = 0;
			
		h = nCellHeight;
		for(RowElement r:line)
		{
				h = r._height;
				
				if (i == nSelect)
					break;
				dy += h; 
				i++;
		}
		 

		if (bForce || !(dy + h < yScrollPos || dy > height + yScrollPos))
		{
			if (dy < yScrollPos) scroll.AutoScrollTo(dy);
			if (dy + h > height + yScrollPos) scroll.AutoScrollTo(dy + h - height );
			invalidate();
		}
	}

	/**
	 * Any press inside the control is consumed, but the drag anchor and scroll hold start only
	 * when a row was hit.
	 */
	@Override
	public boolean pointerPressed(int px, int py) { 

		if( inRect(px,py))
		{
			int n = getHotItem(px, py);
	
			if( n >= 0 )
			{
				nFocused = n;
	
				GameView.setDraggingAnchor(this);
				scroll.hold(true, py);
	
			}
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean pointerDragged(int px, int py) {
		if (GameView.IsDragging(this)) {

			scroll.setScrollPosMotion(py);
			invalidate();
			return true;
		}
		return false;

	}

	/**
	 * The row under the pointer becomes the selection only when the scroll bar's hold(false, py)
	 * returns true.
	 */
	@Override
	public boolean pointerReleased(int px, int py) {
		if (GameView.IsDragging(this))
		{
			GameView.setDraggingAnchor( null );
			if( scroll.hold(false, py) )
			{
				int n = getHotItem(px, py);
				if( n >= 0 ) 
					OnSelChange(n);
			}
			invalidate();
			return true;
		}
		return false;
	}


}
