package velnerel.game.wjc3net.Google;

/**
 * Build constants of this client.
 */
public class def {
	// 0: expiring build, 1: full client, 2: lite client
	public static final int nClientVersion = 1;
	// 4: Google Play, where the product id is the package name
	public static final int nBuildType = 4;
	// Only an expiring build (client version 0) carries a date; this build has none.
	public static final String strExpiredAt = null;
	// version suffix shown after the version name, by client version
	public static final String[] strCV = { " trial", "", " lite" };

	// Mana items that the online shop sells: product code, price and name of each.
	public static final String[] strCodeCashItem = { "mana_100", "mana_500", "mana_1200" };
	/**
	 * This array runs parallel to strCodeCashItem and strItemName. Entry i of each describes one
	 * item, so all three must keep the same length and order.
	 */
	public static final int[] nPriceCashItem = { 1000, 5000, 10000 };
	public static final String[] strItemName = { "Mana 100", "Mana 500", "Mana 1200" };
}
