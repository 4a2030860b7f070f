package velnerel.lib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps the images read from chunks, by group (an index into strMSR) or by chunk name, and a cache
 * of images by id (faces, guild marks) that a network thread fills while the render thread reads.
 */
public class ImagePool {
	protected String[] strMSR;
	MSR msr = new MSR();
	HashMap<String, Image> mapImage = new HashMap<String, Image>();

	// id cache: entries are added or replaced, never removed, so an index from Search stays valid.
	Vector<Integer> vID = new Vector<Integer>();
	Vector<Image> vCache = new Vector<Image>();

	public void initPNG(MSR msr) {
		this.msr = msr;
	}

	public Image prepareImages(int nGroup, int nIndex) {
		return prepareImages(strMSR[nGroup], nIndex);
	}

	/**
	 * The image is read once and kept until releaseAllImage; callers share it, and a missing one
	 * stays null.
	 */
	public synchronized Image prepareImages(String strChunk, int nIndex) {
		// The key joins chunk and index, so "imgCommon" and 12 give "imgCommon/12"; the same pair
		// always finds the same entry.
		String key = strChunk + "/" + nIndex;
		// containsKey rather than a null check: a missing image is stored as null and is not
		// looked up in the chunk again.
		if (!mapImage.containsKey(key)) {
			msr.openChunkFile(strChunk);
			mapImage.put(key, msr.loadChunkImage(nIndex));
			msr.closeChunkFile();
		}
		return mapImage.get(key);
	}

	public Drawable loadImageAsDrawable(int nGroup, int nIndex) {
		return loadImageAsDrawable(strMSR[nGroup], nIndex);
	}

	public Drawable loadImageAsDrawable(String strChunk, int nIndex) {
		Image img = prepareImages(strChunk, nIndex);
		// Each call makes a new drawable, but they all share the pooled bitmap.
		return img == null ? null : new BitmapDrawable(GameView.mContext.getResources(), img.bmp);
	}

	public void drawGeneralImage(Graphics g, int nGroup, int nIndex, float x, float y, float w, float h, int anchor) {
		drawGeneralImage(g, strMSR[nGroup], nIndex, x, y, w, h, anchor);
	}

	public void drawGeneralImage(Graphics g, String strChunk, int nIndex, float x, float y, int anchor) {
		drawGeneralImage(g, strChunk, nIndex, x, y, 0, 0, anchor);
	}

	/**
	 * Draws at w by h; a size of zero or less on one side keeps the aspect ratio, on both sides
	 * the image's own size.
	 */
	public void drawGeneralImage(Graphics g, String strChunk, int nIndex, float x, float y, float w, float h, int anchor) {
		Image img = prepareImages(strChunk, nIndex);
		if (img != null)
			g.drawImage(img.forceSize(w, h), x, y, anchor);
	}

	public synchronized void releaseAllImage() {
		// Images drawn after this are read from their chunks again; the id cache is kept.
		mapImage.clear();
	}

	public synchronized void storeImage(int id, Image img) {
		// A known id has its image replaced in place and keeps its index; a new id goes at the end
		// of both vectors, which stay the same length.
		int nIndex = Search(id);
		if (nIndex < 0) {
			vID.add(id);
			vCache.add(img);
		} else
			vCache.set(nIndex, img);
	}

	public synchronized Image loadCachedImage(int id) {
		int nIndex = Search(id);
		return nIndex < 0 ? null : vCache.get(nIndex);
	}

	public synchronized int Search(int id) {
		// A linear search that gives -1 for an id never stored.
		return vID.indexOf(id);
	}

	/**
	 * Throws for an index that Search did not return.
	 */
	public synchronized Image getCache(int nIndex) {
		return vCache.get(nIndex);
	}
}
