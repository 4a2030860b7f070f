package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import velnerel.lib.GIFPlayer;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;
import velnerel.lib.MSR;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageChunkTest {
	@Before
	public void setUp() {
		// Graphics, Image and the chunk readers load through GameView's static context, so it is
		// set before any of them is made.
		GameView.mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void screensReadTheirImagesFromChunks() {
		new Graphics(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		// Creating a Graphics loads the shared imgSCP image, 13 pixels wide.
		assertEquals(13, Graphics.imgSCP.bmp.getWidth());

		// Board.loadImage: the board through the pool, then the piece chunk left open for the state
		MSR msr = new MSR();
		PNGList png = new PNGList();
		png.initPNG(msr);
		assertEquals(300, png.prepareImages("imgCB", 0).bmp.getHeight());
		// The piece chunk is left open because prepareImage reads the unit images from whatever
		// chunk is open.
		msr.openChunkFile("imgC0");
		new State_C().prepareImage(msr);
		assertNotNull(State_C.imgUnit[1]);
		assertNotNull(State_C.imgUnit[14]);
		assertTrue(msr.openChunkFile("imgJ0"));
		assertEquals(14, msr.getSize());

		Image img = png.prepareImages(PNGList.MSR_MISC, 19);
		// The constant and its string name address the same cached image.
		assertSame(img, png.prepareImages("imgMisc", 19));
		png.releaseAllImage();
		// releaseAllImage empties the cache, so the same request loads a new Image.
		assertNotSame(img, png.prepareImages(PNGList.MSR_MISC, 19));

		// the mark of a net game's end in the chat, &g1303& (Board.stopGame)
		assertNotNull(png.prepareImages(PNGList.MSR_NET, 3));
		assertNull(png.prepareImages("imgNone", 0));
		assertNull(png.prepareImages(PNGList.MSR_COMMON, 99));
		// A missing chunk or an unknown index gives false or null rather than an exception.
		assertFalse(msr.openChunkFile("imgNone"));
		assertNull(msr.loadChunkImage(0));
	}

	@Test
	public void idCacheKeepsTheIndexOfAPendingImage() {
		ImagePool faces = new ImagePool();
		assertEquals(-1, faces.Search(7));
		// NetPlayerInfo stores null while the guild image downloads, then reads it by index.
		faces.storeImage(7, null);
		int n = faces.Search(7);
		Image img = Image.createImage(8, 8);
		faces.storeImage(7, img);
		assertEquals(n, faces.Search(7));
		assertSame(img, faces.getCache(n));
		assertSame(img, faces.loadCachedImage(7));
	}

	@Test
	public void imagesFromFilesTakeTheirSizeOrNull() throws Exception {
		// the face kept in private storage (CCC3: myFace.png) comes back at its size
		assertTrue(Image.createImage(8, 6).write2File("myFace.png"));
		Image img = Image.createImage("myFace.png");
		assertEquals(8, img.width, 0);
		assertEquals(6, img.height, 0);
		assertNull(Image.createImage("none.png", 64, 64));
		// a gallery answer that is no picture
		assertNull(Image.createImage(Uri.fromFile(new File("start/example.txt").getAbsoluteFile())));
	}

	/** The host has no movie decoder: a movie of one second that keeps the time it was set to. */
	@Implements(Movie.class)
	public static class ShadowGif {
		/**
		 * Static, because the test reads the time set through whichever shadow instance
		 * Robolectric made.
		 */
		static int nTime;

		@Implementation
		protected int duration() { return 1000; }

		@Implementation
		protected boolean setTime(int t) { nTime = t; return true; }
	}

	@Test
	@Config(shadows = ShadowGif.class)
	public void movieLoopsOrStopsOnItsLastFrame() {
		GIFPlayer gif = new GIFPlayer();
		// Movie has no public constructor. A handle of 1 only gives the shadow an instance to
		// answer for.
		gif.setGif(ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L)));
		Graphics g = new Graphics(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		for (boolean bLoop : new boolean[] { true, false }) {
			gif.play(bLoop);
			// After 1.5 s, a looping one-second movie stands at 1500 mod 1000 = 500 ms, and one
			// that does not loop holds 1000.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			gif.draw(g);
			assertEquals(bLoop ? 500 : 1000, ShadowGif.nTime);
		}
	}
}
