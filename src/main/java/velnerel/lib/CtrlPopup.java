package velnerel.lib;

/**
 * A transparent container of controls: the dialogs and tab pages are built on it.
 */
public class CtrlPopup extends CtrlBase {
	private CtrlBase savedChild = null;

	@Override
	public void OnPaint(Graphics g) {
	}

	/**
	 * Puts the current children aside, leaving the popup empty for another dialog.
	 */
	public void saveChildren() {
		// Only one set is kept: saving again before a restore replaces it.
		savedChild = child;
		child = null;
		invalidate();
	}

	/**
	 * Brings back the children that saveChildren put aside; those added since are dropped.
	 */
	public void restoreChildren() {
		if (savedChild == null) return;
		removeChildren();
		child = savedChild;
		savedChild = null;
		for (CtrlBase t = child; t != null; t = t.next) t.parent = this;
		invalidate();
	}
}
