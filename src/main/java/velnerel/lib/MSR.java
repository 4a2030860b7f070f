// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

public class MSR {
	public boolean openChunkFile(String strName) { return false; }
	public Image loadChunkImage(int nIndex) { return null; }
	public android.graphics.Movie loadChunkMovie(int nIndex) { return null; }
	public int getSize() { return 0; }
	public void closeChunkFile() { }
}
