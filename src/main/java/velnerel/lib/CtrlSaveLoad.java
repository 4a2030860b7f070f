// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

import java.io.File;

public class CtrlSaveLoad {
	public static boolean bUsingSDCard = false;
	public static void copyAssetFiles2System(String strAssetDir, File dir) throws java.io.IOException { }
	public static boolean updateExternalStorageState() { return false; }
	public static String getDecodedFileName(File file) { return file.getName(); }
}
