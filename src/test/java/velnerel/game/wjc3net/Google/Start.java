/*
 * Launches the game under Robolectric and replays a text script against it, with the screen drawn
 * into a bitmap. ShadowScreen swaps in a surface holder whose canvases all paint into the static
 * bmpScreen, which the shot command writes out as PNG. run() reads the script one line at a time
 * and turns each command into touch, key, text or activity-result input. After every line it calls
 * pump, which moves the main looper's clock forward with real time and echoes toasts, alert
 * dialogs and started intents to stdout. The fields carry state from one pump call to the next:
 * clock baselines, counts of what has already been printed, and the last intent started for a
 * result.
 */
package velnerel.game.wjc3net.Google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;

/**
 * The start (not a test; README "Run"): MainActivity on a 1092x640 landscape screen, driven by the
 * script that -Dscript names. Lines: tap x y | drag x1 y1 x2 y2 | back | wait ms | type text |
 * pick [image-file] | shot name | waitfor name (until another client of the session has taken that
 * shot), in the game's logical coordinates; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w546dp-h320dp-land-xhdpi", shadows = Start.ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** The device's screen: the holder hands the game's render thread a canvas over a bitmap. */
	@Implements(SurfaceView.class)
	public static class ShadowScreen extends ShadowSurfaceView {
		/**
		 * Created in run() before the activity starts. It is shared by every holder, because the
		 * shadow class cannot take constructor arguments.
		 */
		static Bitmap bmpScreen;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// A fresh Canvas each frame, all over the same bitmap, so each frame lands
				// straight in bmpScreen.
				return new Canvas(bmpScreen);
			}
			@Override
			public void unlockCanvasAndPost(Canvas c) {
			}
		};
		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	Activity act;
	/**
	 * Real and looper clock readings taken together; pump compares the time each has advanced
	 * since. waitfor also treats a shot file older than tStart as stale.
	 */
	long tStart, tFakeStart;
	/**
	 * How many toasts and dialogs have already been printed, so each is reported only once.
	 */
	int nToasts, nDialogs;
	/**
	 * The latest activity started for a result, as pump saw it; pick answers this one.
	 */
	ShadowActivity.IntentForResult pending;

	@Test
	public void run() throws Exception {
		// -Dbattleserver: this client's JVM also runs the stand-in Battle Net server
		if (System.getProperty("battleserver") != null) {
			Thread t = new Thread(() -> {
				try {
					velnerel.server.BattleServer.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// A daemon thread, so the server does not keep the JVM alive once the script ends.
			t.setDaemon(true);
			t.start();
		}
		// Sounds play on Robolectric's media player. Music loops, and its player doubles its events at
		// each loop, so a track lasts an hour.
		String strRaw = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
		for (Field f : R.raw.class.getFields())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strRaw + f.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(f.getName().startsWith("misc") ? 3600000 : 1000, 0));
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// w546dp-h320dp at xhdpi, twice the dp size, gives a 1092x640 bitmap.
		ShadowScreen.bmpScreen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		act = ac.get();
		tStart = System.currentTimeMillis();
		tFakeStart = SystemClock.uptimeMillis();
		GameView view = CtrlBase.mGameView;
		for (String strLine : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			// The limit of 2 keeps spaces inside the argument. "type good game" gives the argument
			// "good game".
			String[] a = strLine.trim().split("\\s+", 2);
			String strArg = (a.length > 1) ? a[1] : "";
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			System.out.println("> " + strLine.trim());
			// tap fills n[0..1] and drag fills n[0..3]; any number the line leaves out stays 0.
			float[] n = new float[4];
			if (a[0].equals("tap") || a[0].equals("drag")) {
				String[] t = strArg.split("\\s+");
				for (int i = 0; i < t.length; i++)
					n[i] = Float.parseFloat(t[i]);
			}
			switch (a[0]) {
			case "tap":
				touch(view, MotionEvent.ACTION_DOWN, n[0], n[1]);
				pump(100);
				touch(view, MotionEvent.ACTION_UP, n[0], n[1]);
				break;
			case "drag":
				touch(view, MotionEvent.ACTION_DOWN, n[0], n[1]);
				// Eight steps of 0.125, which is exact in binary, so the last step lands on f = 1,
				// the end point, about 320 ms after the press.
				for (float f = 0.125f; f <= 1; f += 0.125f) {
					pump(40);
					touch(view, MotionEvent.ACTION_MOVE, n[0] + (n[2] - n[0]) * f, n[1] + (n[3] - n[1]) * f);
				}
				touch(view, MotionEvent.ACTION_UP, n[2], n[3]);
				break;
			case "back": {
				// a dialog takes the back key while it shows
				Dialog dlg = ShadowDialog.getLatestDialog();
				if (dlg != null && dlg.isShowing())
					dlg.dismiss();
				else {
					act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
				}
				break;
			case "wait":
				pump(Integer.parseInt(strArg));
				break;
			case "waitfor": {
				// another client's shot of this session: what that client's script has reached
				File f = new File("target/shots/" + strArg + ".png");
				// A missing file reports lastModified 0, below tStart, so the loop keeps pumping
				// until the shot is written or 300000 ms pass.
				for (long t = System.currentTimeMillis() + 300000; f.lastModified() < tStart; pump(100))
					if (System.currentTimeMillis() > t)
						throw new IllegalStateException("waitfor " + strArg + ": no such shot in 5 minutes");
				}
				break;
			case "type": {
				EditText edit = findEdit(act.getWindow().getDecorView());
				edit.setText(strArg);
				// Sending IME_ACTION_DONE lets the text field's own done handling run, as a
				// keyboard's Done key would.
				edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
				}
				break;
			case "pick":
				if (strArg.isEmpty())
					shadowOf(act).receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
				else
					shadowOf(act).receiveResult(pending.intent, Activity.RESULT_OK,
							new Intent().setData(Uri.fromFile(new File(strArg).getAbsoluteFile())));
				break;
			case "shot": {
				File f = new File("target/shots/" + strArg + ".png");
				f.getParentFile().mkdirs();
				// The bitmap is written while holding the monitor of GameView.mSurfaceHolder, so
				// no other block synchronized on that object runs during the write.
				synchronized (GameView.mSurfaceHolder) {
					try (FileOutputStream out = new FileOutputStream(f)) {
						ShadowScreen.bmpScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
				System.out.println("shot " + f);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown script line: " + strLine);
			}
			// Each line is followed by 300 ms so the game can react before the next one.
			pump(300);
		}
		// The activity is taken through pause, stop and destroy so its shutdown code also runs.
		ac.pause().stop().destroy();
	}

	void touch(View view, int nAction, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The script's logical point is divided by GameView.rX and rY. Down time and event time
		// are the same.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, nAction, x / GameView.rX, y / GameView.rY, 0));
	}

	EditText findEdit(View v) {
		// Visibility is checked only on the EditText itself, not on its parents.
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE)
			return (EditText)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup)v).getChildAt(i));
				if (e != null)
					return e;
			}
		// Search is depth-first, so the first visible field in child order wins; null if there is
		// none.
		return null;
	}

	/** Lets ms of real time pass, the main looper's clock kept level with it; prints what shows. */
	void pump(long ms) throws InterruptedException {
		long tEnd = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(10);
			// Real time passed minus looper time passed. For example, 1000 ms real against 960 ms
			// on the looper gives a lag of 40, and idleFor runs what falls due in those 40 ms.
			long lag = (System.currentTimeMillis() - tStart) - (SystemClock.uptimeMillis() - tFakeStart);
			if (lag > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag));
			else
				shadowOf(Looper.getMainLooper()).idle();
			// Only the newest toast's text can be read, so several toasts within one 10 ms pass
			// print as one.
			if (ShadowToast.shownToastCount() > nToasts) {
				nToasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			// nDialogs walks the shown list forward, so each dialog is looked at once; only
			// AlertDialog messages are printed.
			for (; nDialogs < dialogs.size(); nDialogs++)
				if (dialogs.get(nDialogs) instanceof AlertDialog)
					System.out.println("dialog: " + shadowOf((AlertDialog)dialogs.get(nDialogs)).getMessage());
			ShadowActivity.IntentForResult r;
			// Empties the queue of started intents; pending ends up as the last one.
			while ((r = shadowOf(act).getNextStartedActivityForResult()) != null) {
				System.out.println("intent: " + r.intent);
				pending = r;
			}
		} while (System.currentTimeMillis() < tEnd);
	}
}
