package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The touch marker: follows the finger in screen pixels and is drawn while it is down.
 */
public class PointerShow {
	public float tx, ty;
	private float ax, ay;	// where the finger last counted as moved
	private boolean bDown = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Takes the finger's position; pressure 0 means it was lifted. Returns true when the finger
	 * moved farther than the marker's size since it last counted as moved.
	 */
	public boolean setParam(float x, float y, float pressure) {
		// The distance is |dx| + |dy|, not the straight-line distance.
		boolean bMoved = Math.abs(x - ax) + Math.abs(y - ay) > defkey.FINGER_POINT_SIZE;
		// A fresh press moves the anchor to the press point, so the next move is measured from
		// there.
		if (bMoved || !bDown) {
			ax = x;
			ay = y;
		}
		tx = x;
		ty = y;
		bDown = pressure > 0;
		return bMoved;
	}

	public void Draw(Canvas c) {
		if (!bDown) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60FF942B);
		c.drawCircle(tx, ty, defkey.FINGER_POINT_SIZE * 2, paint);
	}
}
