/*
 * Runs a Google Play in-app purchase through IabHelper for one StoreProxy at a time and reports
 * the outcome back to that proxy. runBillService stores the proxy in the static tmpProxy and
 * starts an inventory query. The query's listener either consumes an existing purchase of the
 * proxy's product or launches the purchase flow, whose listener checks SKU and payload before
 * consuming. A successful consume marks the proxy successful and closes it. Result failures in the
 * listeners close it through releaseBillconn, after showing dialog 3 except for response -1005.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import google.billing.util.IabHelper;
import google.billing.util.IabResult;
import google.billing.util.Inventory;
import google.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingActivity extends Activity {
	protected static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Text for dialog 3. runBillService sets a default before each query, and the listeners
	 * replace it only when mDebugLog is on.
	 */
	protected static String resMsg;
	public static String AID = "YOUR_APP_ID";
	public static String CID = "YOUR_APP_ID";
	public static String PID = "YOUR_PRODUCT_ID";
	
	private static final byte[] SALT = "YOUR_SALT".getBytes();
	public static StoreProxy tmpProxy=null;
	public static boolean bInitChecked=false;
	
	public static List<String> blockingProcess=new ArrayList<String>();
	/**
	 * Always returns true here; subclasses can override it.
	 */
	protected boolean runArmService(){
		return true;
	}
	IabHelper mHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs asynchronously. On failure the listener stores the result in resMsg and shows
		// dialog 3; on success nothing else happens here.
		mHelper = new IabHelper(BillingActivity.this, BASE64_PUBLIC_KEY);
		mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
               if (!result.isSuccess()) {
                   // Oh noes, there was a problem.
            	   resMsg="Problem setting up in-app billing: " + result;
            	   BillingActivity.this.showDialog(3);
               }
            }
         });
	}	
	@Override
	protected void onDestroy(){
		// Exceptions from disposal are swallowed so super.onDestroy still runs.
		try{
			mHelper.disposeWhenFinished();
		}catch(Exception e){};
		super.onDestroy();
	}
	protected boolean runBillService(Object proxy) {
		// Returns false without touching tmpProxy when the helper already has an async operation
		// running. Otherwise it returns true even if starting the query threw, and in that case
		// the proxy has already been closed with false.
		if(!mHelper.mAsyncInProgress){
			try{
				tmpProxy=(StoreProxy)proxy;
				tmpProxy.bSuccess=false;
				// A fresh random UUID becomes the developer payload passed to launchPurchaseFlow,
				// and the purchase listener accepts only a purchase whose payload equals it.
				tmpProxy.strItemName=UUID.randomUUID().toString();
				// Default text for dialog 3 in case a later failure leaves resMsg unchanged.
				resMsg="결제 과정에서 오류가 발생했습니다.\r\n잠시 후 다시 시도 해주십시오.";
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}catch(IabHelper.IabAsyncInProgressException e){
				GameView.showBriefMsg("다른 과금작업이 진행중입니다.\n잠시후 다시 시도해 주십시오.");
				if(tmpProxy!=null)
					tmpProxy.onClose(false);
			}
			return true;
		}
		return false;
	}
	/**
	 * Reports the proxy's current bSuccess to onClose and clears tmpProxy, so a second call does
	 * nothing.
	 */
	private void releaseBillconn(){
		if(tmpProxy!=null)
		{
			tmpProxy.onClose(tmpProxy.bSuccess);
			tmpProxy=null;
		}
	}
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	if (mHelper != null) {
        		if (result.isFailure()) {
        			// Response -1005 closes the proxy without showing a dialog; other failures
        			// show dialog 3 first.
        			if(result.getResponse()==-1005){
        				releaseBillconn();
        			}
        			else{
	        			if (mHelper.mDebugLog)
	        				resMsg="Error purchasing: " + result;
	        			BillingActivity.this.showDialog(3);
	        			releaseBillconn();
        			}
        			return;
        		}
        		if(tmpProxy!=null){
        			// Consumes only when both SKU and payload match this request; a mismatch
        			// closes the proxy with bSuccess still false.
        			if(purchase.getSku().equals(tmpProxy.strPID) 
        					&& purchase.getDeveloperPayload().equals(tmpProxy.strItemName)){ 
        				try{
                  			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
      					}catch(IabHelper.IabAsyncInProgressException e){
      						e.printStackTrace();
      						releaseBillconn();
      					}
        			}
        			else
        				releaseBillconn();
        		}
        	}
        }
    };

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if(mHelper!=null)
			{
				// On success the proxy receives onItemPurchaseComplete and then onClose(true), in
				// that order.
				boolean bOK=result.isSuccess();
				if(bOK){
					if(tmpProxy!=null){
						tmpProxy.bSuccess=true;
						if(tmpProxy!=null){
							tmpProxy.onItemPurchaseComplete();
							tmpProxy.onClose(true);
						}
					}
	        	} else {
	        		if (mHelper.mDebugLog)
	    				resMsg="Error purchasing: " + result;
	        		BillingActivity.this.showDialog(3);
					releaseBillconn();
				}
        	}
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	// Ends the query's async flag so the following consume or purchase call can start its
        	// own async operation.
        	if (mHelper != null) mHelper.flagEndAsync();
            if (result.isFailure()) {
            	if (mHelper.mDebugLog)
    				resMsg="Error purchasing: " + result;
	        	BillingActivity.this.showDialog(3);
            	releaseBillconn();
    		    return;
            }
            try{
            	// an unconsumed purchase of the same product is consumed first
            	if(inventory.hasPurchase(tmpProxy.strPID)){                                            
            		mHelper.consumeAsync(inventory.getPurchase(tmpProxy.strPID), mConsumeFinishedListener);
            	}                                                                                                                 
                else{		                                                                                                
                	// Request code 10001 is what handleActivityResult receives in
                	// onActivityResult, which routes the result to mPurchaseFinishedListener.
                	mHelper.launchPurchaseFlow(BillingActivity.this, tmpProxy.strPID, 10001, mPurchaseFinishedListener, tmpProxy.strItemName);
                }
            }catch(IabHelper.IabAsyncInProgressException e){
            	e.printStackTrace();
            }
        }
    };
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exceptions from the helper are swallowed and the result falls through to super.
		try{
			// Pass on the activity result to the helper for handling
			if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}catch(Exception e){}
		// not handled, so handle it ourselves
		super.onActivityResult(requestCode, resultCode, data);
	}
}
