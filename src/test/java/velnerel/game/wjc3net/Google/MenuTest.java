package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.VectorString;

/**
 * The start and the main menu's own pages (keys 1030, 1050, 1060) on the running activity, frame
 * by frame, with taps as GameView's worker hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	MainActivity act;
	CCC3 app;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (CCC3) CtrlBase.mGameView;
	}

	// frames until bDone holds after one
	void until(BooleanSupplier bDone) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The canvas is reset each frame so nothing drawn before carries over.
			GameView.mGameCanvas.reset();
			app.OnDraw(GameView.mGameCanvas);
			if (bDone.getAsBoolean()) return;
		}
		fail("no such frame");
	}

	// a frame of the state has been drawn, and it waits for input
	boolean shows(int nState) {
		// Both states equal means a frame of that state has been drawn, not just requested.
		return app.nLastGameState == nState && app.nGameState == nState && app.nScene == 1;
	}

	void tap(CtrlBase c, int dy) { tap((int) c.getScreenX(c.width / 2), (int) c.getScreenY(dy)); }

	void tap(int x, int y) {
		Touch.tap(app, x, y);
	}

	// the studio logo shows for three seconds, then the main menu
	void toMainMenu() {
		until(() -> shows(257));
		// At 2999 ms the logo still shows, and 2 ms more passes the three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		until(() -> shows(257));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
		until(() -> shows(512));
	}

	@Test
	public void startGoesFromTheLogoToTheMainMenuWheelWithTheItemsOfItsFile() {
		toMainMenu();
		CtrlWheelMenu menu = app.mvMenu;
		// At rest when no action runs and at least one step has been taken.
		until(() -> menu.nAction == 0 && menu.nStep > 0);		// it has come to rest
		assertEquals(8, menu.MAX_MENU);
		// the next item stands 45 degrees on: a tap on it turns the wheel and names it
		for (String s : new String[] { "Battle Net", "Against the computer", "Help", "Options", "About", "More games", "Two players", "Exit" }) {
			assertEquals(s, menu.strCurrentMenu);
			// 57,57 from the centre lies 45 degrees round at about 80 out (57 × √2 ≈ 80.6).
			tap((int) menu.CX + 57, (int) menu.CY + 57);
			until(() -> menu.nAction == 0 && menu.nStep > 0);
		}
		// After eight taps on a wheel of MAX_MENU 8, the first item is back.
		assertEquals("Battle Net", menu.strCurrentMenu);
	}

	// the logo's letters turned (the logo turns them by setAngle): at the default scale 35 degrees,
	// where two points of R fall on one pixel, and at a scale under 8, whose step is under a pixel
	@Test
	public void logoLettersDrawTurnedAtAnyScale() throws Exception {
		Graphics g = new Graphics(Bitmap.createBitmap(80, 16, Bitmap.Config.ARGB_8888));
		VectorString vs = new VectorString();
		// setAngle is private, hence reflection.
		Method turn = VectorString.class.getDeclaredMethod("setAngle", int.class);
		turn.setAccessible(true);
		turn.invoke(vs, 35);
		vs.drawString(g, "VELNEREL", 0, 0, 0);
		vs.setScale(4, 4);
		turn.invoke(vs, 360);
		// Run through ended so that a step under a pixel that never advances fails after 10 s
		// instead of hanging.
		JanggiGameTest.ended(() -> { vs.drawString(g, "VELNEREL", 0, 0, 0); return true; });
	}

	// Battle Net's wheel (file 4) while it turns: the item it turns to opens its own scene
	@Test
	public void wheelOfAnotherFileOpensItsOwnItemWhileTurning() {
		toMainMenu();
		CtrlWheelMenu menu = new CtrlWheelMenu(app, 4, 14);
		menu.loadInfo(1000);
		menu.doAction(3, 1);				// turning on to Players
		assertEquals(1020, menu.getNextKeyScene());
	}

	// a drag that brings the next item round to the front and lets go on it opens that item
	@Test
	public void itemDraggedToTheFrontOpensItself() {
		toMainMenu();
		CtrlWheelMenu menu = app.mvMenu;
		until(() -> menu.nAction == 0 && menu.nStep > 0);
		int x = (int) menu.CX, y = (int) menu.CY;
		// All four points lie about 80 from the centre (57,57, then 74,31, then 80,0), so the
		// finger follows the wheel's rim.
		Touch.input(app, 0x2000000 | (y + 57) << 12 | (x + 57));	// on Against the computer
		Touch.input(app, 0x4000000 | (y + 31) << 12 | (x + 74));
		Touch.input(app, 0x4000000 | y << 12 | (x + 80));			// round to the front
		Touch.input(app, 0x8000000 | y << 12 | (x + 80));
		// Action 2 with parameter 1020 opens that item's key scene.
		assertEquals(2, menu.nAction);
		assertEquals(1020, menu.nParam);
	}

	// a wheel that moves down to its place ends there, its centre with it
	@Test
	public void wheelMovingDownComesToRestAtItsPlace() {
		toMainMenu();
		CtrlWheelMenu menu = app.mvMenu;
		until(() -> menu.nAction == 0 && menu.nStep > 0);
		float x = menu.CX, y = menu.CY;
		// The offsets are set after doAction and are read by the frames that follow.
		menu.doAction(1, 0);				// a place 40 down and 10 right, as a file's offsets give
		menu.deltaX = 10;
		menu.deltaY = 40;
		until(() -> menu.nAction == 0 && menu.nStep > 0);
		assertEquals(x + 10, menu.CX, 0);
		assertEquals(y + 40, menu.CY, 0);
		// oldCY moves with CY, or the next move would start from the old place.
		assertEquals(y + 40, menu.oldCY, 0);
	}

	// Help: its list, a page from it and back; About: the manifest's version with the build's suffix
	@Test
	public void helpListAndPageThenAboutWithTheVersion() throws Exception {
		toMainMenu();
		app.OnOpenMenu(1030);
		until(() -> shows(2048));
		CtrlList list = app.helplist;
		assertEquals(5, list.getSize());
		assertEquals("2.Chess rules", list.getText(1));
		tap(list, 60);				// the second row
		until(() -> shows(2049));
		assertEquals(20, app.nHelpDetail);		// its page: Chess rules
		tap(app.dlg.getChildByID(999), 15);		// its close button: back to the list
		until(() -> shows(2048));
		tap(app.dlg.getChildByID(999), 15);		// and to the menu
		until(() -> shows(512));

		app.OnOpenMenu(1050);
		until(() -> shows(2049));
		// the page's text, as its box draws it, names the manifest's version
		PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
		// The version line joins the manifest's versionName with the suffix for nClientVersion,
		// then the versionCode.
		assertTrue(app.txt.toString().contains("\nv " + pi.versionName + def.strCV[def.nClientVersion] + "\nBuild " + pi.versionCode + "\n"));
	}

	// a list like the Help list: a format list whose last text has no '/', and a row without text,
	// painted with the others
	@Test
	public void listOfAFormatWithoutLastSlashAndARowWithoutText() {
		CtrlList list = new CtrlList(20, 3);
		list.setBounds(0, 0, 200, 60);
		// Lines come in index/text pairs, and the last text ends without '/'.
		list.addLines("0/Janggi rules/1/Chess rules");
		assertEquals("Chess rules", list.getText(1));
		// A row with null text is painted with the others and must not throw.
		list.addLine(-1, (String) null);
		list.OnPaint(new Graphics(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void moreGamesSearchesTheStore() {
		toMainMenu();
		app.OnOpenMenu(1060);
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// More games opens a store search through ACTION_VIEW on a market URI.
		assertEquals("market://search?q=pub:velnerel", i.getDataString());
	}
}
