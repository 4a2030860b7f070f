package velnerel.lib;

import android.graphics.Movie;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads image chunks from the assets. A chunk is a folder of the assets named after it, and its
 * entries are files named by their index, e.g. "imgCommon/12.png". A chunk or an index that is
 * not there gives null.
 */
public class MSR {
	String		strChunk = null;
	String[]	strEntry = new String[0];	// file name by index, null where none

	/**
	 * Opens a chunk, closing the one still open; false when the chunk is not there.
	 */
	public boolean openChunkFile(String strName) {
		closeChunkFile();
		strChunk = strName;
		try {
			String[] list = GameView.mContext.getAssets().list(strName);
			// The chunk's size is its highest index plus one, so a gap in the numbers reads as a
			// missing entry.
			int nMax = -1;
			for (String s : list)
				nMax = Math.max(nMax, getIndex(s));
			strEntry = new String[nMax + 1];
			for (String s : list)
				if (getIndex(s) >= 0)
					strEntry[getIndex(s)] = s;
		} catch (Exception e) {
			Log.d("velnerel.lib", "No chunk " + strName);
		}
		// An empty or unreadable chunk gives false and leaves no entries.
		return strEntry.length > 0;
	}

	/**
	 * The number before the first dot: "12.png" and "12" both give 12, and "a.png" gives -1.
	 */
	static int getIndex(String strFile) {
		int pos = strFile.indexOf('.');
		try {
			return Integer.parseInt(pos < 0 ? strFile : strFile.substring(0, pos));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void closeChunkFile() {
		strChunk = null;
		strEntry = new String[0];
	}

	public int getSize() {
		return strEntry.length;
	}

	byte[] readEntry(int nIndex) {
		// An index out of range, or a gap in the numbers, gives null without touching the assets.
		if (nIndex < 0 || nIndex >= strEntry.length || strEntry[nIndex] == null)
			return null;
		try {
			InputStream is = GameView.mContext.getAssets().open(strChunk + "/" + strEntry[nIndex]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0)
				out.write(buffer, 0, n);
			is.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.d("velnerel.lib", "Error reading " + strChunk + "/" + nIndex);
			return null;
		}
	}

	public Image loadChunkImage(int nIndex) {
		byte[] data = readEntry(nIndex);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public Movie loadChunkMovie(int nIndex) {
		byte[] data = readEntry(nIndex);
		return data == null ? null : Movie.decodeByteArray(data, 0, data.length);
	}
}
