// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

import android.graphics.drawable.Drawable;

public class ImagePool {
	protected String[] strMSR;
	public void initPNG(MSR msr) { }
	public Image prepareImages(int nGroup, int nIndex) { return null; }
	public Image prepareImages(String strChunk, int nIndex) { return null; }
	public Drawable loadImageAsDrawable(int nGroup, int nIndex) { return null; }
	public Drawable loadImageAsDrawable(String strChunk, int nIndex) { return null; }
	public void drawGeneralImage(Graphics g, int nGroup, int nIndex, float x, float y, float w, float h, int anchor) { }
	public void drawGeneralImage(Graphics g, String strChunk, int nIndex, float x, float y, int anchor) { }
	public void drawGeneralImage(Graphics g, String strChunk, int nIndex, float x, float y, float w, float h, int anchor) { }
	public void releaseAllImage() { }
	public void storeImage(int id, Image img) { }
	public Image loadCachedImage(int id) { return null; }
	public int Search(int id) { return -1; }
	public Image getCache(int nIndex) { return null; }
}
