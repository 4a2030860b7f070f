/*
 * Lists the record folder on screen and lets the user save, load, delete or make folders, with
 * dirCurrent as the folder in view. The constructor builds the list, the edit box when saving, and
 * four buttons. Each button goes through OnCommand, and every change to the folder contents ends
 * in fillList, which rebuilds the rows from dirCurrent. Questions and confirmations use a
 * CtrlMessageDlg held in dlgMsg: showMessage adds it and closeMessage removes it, and while it is
 * up onInput sends all input to it.
 */
package velnerel.lib;

import java.io.File;
import java.util.Arrays;

import velnerel.game.wjc3net.Google.R;

/**
 * Save/load dialog for game records of one kind (file extension strExt) in the record folder of
 * the chosen storage. Lists its folders and records; a tap selects a row (and, saving, takes its
 * name), a tap on the selected folder enters it. Saving takes the name from the edit box and asks
 * before overwriting; delete asks first. The caller gets OnSave, OnLoad or OnCancel.
 */
public abstract class CtrlSaveLoadDlg extends CtrlBase {
	/**
	 * The ids must stay consecutive from ID_OK, because recalcLayout finds the four buttons as
	 * ID_OK + i.
	 */
	static final int ID_OK = 1, ID_DELETE = 2, ID_NEWFOLDER = 3, ID_CANCEL = 4;
	
	boolean bSave;
	String strExt;
	File dirRoot, dirCurrent;
	CtrlList list;
	CtrlEdit editName = null;
	CtrlMessageDlg dlgMsg = null;
	
	public abstract void OnLoad(File file);
	public abstract void OnSave(File file);
	public abstract void OnCancel();
	
