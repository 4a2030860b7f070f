// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

import java.io.File;

public abstract class CtrlSaveLoadDlg extends CtrlBase {
	public CtrlSaveLoadDlg(boolean bSave, String strDefault, String strExt) { }
	public abstract void OnLoad(File file);
	public abstract void OnSave(File file);
	public abstract void OnCancel();
	@Override
	public void OnPaint(Graphics g) { }
}
