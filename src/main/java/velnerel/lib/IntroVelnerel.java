package velnerel.lib;

import android.os.SystemClock;

/**
 * The studio logo shown at start: its name in the vector letters of VectorString, which spin into
 * place and then wave like a flag.
 */
public class IntroVelnerel extends CtrlBase {
	static final String strLogo = "VELNEREL";
	static final int SPIN_TIME = 1200;
	VectorString vs = new VectorString();
	long tStart;

	public void reset() {
		tStart = SystemClock.uptimeMillis();
		vs.setScale(32, 32);
		vs.rgbFlag = 0xFF942B;
	}

	public void OnPaint(Graphics g) {
		int t = (int)(SystemClock.uptimeMillis() - tStart);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// Two turns that slow down to rest; the angle stays on 360 so the rotating, dotted path
		// keeps drawing once the letters are upright.
		if (t < SPIN_TIME) {
			int r = SPIN_TIME - t;
			// At t=600, r=600 gives 360 + 720*600/1200*600/1200 = 540; at t=0 it is 1080.
			// Multiplying before each division keeps the integer steps fine.
			vs.setAngle(360 + 720 * r / SPIN_TIME * r / SPIN_TIME);
		} else
			vs.setAngle(360);
		vs.bFlagMode = t >= SPIN_TIME;
		g.setColor(0xFF942B);
		vs.drawString(g, strLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		// Repaints every frame, so the flag keeps waving.
		invalidate();
	}
}
