// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

import android.os.Handler;
import android.os.Looper;

public class ArmActivity extends BillingActivity {
	protected boolean bDoArmAuthentication = true;
	protected String strExpiredAt = null;
	protected GameView mGameView;
	protected Handler handler = new Handler(Looper.getMainLooper());
}
