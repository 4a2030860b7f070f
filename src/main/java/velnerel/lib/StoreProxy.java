/*
 * Holds one purchase's price and id; completing it sends a RECORD charge packet through NL, and an
 * unsuccessful close calls NL.resetTimeout.
 */
package velnerel.lib;

public class StoreProxy
{
	public MSNetwork	NL = null;

	public String	strItemName	= "";
	public int		nType;
	public int		nPrice;
	public String	strPID;
	public boolean	bSuccess	= false;

	public void onItemPurchaseComplete() {
		NL.sendServerChargePacket("RECORD", nPrice, strPID);
	}

	public void onClose(boolean bSuccess) {
		if (!bSuccess)
			NL.resetTimeout();
	}
}