	public CtrlSaveLoadDlg(boolean bSave, String strDefaultName, String strExt) {
		this.bSave = bSave;
		this.strExt = strExt;
		
		list = new CtrlList(24, 10) {
			public void eraseBackground(Graphics g, int w, int h) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, w, h);
			}
			public boolean OnSelChange(int nNewSelect) {
				// This is read before super.OnSelChange changes nSelect, so it is true only when
				// the row tapped was already selected.
				boolean bOpen = (nNewSelect == nSelect);
				super.OnSelChange(nNewSelect);
				File file = (File) getObject(nSelect);
				if (file == null) return true;
				if (file.isDirectory()) {
					if (bOpen) open(file);
				} else if (editName != null) editName.setText(CtrlSaveLoad.getDecodedFileName(file));
				return true;
			}
		};
		addChild(list);
		
		if (bSave) {
			editName = new CtrlEdit(strDefaultName, 40);
			editName.strHint = GameView.getString(R.string.ms_msg_EnterFileName);
			editName.setFontSize(12);
			editName.bShadow = false;
			addChild(editName);
		}
		
		addButton(bSave ? R.string.ms_msg_Save : R.string.ms_msg_OK, ID_OK);
		addButton(R.string.ms_msg_delete, ID_DELETE);
		addButton(R.string.ms_msg_NewFolder, ID_NEWFOLDER);
		addButton(R.string.ms_msg_Cancel, ID_CANCEL);
		
		dirRoot = dirCurrent = CtrlSaveLoad.getRecordFolder();
		// The list is never filled in this case, and the message's OK ends the dialog through
		// OnCancel.
		if (dirRoot == null) {
			showMessage(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_NotAvailSD), CtrlMessageDlg.BTN_OK) {
				public void OnOK() { CtrlSaveLoadDlg.this.OnCancel(); }
			});
		} else fillList();
	}
	
	void addButton(int idText, int idButton) {
		addChild(new CtrlButton(0, 0, GameView.getString(idText), 1).registerClickHandler(new CtrlButton.ClickHandler() {
			public void onClick(CtrlBase ctrl) { OnCommand(ctrl.id); }
		})).setID(idButton);
	}
	
	String getFolderName(String strName) {
		return "[" + GameView.getString(R.string.ms_msg_Folder) + "] " + strName;
	}
	
	void fillList() {
		list.removeAll();
		File[] files = dirCurrent.listFiles();
		// listFiles gives null when the folder can't be read, so an empty array keeps the two
		// passes below from failing.
		if (files == null) files = new File[0];
		Arrays.sort(files);
		
		// The parent row appears only below the root, so the list never leads outside the record
		// folder.
		if (!dirCurrent.equals(dirRoot)) list.addLine(-1, null, getFolderName(".."), dirCurrent.getParentFile());
		for (File f : files) {
			if (f.isDirectory()) list.addLine(-1, null, getFolderName(CtrlSaveLoad.decode(f.getName())), f);
		}
		// only records of this dialog's kind are offered
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith("." + strExt)) list.addLine(-1, null, CtrlSaveLoad.getDecodedFileName(f), f);
		}
		invalidate();
	}
	
	void open(File file) {
		if (file.isDirectory()) {
			dirCurrent = file;
			fillList();
		} else OnLoad(file);
	}
	
	void save(String strName) {
		if (strName == null || strName.trim().length() == 0) {
			// A blank name is not saved; editing of the name box starts instead.
			editName.beginEdit(0, 0);
			return;
		}
		// The trimmed title is encoded, so "a/b" becomes the file "a%2Fb." + strExt.
		final File file = new File(dirCurrent, CtrlSaveLoad.getEncodedFileName(strName.trim()) + "." + strExt);
		if (file.exists()) {
			showMessage(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_Overwrite, strName.trim()), CtrlMessageDlg.BTN_OKCANCEL) {
				public void OnOK() { closeMessage(); CtrlSaveLoadDlg.this.OnSave(file); }
				public void OnCancel() { closeMessage(); }
			});
		} else OnSave(file);
	}
	
	void OnCommand(int idButton) {
		final File file = (File) list.getObject(list.nSelect);
		switch (idButton) {
		case ID_OK:
			if (bSave) save(editName.strTitle);
			else if (file != null) open(file);
			break;
		case ID_DELETE:
			// With no row selected, or on the parent row, delete does nothing; File.delete removes
			// a folder only when it is empty.
			if (file == null || file.equals(dirCurrent.getParentFile())) break;
			showMessage(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_ConfirmDelete, list.getText(list.nSelect)), CtrlMessageDlg.BTN_OKCANCEL) {
				public void OnOK() { file.delete(); closeMessage(); fillList(); }
				public void OnCancel() { closeMessage(); }
			});
			break;
		case ID_NEWFOLDER:
			showMessage(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_EnterFolderName), "", 40, CtrlMessageDlg.BTN_OKCANCEL) {
				public void OnOK() {
					String strName = getInputString();
					closeMessage();
					// A null input creates no folder; a given name is trimmed and encoded like a
					// record title.
					if (strName != null) {
						new File(dirCurrent, CtrlSaveLoad.getEncodedFileName(strName.trim())).mkdir();
						fillList();
					}
				}
				public void OnCancel() { closeMessage(); }
			});
			break;
		case ID_CANCEL:
			OnCancel();
			break;
		}
	}
	
	void showMessage(CtrlMessageDlg dlg) {
		dlgMsg = dlg;
		addChild(dlgMsg);
		recalcLayout();
	}
	
	void closeMessage() {
		removeChild(dlgMsg);
		dlgMsg = null;
		invalidate();
	}
	
	/**
	 * While a message is up, it alone takes the input.
	 */
	public boolean onInput(int key, int x, int y) {
		if (dlgMsg == null || bDisabled) return super.onInput(key, x, y);
		
		// Only pointer events carry coordinates, so only they are moved into this control's frame,
		// where the child message sits.
		if ((defkey.POINTER_PARAM(key) & defkey.POINTER_EVENT) != 0) {
			x -= this.x;
			y -= this.y;
		}
		dlgMsg.onInput(key, x, y);
		return true;
	}
	
	/**
	 * A message is painted again whenever the controls under it are, so that it stays on top.
	 */
	@Override
	public void paint(Graphics g) {
		if (dlgMsg != null && !isValid()) dlgMsg.invalidate();
		super.paint(g);
	}
	
	@Override
	public void recalcLayout() {
		// With height 300 the buttons sit at y 266 and the edit box at 234, and the list fills y
		// 38 to 230, below the title frame drawn from y 4 to 34.
		int yButtons = height - 34, yEnd = yButtons - 4;
		if (editName != null) {
			editName.setBounds(6, yEnd - 28, width - 12, 28);
			yEnd -= 32;
		}
		list.setBounds(6, 38, width - 12, yEnd - 38);
		
		// With width 200, w is 48, so the buttons start at x 4, 52, 100 and 148, each 46 wide.
		int w = (width - 8) / 4;
		for (int i = 0; i < 4; i++) getChildByID(ID_OK + i).setBounds(4 + i * w, yButtons, w - 2, 30);
		
		if (dlgMsg != null) {
			int h = dlgMsg.getActualHeight();
			// The message keeps its own height and is centred vertically.
			dlgMsg.setBounds(4, (height - h) / 2, width - 8, h);
		}
		super.recalcLayout();
	}
	
	@Override
	public void OnPaint(Graphics g) {
		g.setColor(0);
		g.fillRoundRect(1, 1, width - 3, height - 3, 5, 5);
		g.setColor(0xFF942B);
		g.drawRoundRect(1, 1, width - 3, height - 3, 5, 5);
		g.drawRoundRect(4, 4, width - 9, 30, 3, 3);
		
		g.setFontColor(0xFF942B, Graphics.FNTBG_TRANSPARENT);
		if (strTitle != null) g.drawString(strTitle, 8, 19, Graphics.LEFT | Graphics.VCENTER);
		// Inside a subfolder, the folder's decoded name is drawn at the right of the title bar.
		if (dirCurrent != null && !dirCurrent.equals(dirRoot))
			g.drawString(getFolderName(CtrlSaveLoad.decode(dirCurrent.getName())), width - 8, 19, Graphics.RIGHT | Graphics.VCENTER);
	}
}
