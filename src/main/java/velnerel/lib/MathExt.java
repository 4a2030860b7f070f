package velnerel.lib;

/**
 * Integer trigonometry in degrees, fixed point scaled by 1024, and the step motion the
 * controls animate with.
 */
public class MathExt {
	private static final int[] SIN = new int[360];

	static {
		for (int i = 0; i < 360; i++)
			SIN[i] = (int)Math.round(Math.sin(Math.toRadians(i)) * 1024);
	}

	private static int norm(int deg) {
		deg %= 360;
		// % keeps the sign, so -30 becomes 330.
		return (deg < 0) ? deg + 360 : deg;
	}

	public static int sin(int deg) {
		return SIN[norm(deg)];
	}

	public static int cos(int deg) {
		return SIN[norm(deg + 90)];
	}

	/**
	 * The direction of (dx, dy) in degrees from 0 to 360, y growing downwards as on the screen,
	 * so that cos and sin of the result point back along it.
	 */
	public static float atan(int dx, int dy) {
		float deg = (float)Math.toDegrees(Math.atan2(dy, dx));
		return (deg < 0) ? deg + 360 : deg;
	}

	/**
	 * Moves cur toward tobe by rate*step; the result is exactly tobe once it would reach it.
	 */
	public static float approach(float cur, float tobe, float rate, float step) {
		float d = rate * step;
		if (Math.abs(tobe - cur) <= d) return tobe;
		return (cur < tobe) ? cur + d : cur - d;
	}

	/**
	 * The turn from one angle to another, in degrees: positive (0..359) when bIncrease,
	 * otherwise negative (-359..0).
	 */
	public static int getRadLength(int from, int to, boolean bIncrease) {
		int d = norm(to - from);
		// From 350 to 10 gives 20 when increasing and -340 otherwise; equal angles give 0 either
		// way.
		return (bIncrease || d == 0) ? d : d - 360;
	}

	// (x, y) rotated by deg
	public static int RvX(int deg, int x, int y) {
		// The shift undoes the 1024 scale and rounds down, so RvY(90, 100, 0) is 100. Products
		// overflow int once |x| or |y| passes about a million.
		return (x * cos(deg) - y * sin(deg)) >> 10;
	}

	public static int RvY(int deg, int x, int y) {
		return (x * sin(deg) + y * cos(deg)) >> 10;
	}
}
