/*
 * Hosts the CCC3 game view and shows ads over it. onCreate sets store and build identifiers before
 * the base class starts, then installs the view as content. A banner is later layered over it with
 * addContentView. Ad calls are posted to the UI thread, where the banner and interstitial objects
 * are created lazily and reused. Per-key "Do not Show" preference flags gate both ad kinds.
 */
package velnerel.game.wjc3net.Google;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;

public class MainActivity extends ArmActivity {

    /**
     * Set in onCreate. getBannerHeight reads it without a null check, so it must not be called
     * before the activity is created.
     */
    public static MainActivity theActivity;
    public static boolean mAdViewShow = false;
    /**
     * While true, ShowBanner ignores show requests and only lets hide requests through. The code
     * here only ever clears it.
     */
    public static boolean bAbout2Visible = false;

    public com.google.android.gms.ads.AdView mAdView; // adMob Ad View
    private com.google.android.gms.ads.InterstitialAd interstitialAdmob=null;
    private int iAdsTerm = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	    MainActivity.theActivity = this;
	    bDoArmAuthentication = false;
	    switch(def.nClientVersion){
	    case 0: strExpiredAt = def.strExpiredAt; break;
	    }

	    // Build types 0, 1 and 2 set the same three IDs. Type 4 only replaces PID with the package
	    // name, and any other type leaves all three untouched.
	    switch(def.nBuildType){
	    case 0:
	    case 1:
		    AID = "OA00000000";
		    CID = "OA00000000";
		    PID = "0000000000";
		    break;
	    case 2:
		    AID = "OA00000000";
		    CID = "OA00000000";
		    PID = "0000000000";
		    break;
	    case 4:
		    PID = "velnerel.game.wjc3net.Google";
		    break;
	    }
            super.onCreate(savedInstanceState);
            
            // The view is also published through CtrlBase so controls can reach it, and
            // onBackPressed later casts mGameView back to CCC3.
            mGameView = new CCC3(this, handler);
            CtrlBase.mGameView = mGameView;
            setContentView(mGameView);
    }

    public boolean isAdBlocked(String strKey)
    {
        // Each key gets its own private preference file named package + key + .AdInfo. An unset
        // flag reads false, so ads show until blockAds(key, true) has been called.
        SharedPreferences appInfo =
                getSharedPreferences(getPackageName()+"."+strKey+".AdInfo", 0);
        return appInfo.getBoolean("Do not Show", false);
    }
    public void blockAds(String strKey, boolean bBlock)
    {
        SharedPreferences appInfo =
                getSharedPreferences(getPackageName()+"."+strKey+".AdInfo", 0);
        SharedPreferences.Editor ed=appInfo.edit();
        ed.putBoolean("Do not Show", bBlock);
        ed.commit();    	
    }
    public void showInterstitialAds(){
    	if (!isAdBlocked("Inter")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // ad setup
                        if (interstitialAdmob == null) {
                            interstitialAdmob = new com.google.android.gms.ads.InterstitialAd(MainActivity.this);
                            interstitialAdmob.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        }
                        // On the first call nothing is loaded yet, so this only starts a load. The
                        // ad is shown by a later call once loading has finished.
                        if (interstitialAdmob != null && interstitialAdmob.isLoaded()) {
                            interstitialAdmob.show();
                        } else if (interstitialAdmob != null && !interstitialAdmob.isLoaded()) {
                            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                                        .build();
                            interstitialAdmob.loadAd(adRequest);
                        }
                    }
                });
    	}
    }
    public void prepareNextInterstitialAds(){
    	if (!isAdBlocked("Inter")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // ad setup
                        if (interstitialAdmob == null) {
                            interstitialAdmob = new com.google.android.gms.ads.InterstitialAd(MainActivity.this);
                            interstitialAdmob.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        }
                        // A load is requested only when the ad is neither loaded nor loading, so
                        // repeated calls do not start overlapping loads.
                        if (interstitialAdmob != null && !interstitialAdmob.isLoaded() && !interstitialAdmob.isLoading()) {
                            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                                    .build();
                            interstitialAdmob.loadAd(adRequest);
                        }
                    }
                });
        }
    }
    static public float getBannerHeight(){
	    float nH=0; //in view coordinate

	    // Returns 0 when there is no banner or it is hidden. Otherwise the pixel height is scaled
	    // by GameView.rY into view coordinates, e.g. a 100-pixel banner with rY 0.5 gives 50.
	    if(MainActivity.theActivity.mAdView != null && MainActivity.theActivity.mAdView.getVisibility() == View.VISIBLE){
	        nH = MainActivity.theActivity.mAdView.getHeight() * GameView.rY;
		}
		return nH;
    }

    public void ShowBanner(final boolean bShow){
        // When the interstitial key is blocked, the banner is destroyed and dropped rather than
        // hidden, and both flags are cleared, whatever bShow asks.
        if (isAdBlocked("Inter")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mAdView != null) {
                            mAdView.setVisibility(View.GONE);
                            mAdView.destroy();
                            mAdView = null;
                        }
                    mAdViewShow = false;
                    bAbout2Visible = false;
                }
            });
        }
        else if(!bShow || !bAbout2Visible){
            runOnUiThread(new Runnable() {
                public void run() {
			mAdViewShow = bShow;
	                if (bShow){
				if (mAdView == null) {
				    mAdView = new com.google.android.gms.ads.AdView(MainActivity.this);
				    mAdView.setBackgroundColor(0);
				    mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
				    //Frame Layout Banner (bottom)
					FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
						    FrameLayout.LayoutParams.FILL_PARENT,
						    FrameLayout.LayoutParams.WRAP_CONTENT);
					mAdView.setAdSize(new com.google.android.gms.ads.AdSize(
						    com.google.android.gms.ads.AdSize.FULL_WIDTH,
						    com.google.android.gms.ads.AdSize.AUTO_HEIGHT));
					adParams.gravity = Gravity.BOTTOM;
					// The 7 is in view coordinates, and dividing by rY turns it into pixels, the
					// inverse of getBannerHeight. With rY 0.5 the margin is 14 pixels.
					adParams.bottomMargin = (int)(7 / GameView.rY);
					addContentView(mAdView, adParams);

				    com.google.android.gms.ads.AdRequest adRequest =
					    new com.google.android.gms.ads.AdRequest.Builder().build();
				    mAdView.loadAd(adRequest);
				}
				mAdView.setVisibility(View.VISIBLE);
				mAdView.resume();
	                }else if (mAdView != null){
				// Hiding keeps the view and pauses it, so a later show can resume it without a new
				// ad request.
				mAdView.setVisibility(View.GONE);
				mAdView.pause();
	                }
		}
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The banner goes with the activity that holds it.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
	    CCC3 App = (CCC3) mGameView;
		Board board = App.board;
		// Back is refused while player1 is a local networked player, and a short message is shown
		// instead. In every other case, including no board, the default back handling runs.
		if(board != null && board.player1 != null && board.player1.isNetLocal())
			GameView.showBriefMsg(GameView.getString(R.string.board_NotAllowed));
		else
	        super.onBackPressed();
    }

}
