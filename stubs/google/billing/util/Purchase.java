/*
 * STAND-IN for the in-app billing helper's purchase (google.billing.util): the product and the
 * payload the purchase was made with.
 */
package google.billing.util;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
