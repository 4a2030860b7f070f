package velnerel.lib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where game records live and how a record title becomes a file name: "title.ext" in the record
 * folder of the chosen storage, internal or SD card. Characters a file name cannot hold, and '%'
 * itself, are written as %XX.
 */
public class CtrlSaveLoad {
	public static boolean bUsingSDCard = false;
	static final String strRecordFolder = "dataSaveAs";
	static final String strReserved = "%/\\:*?\"<>|";

	public static boolean updateExternalStorageState() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The record folder of the chosen storage, made on first use; null while the SD card is chosen
	 * but not mounted.
	 */
	static File getRecordFolder() {
		File dir;
		if (bUsingSDCard) {
			if (!updateExternalStorageState()) return null;
			dir = GameView.mContext.getExternalFilesDir(null);
			// getExternalFilesDir gives null when the storage can't be used.
			if (dir == null) return null;
		} else dir = GameView.mContext.getFilesDir();
		
		dir = new File(dir, strRecordFolder);
		dir.mkdirs();
		return dir;
	}

	static String getEncodedFileName(String strTitle) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strTitle.length(); i++) {
			char c = strTitle.charAt(i);
			// For example, "a:b" becomes "a%3Ab", and '%' becomes "%25", so decode can't mistake a
			// literal '%'.
			if (c < 0x20 || strReserved.indexOf(c) >= 0) sb.append(String.format("%%%02X", (int)c));
			else sb.append(c);
		}
		return sb.toString();
	}

	static String decode(String strName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strName.length(); i++) {
			char c = strName.charAt(i);
			// Two characters must follow the '%'. A '%' without two hex digits after it stays as
			// it is.
			if (c == '%' && i + 2 < strName.length()) {
				int h = Character.digit(strName.charAt(i + 1), 16), l = Character.digit(strName.charAt(i + 2), 16);
				if (h >= 0 && l >= 0) {
					sb.append((char)(h * 16 + l));
					i += 2;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The record title of a file: its name without the extension, %XX turned back.
	 */
	public static String getDecodedFileName(File file) {
		String strName = file.getName();
		int nDot = strName.lastIndexOf('.');
		// nDot > 0 keeps a name that starts with a dot whole.
		if (nDot > 0) strName = strName.substring(0, nDot);
		return decode(strName);
	}

	/**
	 * Copies the files of an asset folder into dirTo (the record folder when null), leaving any
	 * file already there as it is.
	 */
	public static void copyAssetFiles2System(String strAssetDir, File dirTo) throws IOException {
		if (dirTo == null) dirTo = getRecordFolder();
		if (dirTo == null) throw new IOException("no record folder");
		
		byte[] buf = new byte[4096];
		for (String strName : GameView.mContext.getAssets().list(strAssetDir)) {
			File file = new File(dirTo, strName);
			if (file.exists()) continue;
			InputStream in = GameView.mContext.getAssets().open(strAssetDir + "/" + strName);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// read gives -1 at the end of the stream, and the loop stops on anything not
				// positive.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
		}
	}
}
