/*
 * Robolectric tests for the Android side of velnerel.lib as MainActivity hosts it. They cover key
 * routing, purchase flow, window scaling, toasts, the gallery picker, the text box, child key
 * dispatch, button sizing and the expiry check. Most tests call a static GameView or CtrlEdit
 * entry point, idle the main looper so posted work runs, then read the shadows or game fields.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;

import google.billing.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import velnerel.game.wjc3net.Google.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ArmActivityTest {
	// started but not resumed, so no render thread takes the queued keys
	ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).create().start();
	/**
	 * Built once for each test instance, in created and started state. The expiry test drives it
	 * further with stop and restart.
	 */
	MainActivity act = ac.get();
	/**
	 * Starts as Uri.EMPTY, not null, so assertNull after a cancel proves the receiver really got
	 * null.
	 */
	Uri uriGot = Uri.EMPTY;

	@Test
	public void backReachesTheGameAsKey28() {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A down and an up give a single entry in keyRing, not two.
		assertEquals(Arrays.asList(defkey.KEY_CLR), act.mGameView.keyRing);
	}

	// a purchase goes through the host's handler to BillingActivity: unpaid closes the proxy with
	// false; paid (only by this test's call) consumes and reports the charge to the server
	@Test
	public void purchaseEndsUnpaidOrReportsTheCharge() {
		final StringBuilder sb = new StringBuilder();
		for (boolean bPaid : new boolean[] { false, true }) {
			// A static switch. It is set back to false after the loop so later tests see an unpaid
			// store.
			IabHelper.setPaidForTest(bPaid);
			StoreProxy proxy = new StoreProxy() {
				public void onClose(boolean bSuccess) { sb.append("close " + bSuccess + ";"); }
			};
			// This MSNetwork is never connected. The override records the charge report in sb
			// instead.
			proxy.NL = new MSNetwork("WJC3", null, null) {
				public void sendServerChargePacket(String strKind, int nPrice, String strPID) {
					sb.append(strKind + " " + nPrice + " " + strPID + ";");
				}
			};
			proxy.nPrice = 1000;
			proxy.strPID = "mana_100";
			GameView.showPurchaseDialog(proxy);
			shadowOf(Looper.getMainLooper()).idle();
		}
		IabHelper.setPaidForTest(false);
		// The unpaid round gives "close false;". The paid round gives the charge line, then "close
		// true;".
		assertEquals("close false;RECORD 1000 mana_100;close true;", sb.toString());
	}

	// a logical window as the pixels of a screen twice the logical size
	@Test
	@Config(qualifiers = "w546dp-h320dp-land-xhdpi")
	public void windowIsSetInScreenPixels() {
		act.mGameView.SetWindow(10, 20, 100, 50);
		// Each value is doubled: left 10→20, top 20→40, right 10+100→220, bottom 20+50→140. This
		// matches xhdpi's 2x scale.
		assertEquals(new Rect(20, 40, 220, 140), act.mGameView.rcDirty);
	}

	@Test
	public void gameMessageShowsAsToast() {
		GameView.showBriefMsg("hello");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryAnswerReachesTheReceiverNullWhenCancelled() {
		Uri uriPicked = Uri.parse("content://media/external/images/media/7");
		for (int i = 0; i < 2; i++) {
			// The same receiver is passed both rounds, so round two must overwrite the URI that
			// round one picked.
			GameView.openGallery(uri -> uriGot = uri);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, r.intent.getAction());
			assertEquals("image/*", r.intent.getType());
			if (i == 0) {
				shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uriPicked));
				assertEquals(uriPicked, uriGot);
			} else {
				shadowOf(act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
				assertNull(uriGot);
			}
		}
	}

	@Test
	public void textBoxOpensOverTheGameAndTypesIntoTheControlBeingEdited() {
		// CtrlEdit.edit is static; clearing it keeps a text box from an earlier test out of this
		// one.
		CtrlEdit.edit = null;
		new CtrlEdit("chat", 10);
		CtrlEdit name = new CtrlEdit("name", 40);
		name.beginEdit(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		EditText box = (EditText)CtrlEdit.edit.widget;
		// The box is made with the activity as its context.
		assertEquals(act, box.getContext());
		box.setText("First game");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The typed text goes to name, the control that called beginEdit, not to chat.
		assertEquals("First game", name.strTitle);
	}

	// a control without a length limit (-1) opens the text box, and another control collected by
	// the runtime meanwhile leaves it up
	@Test
	public void textBoxWithoutLimitStaysUpWhenAnotherControlIsCollected() {
		CtrlEdit.edit = null;
		CtrlEdit chat = new CtrlEdit("chat", 10);
		new CtrlEdit("note", -1).beginEdit(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// finalize is called directly, to make it run at a known point and not at an uncertain GC.
		chat.finalize();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, CtrlEdit.edit.widget.getVisibility());
	}

	// a key given to a control reaches its child, wherever the child sits
	@Test
	public void keyReachesTheChildOfAControl() {
		final int[] nKey = { 0 };
		CtrlBase page = new CtrlBase() { public void OnPaint(Graphics g) {} };
		page.setBounds(20, 40, 200, 100);
		page.addChild(new CtrlBase() {
			public void OnPaint(Graphics g) {}
			protected boolean keyPressed(int key) { nKey[0] = key; return true; }
		}.setBounds(10, 10, 50, 20));
		// The key is given to the parent, and the child's handler returns true, so onInput reports
		// it handled.
		assertTrue(page.onInput(defkey.KEY_CLR));
		assertEquals(defkey.KEY_CLR, nKey[0]);
	}

	// a titled button keeps its height however often its picture is set, the picture 10 less
	@Test
	public void buttonKeepsItsHeightWhenItsPictureIsSetAgain() {
		ColorDrawable d = new ColorDrawable();
		CtrlButton b = new CtrlButton(d, "OK", false);
		b.setBounds(0, 0, 40, 40);
		// Setting the picture twice must not shrink the button each time.
		b.setDrawable(d);
		b.setDrawable(d);
		assertEquals(40, b.height);
		assertEquals(30, d.getBounds().height());
	}

	@Test
	public void expiredDateSendsTheGameToNoticeThenExit() {
		GameView game = act.mGameView;
		act.strExpiredAt = "29991231";
		// Each stop and restart runs the expiry check again; a future date leaves the game in
		// state 257.
		ac.stop().restart();
		assertEquals(257, game.nGameState);
		act.strExpiredAt = "20000101";
		ac.stop().restart();
		assertEquals(1, game.nGameState);
		// A third restart with the same past date moves the game from 1 to 3.
		ac.stop().restart();
		assertEquals(3, game.nGameState);
	}
}
