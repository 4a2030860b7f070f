/*
 * A button whose drawable toggles between the platform's unchecked and checked checkbox images,
 * with nSelect holding the state as 0 or 1.
 */
package velnerel.lib;

import android.graphics.drawable.Drawable;

public class CtrlCheckButton extends CtrlButton {
	/**
	 * Shared by every instance and reloaded by each constructor.
	 */
	static Drawable drCheck[] = new Drawable[2];
	
	public CtrlCheckButton (String strCmd, boolean _bChecked) {
		strTitle = strCmd;		
		drCheck[0] = GameView.mContext.getResources().getDrawable(android.R.drawable.checkbox_off_background);
		drCheck[1] = GameView.mContext.getResources().getDrawable(android.R.drawable.checkbox_on_background);
		setChecked(_bChecked);
		
		onClickListener = onDefaultClickListener;
	}
	
	public void setChecked(boolean _bChecked) {
		nSelect = _bChecked ? 1 : 0;
		drSrc = drCheck[nSelect];
		drSrc.setBounds(0, 0, width, height);
		invalidate();
	}
	
	public boolean isChecked() {
		return nSelect == 1;
	}

	/**
	 * The default click toggles the state, then passes the new state to onStateChanged, which
	 * subclasses override.
	 */
	protected ClickHandler onDefaultClickListener = new ClickHandler() {
		@Override
		public void onClick(CtrlBase ctrl) {
			setChecked(nSelect == 0);
			onStateChanged(nSelect == 1);
		}
	};
	
	public void onStateChanged(boolean bNewState) {	}
}
