package velnerel.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The activity that hosts the game: it runs the game view's life cycle (OnResume starts the render
 * thread), turns Android's back key into the game's key 28, and answers the game's handler
 * messages (GameView and WidgetLayout name the what codes).
 */
public class ArmActivity extends BillingActivity {
	protected boolean bDoArmAuthentication = true;
	protected String strExpiredAt = null;		// "YYYYMMDD", null when the build never expires
	protected GameView mGameView;
	private ProgressDialog dlgWait = null;
	private MSUriReciever rcvImage = null;
	static boolean bExpiryShown = false;

	/**
	 * Tied to the main looper, so the render thread can post here and every case runs on the UI
	 * thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(ArmActivity.this, (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// If the store service can't start, the proxy hears of it through onClose(false).
				if (!runBillService(msg.obj))
					((StoreProxy)msg.obj).onClose(false);
				break;
			case 2:
				// Any dialog already up is dismissed first. arg1 1 shows a new one, and anything
				// else only hides.
				if (dlgWait != null)
					dlgWait.dismiss();
				dlgWait = (msg.arg1 == 1) ? ProgressDialog.show(ArmActivity.this, null, (CharSequence)msg.obj, true) : null;
				break;
			// This build knows only the Play Store's links: the carrier stores' codes open it too.
			case 3: case 5: case 7: case 9:
				// The publisher search uses the first segment of the package name.
				goView("market://search?q=pub:" + getPackageName().split("\\.")[0]);
				break;
			case 4: case 6: case 8: case 10:
				goView("market://details?id=" + msg.obj);
				break;
			case 100:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj)));
				break;
			case 101: {
				WidgetLayout wl = (WidgetLayout)msg.obj;
				addContentView(wl.getNewInstance(ArmActivity.this), wl);
				wl.OnCreate();
				}
				break;
			case 102:
				if (((WidgetLayout)msg.obj).widget != null)
					((WidgetLayout)msg.obj).widget.setVisibility(msg.arg1);
				break;
			case 103:
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mGameView, InputMethodManager.SHOW_FORCED, (ResultReceiver)msg.obj);
				break;
			case 104:
			case 105:
				rcvImage = (MSUriReciever)msg.obj;
				// The request code is the message code, so onActivityResult can route the result
				// back to rcvImage.
				Intent i = (msg.what == 104) ? new Intent(Intent.ACTION_PICK).setType("image/*") : new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					startActivityForResult(i, msg.what);
				} catch (ActivityNotFoundException e) {
					// With no app to handle the intent, the receiver still gets its answer, as
					// null.
					onActivityResult(msg.what, RESULT_CANCELED, null);
				}
				break;
			case 106:
				goView((String)msg.obj);
				break;
			case 107:
				new AlertDialog.Builder(ArmActivity.this).setMessage((CharSequence)msg.obj)
					.setPositiveButton(android.R.string.ok, null).show();
				break;
			}
		}
	};

	void goView(String strUri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUri)));
		} catch (ActivityNotFoundException e) {
		}
	}

	boolean isExpired() {
		if (strExpiredAt == null || strExpiredAt.length() == 0)
			return false;
		try {
			// The date is read as midnight in the device's time zone, so the build counts as
			// expired from the start of that day.
			return new SimpleDateFormat("yyyyMMdd").parse(strExpiredAt).getTime() <= System.currentTimeMillis();
		} catch (ParseException e) {
			return true;	// a date that can't be read counts as passed
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The game is told through its state: 2 the licence notice, 1 the expiry notice, and 3
		// closes the program when it starts again after that notice.
		if (bDoArmAuthentication && !runArmService())
			mGameView.nGameState = 2;
		else if (isExpired()) {
			// bExpiryShown is static, so it outlives a recreated activity in the same process.
			mGameView.nGameState = bExpiryShown ? 3 : 1;
			bExpiryShown = true;
		}
		mGameView.OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mGameView.OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameView.OnResume();
	}

	@Override
	protected void onPause() {
		mGameView.OnPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mGameView.OnStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mGameView.OnDestroy();
		super.onDestroy();
	}

	// The focused game view takes every key itself, so back is caught here first.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		// Both the down and the up are consumed, so back acts once, on release.
		if (event.getAction() == KeyEvent.ACTION_UP)
			onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!mGameView.onBackPressed())
			mGameView.keyRing.add(defkey.KEY_CLR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 104 || requestCode == 105) && rcvImage != null) {
			// The field is cleared before the call, so the receiver can start another request.
			MSUriReciever rcv = rcvImage;
			rcvImage = null;
			rcv.onReceive((resultCode == RESULT_OK && data != null) ? data.getData() : null);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android builds a managed dialog once per id; onPrepareDialog sets the current message
		// each time it is shown.
		if (id == 3)
			return new AlertDialog.Builder(this).setMessage(resMsg).setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 3)
			((AlertDialog)dialog).setMessage(resMsg);
	}
}
