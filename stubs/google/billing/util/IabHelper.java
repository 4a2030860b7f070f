/*
 * STAND-IN for the in-app billing helper (google.billing.util), which no registry serves to this
 * build. Billing is not rebuilt: setup succeeds, the inventory is empty, and every purchase ends
 * unpaid (response 3, billing unavailable). Only a test's own call of setPaidForTest makes a
 * purchase answer paid; nothing in the program or its start calls it.
 */
package google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public boolean mDebugLog = false;
	public boolean mAsyncInProgress = false;
	private static boolean bPaidForTest = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String msg) { super(msg); }
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	// for tests only: makes the next purchases answer paid
	public static void setPaidForTest(boolean bPaid) {
		bPaidForTest = bPaid;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void disposeWhenFinished() {
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory()));
	}

	/**
	 * Opens no purchase screen, unlike the helper, which sends the Play purchase intent and
	 * finishes in handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		handler.post(() -> {
			flagEndAsync();
			if (bPaidForTest)
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, extraData));
			else
				listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		handler.post(() -> {
			flagEndAsync();
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		});
	}

	/**
	 * Always false here, while the helper returns true for its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
