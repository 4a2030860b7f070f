package velnerel.lib;

import android.graphics.Movie;
import android.os.SystemClock;

/**
 * Plays a Movie anchored at a point, looping by elapsed uptime rather than by frames.
 */
public class GIFPlayer {
	Movie gif = null;
	int nPlayTime,w,h;
	boolean bPlaying = false;
	boolean bLoop = false;
	int x,y;
	
	public void prepare(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public boolean Load(MSR msr , int nIndex)
	{
		try {
			setGif(msr.loadChunkMovie(nIndex));
			return true;
		} catch (Exception e) { return false; }
	}
	
	public void setGif(Movie gif) {
		this.gif = gif;
		bPlaying = false;
		if ( gif != null ) {
			nPlayTime = gif.duration();
			w = gif.width();
			h = gif.height();
		}
	}
		
	public void play(boolean bLoop) 
	{
		this.bLoop = bLoop;
		bPlaying = true;
		mMovieStart = SystemClock.uptimeMillis();  	
	}
	
	public void stop() {
		synchronized(this) {
			gif = null; }
	}
	
	public void draw(Graphics g) {
		// Draws centred on the prepared top-left point with anchor CENTER, which places the movie's
		// top-left at x,y.
		if ( gif != null )
			draw(g, x + w/2, y + h/2, Graphics.CENTER);
	}
	
	public void draw(Graphics g, int x, int y, int anchor)
	{
		// stop() clears gif under the same lock, so a draw never uses a movie that was cleared
		// halfway through.
		synchronized(this) {
			if ( gif != null ) {
				// 20(좌상단 기준)이면 위치 보정이 필요없다.
				if ( anchor != Graphics.LEFT_TOP ) {
					if ( (anchor & Graphics.RIGHT) == Graphics.RIGHT ) {
						x -= w;
					} else if ( (anchor & Graphics.HCENTER) == Graphics.HCENTER ) {
						x -= w/2;					
					}
					if ( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM ) {
						y -= h;
					} else if ( (anchor & Graphics.VCENTER) == Graphics.VCENTER ) {
						y -= h/2;					
					}
				}
				final long now = SystemClock.uptimeMillis();
				// Time wraps modulo the duration, except after play(false), which stops on the
				// last frame. A zero duration (single frame) always shows time 0, which avoids
				// dividing by zero.
				int relTime = nPlayTime > 0 ? (int)(bPlaying && !bLoop ? Math.min(now - mMovieStart, nPlayTime)
						: (now - mMovieStart) % nPlayTime) : 0;
				gif.setTime(relTime);
				gif.draw(g, x, y, g.copy_paint);
			}
		}
	}
	
	private long mMovieStart;
	
}
