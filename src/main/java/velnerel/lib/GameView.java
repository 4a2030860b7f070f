/*
 * A SurfaceView game host: a WorkerThread renders off-screen into a back buffer through the static
 * mGameCanvas and then posts it to the surface about every 40 ms. Touch and key input arrive on
 * the UI thread, are packed into ints and queued in keyRing. The worker drains that queue, offers
 * each entry to DraggingAnchor or keyPressed, calls the overridable OnDraw, and then overlays the
 * transition zoom, pinch-free zoom window, wait cursor and drag image. OnResume must start the
 * worker and OnPause stops and joins it. The class also plays effects and music through
 * MediaPlayer, speaks text through TextToSpeech, keeps a small game-state stack, and posts
 * numbered Messages to the Handler given to the constructor.
 */
package velnerel.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import velnerel.game.wjc3net.Google.PNGList;
import velnerel.game.wjc3net.Google.R;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Target frame period in milliseconds; the worker sleeps up to this long per frame, so 40 ms
     * gives about 25 frames per second.
     */
    static final long SPF = 40;
    public static Handler   mHandler;
	/**
	 * Logical drawing size that game code works in; recalcLayout may lower ASW so the logical area
	 * matches a narrower screen aspect while ASH stays 320.
	 */
	public static int ASW = 546;
	public static int ASH = 320;
    public static int cx, cy;

    public static int   HANFONT_WIDTH = 11;
    public static int   ENGFONT_WIDTH = 6;
    public static int   FNT_HEIGHT;

    public static Graphics mGameCanvas = null;

    /**
     * Screen-pixel to logical-unit ratios: multiply a pixel coordinate by rX or rY to get logical
     * units, divide a logical one to get pixels. For a 1024x600 buffer, rX = 546/1024 ≈ 0.533, so
     * a touch at x=512 becomes logical 273.
     */
    public static float rX=1f, rY=1f;

    /**
     * While true the worker skips OnDraw but keeps posting the last back-buffer contents.
     */
    public static boolean bRunLock = false;
    private static TextToSpeech mTts = null;
    /**
     * Gates doSpeech and stopSpeech; with it false nothing is spoken even if the engine is ready.
     */
    protected static boolean bText2Speech = true;
    
    public static SurfaceHolder mSurfaceHolder;
    public static Context mContext;

    public MSR  msr = new MSR(); 
    
    public PNGList  png = new PNGList();
	public CtrlPopup dlg = new CtrlPopup();
	public TextFile txt = new TextFile();
    public PointerShow ptShow = new PointerShow();

    public WorkerThread mThread;
    /**
     * Milliseconds between the start of the previous frame and the current one, including the
     * sleep; read through getDT.
     */
    private long _dt;
    
    /**
     * orgRect is the logical area (0,0,ASW,ASH); actRect is the back buffer in pixels and is the
     * size that drives the layout.
     */
    public RectF orgRect = null;
    Rect actRect = null;
    
    public long tLastTime = 0;
    
    public int nScene, nLastScene;
    public int nGameState, nLastGameState = -1;
    public int nAniTicker = 0;
    public int nSelect=0;
    public int volMusic = 50, volFX = 50;
    
    /**
     * Suspended states pushed by callState; callState does not check the depth, so callers must
     * keep nesting at nine or fewer.
     */
    public int[]  nUpperGameState = new int[9];
    public int  nStateStackPos = 0;
    
    Rect    rcDirty = new Rect();
    /**
     * Set by beginTransition: the worker keeps drawing into the back buffer but stops posting, so
     * the screen freezes until endTransition starts the fade-in.
     */
    boolean bHoldDispatch = false;
    private Bitmap mBackBuffer;
    /**
     * 1 means no transition; endTransition sets 0 and the worker moves it halfway toward 1 each
     * posted frame.
     */
    float fTransition = 1f;
    
    /**
     * Queue of packed pointer inputs from the UI thread to the worker; Vector's synchronized
     * methods let both threads touch it.
     */
    Vector<Integer>     keyRing = new Vector<Integer>();
    /**
     * Uptime deadline for a long click, or 0 when none is pending.
     */
    long tLongClicked = 0;
    
    boolean bZoom = false;
    boolean bZoomEnabled = false;
    float   fZoom = 1;
    float fZoomCenterX = 0;
    float fZoomCenterY = 0;
    
    public float   fMaxZoomRate = 2.0f;
    /**
     * Uptime after which isZooming engages the zoom, or 0 when zoom is not approved.
     */
    long tZoomApproved = 0;
    Rect    rcWindow = new Rect();

    /**
     * Context and Handler are stored in static fields, so the static helpers use whichever
     * GameView was constructed last. The back buffer is sized from the default display before any
     * surface exists.
     */
    public GameView(Context context, Handler handler)
    {
        super(context);

        mContext = context;
        mHandler = handler;
        
        mSurfaceHolder = getHolder();
        km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        
        Display     dsp = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        setMetrics(dsp.getWidth(), dsp.getHeight());
        mSurfaceHolder.addCallback(this);
    }

    /**
     * Forces landscape by swapping width and height when the height is larger, so 480x800 becomes
     * 800x480. The back buffer, its Graphics and the layout are rebuilt only when that size
     * differs from actRect, which keeps repeated surfaceChanged calls cheap.
     */
    synchronized void setMetrics(int width, int height) {
    	int swapper;
    	
    	if ( height > width ) {
    		swapper = width;
    		width = height;
    		height = swapper;
    	}
    	
    	if ( actRect == null || actRect.width() != width || actRect.height() != height ) {
            // RGB_565 has no alpha, so anything drawn here is opaque; the buffer starts black.
            mBackBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            mGameCanvas = new Graphics(mBackBuffer);
    		mGameCanvas.drawRGB(0, 0, 0);
            actRect = new Rect(0, 0, width, height);
    		ResetWindow();

    		recalcLayout(true);
    		Log.d("setSurfaceSize:Screen Size", String.valueOf(width) + "," + String.valueOf(height));
    	}
	}

    /**
     * Derives logical size, canvas scale, font metrics and the pixel/logical ratios from actRect,
     * which must already be set.
     */
    public void recalcLayout(boolean bFixedRatio) {
		float w2h = (float)actRect.width()/(float)actRect.height();
		// screens narrower than 1024:600 shrink the logical width
    	if ( bFixedRatio && w2h < 1024f/600f ) {
    		// Example: an 800x480 buffer has ratio 1.667, below 1.707, so ASW = 320*800/480 = 533;
    		// a 1024x600 buffer keeps 546.
    		ASW = (int)(ASH*(float)actRect.width()/(float)actRect.height());
		}
    	orgRect = new RectF(0, 0, ASW, ASH);
    	// After this, drawing on mGameCanvas in logical units lands scaled on the pixel buffer.
    	mGameCanvas.scale2Screen((float)actRect.width()/(float)ASW, (float)actRect.height()/(float)ASH);
    	// Font sizes are read back from mGameCanvas, so they reflect the scale just applied.
    	HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
    	ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
    	FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;
    	
    	// Example: ASW 533 on an 800-pixel width gives rX ≈ 0.666.
    	rX=(float)ASW/(float)actRect.width();
    	rY=(float)ASH/(float)actRect.height();
    	cx=ASW/2; cy=ASH/2;
	}

    /**
     * Synchronized on the view like setMetrics, so a resize cannot interleave with another metrics
     * update from this view.
     */
    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	setMetrics(width, height);
    	
    	if ( mThread != null )
    		mThread.setSurfaceSize(width, height);
    	
    	setFocusable(true); // make sure we get key events
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        setFocusable(true); // make sure we get key events
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    /**
     * Pauses music, clears the run flag and joins the worker, retrying if interrupted, so no
     * drawing thread is left running when this returns. Clearing mThread lets the next OnResume
     * create a fresh thread, since a Thread cannot be restarted.
     */
    public void OnPause()
    {
        boolean retry = true;

        MidiPause(true);
        if ( mThread != null )
        	mThread.m_bRun = false;
        while (retry)
            try {
            	if ( mThread != null )
            		mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        mThread = null;
    }

    /**
     * Starts the worker only when the keyguard is not restricting input and no worker exists;
     * music resumes only in that same case, so resuming behind the lock screen stays silent.
     */
    public void OnResume()
    {
        km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if ( (km == null || !km.inKeyguardRestrictedInputMode()) && mThread == null ) {
            mThread = new WorkerThread();
            mThread.m_bRun = true;
            mThread.start();

            MidiPause(false);
        }
    }

    public void OnRestart()
    {
    }

    public void OnStart()
    {
    }

    public void OnStop()
    {
    }

    /**
     * Releases the text-to-speech engine shared by all instances through the static field.
     */
    public void OnDestroy()
    {
        if(mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
    }

    /**
     * Typically close to SPF; larger when a frame overran.
     */
    public long getDT() {
    	return _dt;
    }
    
    /**
     * Override point for game drawing; the worker calls it with mGameCanvas after resetting it.
     */
    public  synchronized void OnDraw(Graphics g) {}

    KeyguardManager km = null;

    /**
     * Each call creates its own MediaPlayer, so effects can overlap. A player is released when
     * playback completes or when start throws. Nothing plays while the keyguard restricts input or
     * when the resource cannot be created.
     */
    public void playEffect(int RID)
    {
    	if ( km != null && km.inKeyguardRestrictedInputMode() )
    		return;
    	
    	MediaPlayer   fx = null;
    	
    	try {
    		fx = MediaPlayer.create(mContext, RID);    		
    	} catch (Exception e) {
    		return ;
    	}
    		
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Computed in float, so stream volume 7 with volFX 50 gives 3.5 with no truncation.
        float Volume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) * volFX/100;

        if (fx != null){
            fx.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
				public void onCompletion(MediaPlayer mp) {
                    mp.release();
                  }
                } );

            fx.setVolume(Volume, Volume);
            try {
            	fx.start();
            } catch (Exception e) {
            	fx.release();
            }
        }
    }
    
    /**
     * mp is the single music player; ridLast holds the resource playing in it, or -1 after a
     * failed create.
     */
    MediaPlayer mp = null;
    /**
     * Tracks queued by AddMMFSeq; as a stack it plays the last added first, so adding A then B
     * plays B, then A.
     */
    Stack<Integer> mmfseq = new Stack<Integer>(); 
    int ridLast = -1;
    
    /**
     * Chains music: when a non-looping track ends, the next queued track is popped and played,
     * also non-looping, so the chain continues until the stack is empty.
     */
    MediaPlayer.OnCompletionListener onMMFCompleted = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			if ( !mmfseq.isEmpty() )
				playMMFRaw(mmfseq.pop(), false);
		}
	};
    
    AudioManager    am = null;
    
    public void playMMFRaw(int RID, boolean bLoop) {
    	if ( km != null && km.inKeyguardRestrictedInputMode() )
    		return;

    	// Requesting the looping track that is already loaded is a no-op, so repeated scene entry
    	// does not restart the music.
    	if ( bLoop && ridLast == RID && mp != null )
    		return;
    	
    	if ( mp != null )
    		MidiStop();
    	
    	// Cleared before create so a failed create leaves no stale id that would block a later
    	// retry.
    	ridLast = -1;
        mp = MediaPlayer.create(mContext, RID);
        if ( mp != null ) {
        	ridLast = RID;
	        mp.setLooping(bLoop);
	        // Only non-looping tracks continue the mmfseq chain; a looping track never completes.
	        if ( !bLoop )
	        	mp.setOnCompletionListener(onMMFCompleted);
	        setVolume(volMusic);        
	        mp.start();
        }
    }
    
    public void AddMMFSeq(int RID) {
    	mmfseq.add(RID);
    }
    
    /**
     * MediaPlayer throws when pause or start is called in the wrong state; those errors are
     * swallowed so lifecycle calls never fail.
     */
    public void MidiPause(boolean bPause) {
    	try {
	        if ( mp != null )  {
	        	if ( bPause )
	        		this.mp.pause();
	        	else
	        		this.mp.start();
	        }
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Releases the player and drops it so the next playMMFRaw builds a new one; a failing stop
     * still leads to release.
     */
    public void MidiStop() {
    	if ( mp != null ) {
    		try {
    			mp.stop();
    		} catch ( Exception e) {
    		}
            mp.release();
            mp = null;
    	}
    }
    
    /**
     * Applies a percentage of the current music-stream volume to the music player only; the rate
     * is not stored in volMusic here.
     */
    public void setVolume(int nRate) {
    	if ( am == null )
    		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    	float	Volume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) * nRate/100;	    	
    	if ( mp != null )
    		mp.setVolume(Volume, Volume);
    }
    
    public int getVolume(boolean bMusic) {
    	return ( bMusic ) ? volMusic : volFX;
    }
    
	/**
	 * Opens the chunk file, draws the image at nIndex and closes the file again on every call.
	 */
	public void drawPNGImageRaw(String chunkFile, int nIndex, Graphics g, int x, int y, int align)
	    {
		    msr.openChunkFile(chunkFile);
	        g.drawImage(msr.loadChunkImage(nIndex), x, y, align);
		    msr.closeChunkFile();
	    }
    
    /**
     * Engine start-up is asynchronous; if it reports failure the listener shuts it down and nulls
     * mTts, so later speech calls do nothing. Exceptions during construction are only logged.
     */
    public void initVoiceEngine() {
    	if ( mTts == null ) {
	        try {
		        mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
		            @Override
					public void onInit(int status)
		            {
		            	if ( status != TextToSpeech.SUCCESS ) {
		            		mTts.stop(); mTts.shutdown();
		            		mTts = null;	
		            	}
		            }
		        });	        	
	        } catch (Exception e) {
	        	Log.e("velnerel.lib", "TTS initialization failed." + e.toString());
	        }
    	}
    }

    /**
     * Changes the engine's language to the device locale as a side effect of the check.
     */
    public boolean canSpeakLocale() {
    	boolean bSpeakable = false;
    	
    	if ( mTts != null ) {
	    	int nResult = mTts.setLanguage(Locale.getDefault());
	
	        if(nResult == TextToSpeech.LANG_MISSING_DATA || nResult == TextToSpeech.LANG_NOT_SUPPORTED) {
	            bSpeakable = false;
	        }
	        else {
	            bSpeakable = true;
	        }
	    }
    	
    	return bSpeakable;
    }
    
    public static String  doSpeech(String szMsg, boolean bFlush) {
    	return doSpeech(szMsg, Locale.getDefault(), bFlush);
    }
    
    public void stopSpeech() {
        if(mTts != null&& bText2Speech ) 
        	mTts.stop();
    }
    
    /**
     * Returns szMsg unchanged in every case, so callers can wrap display text in it. bFlush true
     * drops queued speech, false appends.
     */
    public static String  doSpeech(String szMsg, Locale loc, boolean bFlush) {
        try {
        	if(mTts != null && bText2Speech ) {
	            // Compares Locale references, so setLanguage runs whenever the objects differ; an
	            // unsupported locale skips speaking.
	            if( loc != mTts.getLanguage() ) {
	                int nResult = mTts.setLanguage(loc);
	                
	                if(nResult == TextToSpeech.LANG_MISSING_DATA || nResult == TextToSpeech.LANG_NOT_SUPPORTED) {
	                    return szMsg;
	                }
	            }
	            
                mTts.speak(szMsg, (bFlush)? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
            }
        }
        catch (Exception e) {
        	Log.d("WJC3", "TTS failed." + e.toString());
        }
        
        return szMsg;
    }
    
    /**
     * Returns "not Found" when the package lookup fails.
     */
    public static String getVersionName() {
    	String s = "not Found";
    	
    	PackageInfo pi;
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return s;
		}
    	
        s = pi.versionName;
        
        return s;
    }
    
    public static String getVersionCode() {
    	String s = "not Found";
    	
    	PackageInfo pi;
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return s;
		} 
    	
        s = Integer.toString(pi.versionCode);
        
        return s;
    }
    
    public static String getString(int rid) {
    	return mContext.getResources().getString(rid);
    }
    
    public static String getString(int rid, Object... args) {
    	return mContext.getResources().getString(rid, args);
    }

    public static String[] getStringArray(int rid) {
    	return mContext.getResources().getStringArray(rid);
    }
    
    /**
     * Installed is inferred from the lookup not throwing NameNotFoundException.
     */
    public static boolean isInstalledPackage( String strPackageName ) {
    	boolean bInstalled = false;
    	try {
    		mContext.getPackageManager().getPackageInfo(strPackageName, 0);
    		bInstalled = true;
    	} catch ( PackageManager.NameNotFoundException e ) {
    	}
    	return bInstalled;
    }

    public static void doVibration(int tMili) {
        Vibrator        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);	 		 
		vibrator.vibrate(tMili); 		
    }

    /**
     * The integer Message codes in these helpers are handled by the owner of mHandler; posting
     * only queues them, so the helpers can be called from the worker thread.
     */
    public static void showWaitDialog(boolean bShow) {
    	showWaitDialog(bShow, getString(R.string.ms_msg_Loading));
    }
    
    /**
     * Code 2 with arg1 1 to show and 0 to hide; the text travels as obj.
     */
    public static void showWaitDialog(boolean bShow, CharSequence szMsg) {
    	mHandler.sendMessage(Message.obtain(mHandler, 2, (bShow) ? 1 : 0, 0, szMsg));
    }
    
    /**
     * Also speaks the text with a flushing queue; szMsg must be a String or the cast throws.
     */
    public static void showBriefMsg(CharSequence szMsg) {
    	mHandler.sendMessage(Message.obtain(mHandler, 0, szMsg));
    	doSpeech((String)szMsg, true);
    }

    public static void showMessageBox(CharSequence szMsg) {
    	mHandler.sendMessage(Message.obtain(mHandler, 107, szMsg));
    }
    
    public static void showPurchaseDialog(Object obj) {
    	mHandler.sendMessage(Message.obtain(mHandler, 1, obj));
    }
    
    public static void goSKAFSearch() {
    	mHandler.sendMessage(Message.obtain(mHandler, 3));
    }
    
    public static void goSKAFDownload(String strPID) {
    	mHandler.sendMessage(Message.obtain(mHandler, 4, strPID));
    }
    
    public static void goOZSearch() {
    	mHandler.sendMessage(Message.obtain(mHandler, 5));
    }
    
    public static void goOZDownload(String strPID) {
    	mHandler.sendMessage(Message.obtain(mHandler, 6, strPID));
    }
    
    public static void goOlleSearch() {
    	mHandler.sendMessage(Message.obtain(mHandler, 7));
    }
    
    public static void goOlleDownload(String strPID) {
    	mHandler.sendMessage(Message.obtain(mHandler, 8, strPID));
    }
    
    public static void goGoogleSearch() {
    	mHandler.sendMessage(Message.obtain(mHandler, 9));
    }
    
    public static void goGoogleDownload(String strPackageName) {
    	mHandler.sendMessage(Message.obtain(mHandler, 10, strPackageName));
    }
    
    public static void callPhone(String strPhoneNumber) {
    	mHandler.sendMessage(Message.obtain(mHandler, 100, strPhoneNumber));
    }
    
    public static void showKeyboard(ResultReceiver rcv) {
    	mHandler.sendMessage(Message.obtain(mHandler, 103, rcv));
    }
    
    public static void openGallery(MSUriReciever rcv) {
    	mHandler.sendMessage(Message.obtain(mHandler, 104, rcv));
    }
    
    public static void takePicture(MSUriReciever rcv) {
    	mHandler.sendMessage(Message.obtain(mHandler, 105, rcv));
    }

    public static void goURL(String strURL) {
    	mHandler.sendMessage(Message.obtain(mHandler, 106, strURL));
    }
    
    public boolean  bDrawWaitCursor = false;
    String  strJobMessage = "";
    /**
     * Turns the animated wait cursor and its caption on or off; the Paint is built once, with text
     * size taken from rX at the first call.
     */
    public void showWaitCursor(boolean bShow, String strMsg) {
    	bDrawWaitCursor = bShow;
    	strJobMessage = strMsg;
    	
    	if ( ptWait == null ) {
	    	ptWait = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	ptWait.setTextSize(10f/rX);
	    	ptWait.setTextAlign(Paint.Align.CENTER);
    	}
    }

    /**
     * Shrinks the whole back buffer into a half-size image and stretches it back over the logical
     * area, twice, with anti-aliased filtering, which softens the current frame.
     */
    public void dimmScreen() {
    	Image	img = Image.createImage(actRect.width()/2, actRect.height()/2);
    	Graphics g = img.getGraphics();
    	RectF	rc = new RectF(0, 0, ASW, ASH);
    	g.copy_paint.setAntiAlias(true);
    	for (int i=0;i<2;i++) {
	    	g.drawBitmap(mBackBuffer, null, new RectF(0, 0, actRect.width()/2, actRect.height()/2), g.copy_paint);
	        mGameCanvas.drawBitmap(img.bmp, null, rc, g.copy_paint);	
    	}
    	g.copy_paint.setAntiAlias(false);
    }
    
    /**
     * Same softening for one region given in logical units. The region is converted to pixels by
     * dividing by rX and rY, and the canvas matrix is cleared so those pixel coordinates are used
     * directly. save and restore put the logical scale back afterwards.
     */
    public void dimmScreen(float x, float y, float w, float h) {
    	Image	img = Image.createImage((int)(w/rX/2), (int)(h/rY/2));
    	Graphics g = img.getGraphics();
    	RectF	rc = new RectF(x/rX, y/rY, (x+w)/rX, (y+h)/rY);
    	g.copy_paint.setAntiAlias(true);
    	mGameCanvas.save();
    	mGameCanvas.setMatrix(null);
    	for (int i=0;i<2;i++) {
	    	g.drawBitmap(mBackBuffer, new Rect((int)(x/rX), (int)(y/rY), (int)((x+w)/rX), (int)((y+h)/rY)), 
	    			new RectF(0, 0, w/rX/2, h/rY/2), g.copy_paint);
	    	mGameCanvas.drawBitmap(img.bmp, null, rc, g.copy_paint);	
    	}
    	g.copy_paint.setAntiAlias(false);
    	mGameCanvas.restore();
    }
    
    Random  rnd = new Random();
    Paint   ptWait = null;
    int     rgbOld = 0, rgbNew = 0xffbb00, tOld=0;
    
   	int[][] trail = new int[10][2];
    
    /**
     * Draws on the surface canvas in pixels, centered on the buffer, with radius 12 logical units;
     * with rY = 0.667 that is 18 pixels.
     */
    void drawAnimation(Canvas g) {
    	if ( bDrawWaitCursor )
    		doAtomAnimation(g, actRect.centerX(), actRect.centerY(), (int)(12f/rY));
    			
    }
    
    /**
     * Eight dots 45 degrees apart rotate with time; each second a new random colour is picked and
     * the dot colours come from Graphics.getRGB2 with the previous and new colours.
     */
    void doAtomAnimation( Canvas g, float centerX, float centerY, int r ) {
    	int t=(int)System.currentTimeMillis();
    	
    	
    	// Colour switch at most once per second; the absolute difference still triggers after the
    	// int-truncated clock wraps.
    	if ( Math.abs(t - tOld ) >= 1000 ) {
    		rgbOld = rgbNew;
    		rgbNew = rnd.nextInt() & 0x00ffffff;
    		tOld = t;
    	}
    	// Dividing milliseconds by 3 sets the rotation speed for the angle arguments below.
    	t /= 3;
    	
		for ( int i=0;i<8;i++ ) {
			trail[i][0] = MathExt.cos(i*45+t)*r>>9;
			trail[i][1] = MathExt.sin(i*45+t)*r>>9;
		}

		float rB = 5f/rY;
		ptWait.setStyle( Paint.Style.FILL_AND_STROKE );
		RectF	rc = new RectF();
		for ( int i=0;i<8;i++ )  {
			ptWait.setColor(0xff000000|Graphics.getRGB2(i, 8, rgbOld, rgbNew));
			rc.set(trail[i][0]+centerX-rB, trail[i][1]+centerY-rB, trail[i][0]+centerX+rB, trail[i][1]+centerY+rB);
			g.drawOval(rc , ptWait);
		}
		
		// show Job Message
		if ( strJobMessage.length() > 0 ) {
			// The caption is drawn twice, black fill-and-stroke then white fill, giving white text
			// with a dark outline.
			rB = 3f/rY;
			ptWait.setStyle(Paint.Style.FILL_AND_STROKE);
			ptWait.setColor(0xff000000);
			g.drawText(strJobMessage, centerX, centerY+rB, ptWait);
			ptWait.setStyle(Paint.Style.FILL);
			ptWait.setColor(0xffffffff);
			g.drawText(strJobMessage, centerX, centerY+rB, ptWait);
		}
    }

    /**
     * Marks the whole buffer as the window.
     */
    public void ResetWindow() {
    	rcDirty.set(actRect);
    }

    /**
     * Takes a logical rectangle and stores it in pixels by dividing by the ratios.
     */
    public void SetWindow(int l, int t, int w, int h) {
        rcDirty.set((int)(l/rX),(int)(t/rY),(int)((l+w)/rX),(int)((t+h)/rY));
    }
    
    /**
     * Pushes the current state so returnState can come back to it.
     */
    public void callState(int nNewGameState)
    {
        nUpperGameState[nStateStackPos++] = nGameState;
        nGameState = nNewGameState;
    }

    public void resetState(int nNewGameState)
    {
        nStateStackPos = 0;
        nGameState = nNewGameState;
    }

    public void resetStateStack()
    {
        nStateStackPos = 0;
    }
    
    /**
     * On an empty stack this falls back to state 512 instead of failing.
     */
    public void returnState()
    {
        if(nStateStackPos>0) nGameState = nUpperGameState[--nStateStackPos];
        else nGameState = 512;
    }

    /**
     * Replaces the current state without pushing; bReset also discards every suspended state.
     */
    public void jumpState(int nNewGameState, boolean bReset)
    {
        nGameState = nNewGameState;
        if(bReset) nStateStackPos = 0;
    }

    public void beginTransition() {
    	bHoldDispatch = true; 
    }
    /**
     * Only acts after beginTransition. Example of the fade that follows: fTransition goes 0, 0.5,
     * 0.75 … 0.984, then 0.992 exceeds 0.99 and snaps to 1, so seven frames are drawn growing and
     * brightening.
     */
    public void endTransition() {
    	if ( bHoldDispatch ) {
    		bHoldDispatch = false;
    		fTransition = 0;
    	}
    }
    
    /**
     * While set, every input is offered to this control first; keyPressed runs only when its
     * onInput returns false.
     */
    public static CtrlBase  DraggingAnchor = null;
    public static void setDraggingAnchor( CtrlBase Anchor ) {
    	DraggingAnchor = Anchor;
    }
    public static boolean IsDragging( CtrlBase Anchor ) {
    	return ( Anchor == DraggingAnchor );
    }
    
    /**
     * Consumes every key event it receives and forwards the code to the overridable key hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyPressed(keyCode);
		return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    	keyRepeated(keyCode);
        return true;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	keyReleased(keyCode);
        return true;
    }
    
    public void keyPressed(int nKey) {}
    public void keyReleased(int nKey) {}
    public void keyRepeated(int nKey) {}
    
    /**
     * Frame loop owned by OnResume/OnPause; clearing m_bRun ends it at the next iteration.
     */
    class WorkerThread extends Thread
    {
        public boolean m_bRun = true;

        /**
         * Only resets the window to the full buffer; the buffer itself is resized by setMetrics.
         */
        public void setSurfaceSize(int width, int height) {
            ResetWindow();
        }

        @Override
        public void run()
        {
        	tLongClicked = 0;
        	_dt = 0;
        	
            long idt;
            boolean bFlushed = false;
            
            tLastTime = SystemClock.uptimeMillis();
            while (m_bRun) {
                Canvas c = null;

                // Example: if 15 ms have passed, idt = 25, the thread sleeps 25 ms and _dt becomes
                // 40; if 50 ms have passed, idt is negative and no sleep happens.
                _dt = SystemClock.uptimeMillis()-tLastTime;
                idt = Math.min(SPF, SPF-_dt);
                
                if ( idt > 0 ) {
					try {
						sleep(idt);
						_dt += idt;
					} catch (Exception e) {
					}
                }
                
                tLastTime = SystemClock.uptimeMillis();

                // A due long click takes this frame; queued inputs wait for the next frame.
                if (tLongClicked != 0 && tLongClicked < tLastTime) {
                	tLongClicked = 0;
                	onLongClick();
                } else {
                	// Process Key Ring
                	int	kparam;
                	
                	// Drains every queued input in arrival order; zoom tracking sees each input
                	// after the game does.
                	while ( !keyRing.isEmpty() ) {
                		kparam = keyRing.remove(0);
                		if ( DraggingAnchor == null || !DraggingAnchor.onInput(kparam) )
                			keyPressed(kparam);
                		if ( bZoomEnabled )
                			doZoomService(kparam);
                	}
                }
                
                // A new frame is rendered only after the previous one was posted or held, and
                // never while locked or mid-transition, so the zoom-in animates a frozen frame.
                if (bFlushed && !bRunLock && fTransition == 1 ) {
                	mGameCanvas.reset();
                    OnDraw(mGameCanvas);
                    bFlushed = false;
                }
                
                if (bHoldDispatch) {
                	bFlushed = true;
                }
                else {
                    // Locks the holder so only one thread posts to the surface at a time.
                    synchronized (mSurfaceHolder) {
                        try {
                            c = mSurfaceHolder.lockCanvas();
                            // lockCanvas returns null while the surface is unavailable; the worker
                            // then yields and retries next frame.
                            if (c != null) {
                                bFlushed = true;
                                if (fTransition < 1f) {
                                	RectF	rcT = new RectF(0, 0, c.getWidth(), c.getHeight());
                                	// At fTransition 0 each side is inset by width/3.236 and alpha
                                	// is 0; both grow toward the full, opaque frame.
                                	float w = (float)(c.getWidth() / 3.236);
                                	float h = (float)(c.getHeight() / 3.236);
                                	rcT.inset((1 - fTransition)*w, (1 - fTransition)*h);
                                	mGameCanvas.copy_paint.setAlpha((int)(255*fTransition));
                                	c.drawBitmap(mBackBuffer,  null, rcT, mGameCanvas.copy_paint);
                                	mGameCanvas.copy_paint.setAlpha(255);
                                	fTransition = (1 + fTransition)/2f;
                                	if ( fTransition > 0.99f) fTransition = 1;
                                } else
                                    if ( isZooming() ) 
                                        c.drawBitmap(mBackBuffer, rcWindow, actRect, (fZoom==fMaxZoomRate)?mGameCanvas.copy_paint:null);
                                    else
                                        c.drawBitmap(mBackBuffer, 0, 0, null);
                                
                                // Overlays go on the surface canvas, not the back buffer, so they
                                // are never baked into the next frame.
                                drawAnimation(c);
                                if ( imgDragging != null )
                                    drawDragging(c);
                                else
                                    ptShow.Draw(c);
                                    
                            } else {
                            	Thread.yield();
                            }
                        } finally {
                            if (c != null) {
                                mSurfaceHolder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                }
            }

        }
    }
    
    private Image imgDragging = null;
    PointF ptDrag = new PointF();
    RectF rcDrag = new RectF();
    
    /**
     * Synchronized with the view's other synchronized methods; passing null returns to the pointer
     * display.
     */
    public synchronized void registerDragImage( Image img ) {
    	imgDragging = img;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {    	
    	// Converted to logical units before packing.
    	int x = (int)(event.getX() * rX);
    	int y = (int)(event.getY() * rY);
    	int kparam = 0;
        
        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            ptShow.setParam(event.getX(), event.getY(), event.getPressure());
        	// Touch events pack into one int: an action flag in the high bits, logical y shifted
        	// left 12, logical x in the low 12 bits. POINTER_PRESSED is down, POINTER_DRAGGED is move,
        	// POINTER_RELEASED is up. x must stay below 4096 or it spills into y.
        	kparam = (defkey.POINTER_PRESSED | (y<<12) | (x));
            // long click fires after 1000ms
            tLongClicked = SystemClock.uptimeMillis() + defkey.POINTER_LONGCLICK_TIME; 
            break;
        case MotionEvent.ACTION_MOVE:
            // When ptShow.setParam reports true, the long-click deadline restarts.
            if ( ptShow.setParam(event.getX(), event.getY(), event.getPressure()) )
            	tLongClicked = SystemClock.uptimeMillis() + defkey.POINTER_LONGCLICK_TIME;

            // Same packing as the press: logical (100, 50) gives (50<<12)|100 = 204900 in the low
            // bits. Any other action leaves kparam 0, which is still queued.
            kparam = (defkey.POINTER_DRAGGED | (y<<12) | (x));
            break;
        case MotionEvent.ACTION_UP:
        	kparam = (defkey.POINTER_RELEASED | (y<<12) | (x));
            ptShow.setParam(event.getX(), event.getY(), 0);
            // Release cancels a pending long click.
            tLongClicked = 0;
            break;
        }
        keyRing.add(kparam);
        
        return true;
    }
    
    /**
     * Runs on the worker thread; ptShow stores pixel positions, so they are multiplied by the
     * ratios to get logical units.
     */
    public boolean onLongClick() {
    	// A long click reuses the packing with flag POINTER_LONGCLICK, built from the last pointer
    	// position kept by ptShow.
    	int kparam = (defkey.POINTER_LONGCLICK| ((int)(ptShow.ty*rY) << 12) | ((int)(ptShow.tx*rX)));
        if ( DraggingAnchor == null || !DraggingAnchor.onInput(kparam) )
        	keyPressed(kparam);
    	return true;
    }
    
    /**
     * Default declines the back press; subclasses return true to consume it.
     */
    public boolean onBackPressed() {
    	return false;
    }

    /**
     * The zoom engages 100 ms after enabling unless a release arrives first.
     */
    public void ZoomEnable( boolean bZoomEnabled ) {
        this.bZoomEnabled = bZoomEnabled;
        tZoomApproved = SystemClock.uptimeMillis() + 100;
    }
    
    /**
     * Moves fZoom toward fMaxZoomRate or back to 1 each frame and rebuilds rcWindow so the zoom
     * center stays fixed on screen. Example: zoom 2, center x 400 on an 800-pixel buffer gives
     * left 200 and right 600. Returns false only when fZoom is 1 and zoom is off.
     */
    private boolean isZooming() {
        if ( tZoomApproved != 0 && tLastTime > tZoomApproved ) {
            bZoom = true;
        }
        if ( fZoom == 1 && !bZoom )
            return false;
        
        fZoom = MathExt.approach(fZoom, (bZoom)?fMaxZoomRate:1, 1, 0.1f);
        rcWindow.left = (int)(fZoomCenterX - fZoomCenterX/fZoom);
        rcWindow.top = (int)(fZoomCenterY - fZoomCenterY/fZoom);
        rcWindow.right = (int)(rcWindow.left + actRect.width()/fZoom);
        rcWindow.bottom = (int)(rcWindow.top + actRect.height()/fZoom);
        return true;
    }
    
    /**
     * Press and drag move the zoom center, converted to pixels; release cancels the zoom, after
     * which isZooming eases fZoom back to 1.
     */
    private void doZoomService(int kparam) {
        switch ( defkey.POINTER_PARAM(kparam) ) {
        case defkey.POINTER_PRESSED:
        case defkey.POINTER_DRAGGED:
            fZoomCenterX = defkey.POINTER_X(kparam)/rX;
            fZoomCenterY = defkey.POINTER_Y(kparam)/rY;
            break;
        case defkey.POINTER_RELEASED:
            tZoomApproved = 0;
            bZoom = false;
            bZoomEnabled = false;
            break;
        }
    }
    
    /**
     * A local copy is used so a concurrent registerDragImage(null) cannot clear the image
     * mid-draw. The image's point 0 is placed under the pointer, and the image is scaled by the
     * zoom.
     */
    void drawDragging(Canvas g) {
    	Image	imgDragging = this.imgDragging;
    	if ( imgDragging != null ) {
	    	imgDragging.getPoint(0, ptDrag);
	    	rcDrag.set(0, 0, imgDragging.width/rX*fZoom, imgDragging.height/rY*fZoom);
	    	rcDrag.offset(ptShow.tx-ptDrag.x/rX*fZoom, ptShow.ty-ptDrag.y/rY*fZoom);
	    	g.drawBitmap(imgDragging.bmp, null, rcDrag, mGameCanvas.copy_paint);
    	}
    }
}
