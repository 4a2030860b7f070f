/*
 * A dialog built from child controls: a rich-text message, an optional single-line edit, then OK
 * and/or Cancel buttons chosen by bit flags. The message is child 0, the edit is child 1 when
 * present, and the buttons follow. That order is why getActualHeight and recalcLayout skip the
 * first c children when sizing the button row. Each button calls OnOK or OnCancel, which are empty
 * hooks to override.
 */
package velnerel.lib;

public class CtrlMessageDlg extends CtrlBase {
	/**
	 * The flags are bits, so BTN_OKCANCEL = 3 adds both buttons.
	 */
	final static int BTN_OK = 1, BTN_CANCEL = 2, BTN_OKCANCEL = BTN_OK + BTN_CANCEL;
	CtrlRichTextBox msg;
	CtrlEdit edit;
	public CtrlMessageDlg(String strMsg, int fButtons)
	{
		addMsg(strMsg);
		addButtons(fButtons);
	}
	public CtrlMessageDlg(String strMsg, String strInputDefault, int nMaxInputChar,
			int fButtons)
	{
		addMsg(strMsg);
		addInput(strInputDefault, nMaxInputChar);
		addButtons(fButtons);
	}

	private void addMsg(String strMsg)
	{
		msg = new CtrlRichTextBox(true, 310);
		msg.setText(strMsg);
		msg.setDefaultColor(0xff942b, 0);
		addChild(msg);		
	}
	private void addInput(String strDefault, int nMax)
	{
		edit = new CtrlEdit(strDefault, nMax);
		edit.setFontSize(12);
		edit.bShadow = false;
		addChild(edit);
	}
	private void addButtons(int fButtons)
	{
		if((fButtons & BTN_OK) == BTN_OK)
		{
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 20),
					GameView.getString(android.R.string.ok),false)
			 .registerClickHandler(new CtrlButton.ClickHandler() {
					@Override public void onClick(CtrlBase ctrl) {
						OnOK();
					}})).setID(BTN_OK);
		}
		if((fButtons & BTN_CANCEL) == BTN_CANCEL)
		{
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 21),
					GameView.getString(android.R.string.cancel),false)
			.registerClickHandler(new CtrlButton.ClickHandler() {
				@Override public void onClick(CtrlBase ctrl) {
					OnCancel();
				}})).setID(BTN_CANCEL);
		}
	}
	public String getInputString(){
		// Returns null, not "", when there is no edit or it is empty.
		return (edit== null || edit.strTitle == null || edit.strTitle.length() == 0) ? null :
			edit.strTitle;
	}
	@Override
	public int getActualHeight() {
		// Adds 8 pixels of margin and 16 of padding around the message, 32 for the edit, and 34
		// for the button row when any buttons exist.
		int h = 8 + msg.getActualHeight() + 16;
		int n = countChild();
		int c = 1;
		if(edit != null) 
		{
			h += 32;
			// The edit is a child but takes no button slot, so it is counted in c, as in
			// recalcLayout.
			c++;
		}
		if(n > c)
			h += 34;
		return h;
	}
	@Override
	public void recalcLayout() {
		int n = countChild();
		final int DY = 2;
		int c = 1;
		int left = 0, top = 2 + DY, hEdit = 0;
		if(edit != null)
		{
			hEdit = 32;
			c++;
		}
		msg.setBounds(4, 4, width - 8, msg.getActualHeight() + 16);
		top += msg.height;
		if(edit != null)
		{
			edit.setBounds(4,top + 4, width -8, 24);
			top += hEdit;
		}
		if(n > c)
		{
			// Buttons share width - 6 evenly along the bottom; for example, width 200 with two
			// buttons gives w = 97, each drawn 96 wide.
			int w = (width-6) / (n - c);
			for (int i = c; i < n; i++) {
				CtrlBase btn = getChildByIndex(i);
				if(btn != null){
					btn.setBounds(3 + left, height-4-30, w-1, 30);
				left += w;
				}
			}
		}
		super.recalcLayout();
	}
	@Override
	public void OnPaint(Graphics g) {
		int left = 0, top = 0;
		g.setColor(0);
		// Draws a black rounded background with an orange border; the children paint over it.
		g.fillRoundRect(left+1, top+1, width - 3, height - 3, 5, 5);
		
		g.setColor(0xff942b);
		g.drawRoundRect(left + 1, top + 1, width -3, height-3, 5, 5);
	}
	public void OnOK(){}
	public void OnCancel(){}
}
