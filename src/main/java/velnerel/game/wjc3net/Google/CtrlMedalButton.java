/*
 * Draws a medal slot button. Its face eases down about 3 px while pushed and back up when
 * released, and the medal image and a new-badge appear only when the medal is set.
 */
package velnerel.game.wjc3net.Google;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlMedalButton extends CtrlButton {
	float dy=0;
	boolean bNew, bSet;
	
	//===== constructor
	public CtrlMedalButton(int n, boolean _bNew, boolean _bSet)
	{
		bNew=_bNew;
		bSet=_bSet;		
		// Ids are offset by 256, and OnPaint subtracts it again to pick the medal frame.
		this.id = n+256;
	}
	
	//===== paint
	public void OnPaint(Graphics g)
	{
		if (bPushed)
			dy=MathExt.approach(dy, 3, 2, 0.1f);
		else
			dy=MathExt.approach(dy, 0, 1, 0.1f);

		float cx = width/2, cy = (int)(height/2+dy);
		png.drawGeneralImage(g, PNGList.MSR_UI, bSet ? 1: 0, cx, cy, 40, -1, 3);
		if (bSet)
		{
			png.drawGeneralImage(g, PNGList.MSR_MEDAL, id-256, cx, cy-1, 28, -1, 3);
			if (bNew)
				png.drawGeneralImage(g, PNGList.MSR_UI, 2, cx-20, cy-20, 10, -1, 20);
		}
		invalidate();		
	}
	
}
