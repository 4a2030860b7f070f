/*
 * Draws one player's side panel: the tournament name slot, a clock, the AI search progress bar, a
 * row of piece types with counts, and the score. The clock runs in one of two modes. In tour mode
 * it counts tLeft down and adds 30-second extensions. Otherwise it only counts tUsed up. elapsed()
 * advances the clock on each tick while bElapse is set, and startThinking() turns that on or off
 * at turn changes. In network games the clock follows the wall clock, and netTimeSync() rebuilds
 * it from a total used time. In board edit mode, a press on a piece type starts dragging that type
 * onto the board.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class CtrlPlayerInfo extends CtrlBase 
{
	/**
	 * Static, so one pause flag stops the clocks of every panel at once.
	 */
	static boolean bPaused=false;
	
	/**
	 * Count of 30-second extensions still available, and the count granted at setup.
	 */
	public int		nExtendLeft, nInitExtendLeft;
	
	private	long	tLeft;
	private	long	tUsed=0;
	private	long	tInit=0;
	public	boolean	bTourMode = false;		// if interval mode, tLeft is interval left, else used time
	public	boolean	bElapse=false;			// is timer elapsing?
	/**
	 * tLastElapsed is the wall-clock time of the previous net tick, where 0 means none yet this
	 * turn; tLastLeft is tLeft at that first tick.
	 */
	long		tLastElapsed=0, tLastLeft=0; 
	int			nLastExtendLeft=0;

	RectF	rcTimeBox = new RectF();
	
	s_player player;
	CtrlBoard board;
	public boolean	bSide;
	float		ir = 1;		// the scale of the piece row drawAlivePiece drew last, for getHotType

	public int nClientVersion =0;

	CtrlButton btnResume;	
	
	//===== constructor
	public CtrlPlayerInfo(s_player _player, CtrlBoard _board, boolean _bSide) 
	{
		bTransparent=true;
		player = _player;
		board = _board;
		bSide = _bSide;

		// The resume button stays hidden and disabled until OnPaint finds a paused AI turn.
		btnResume = new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), "AI 진행", false);
		btnResume.registerClickHandler(new CtrlButton.ClickHandler() {@Override public void onClick(CtrlBase ctrl) { CtrlPlayerInfo.this.onResume(); } }).setBounds(0,0,36,36).bVisible=false;
		btnResume.bDisabled = true;
		addChild(btnResume);
	}

	//===== Event
	void onResume()
	{
		btnResume.bVisible = false;
		btnResume.bDisabled = true;
	}
	
	//===== time control
	synchronized void setTimeParam(long _tleft, int extend)
	{
		tLeft = tInit = _tleft;
		nInitExtendLeft = extend;
		nExtendLeft = nInitExtendLeft; 
		tUsed = 0;
	}
	
	synchronized long getTimeLeft()
	{
		return tLeft;
	}
	
	/**
	 * Adds dt to the total used time. For network players it then derives tLeft and the extension
	 * count from that total rather than from the ticking clock.
	 */
	synchronized void netTimeSync(long dt)
	{
		tUsed += dt;
		if (player.isNetRemote() || player.isNetLocal())
		{
			if (tUsed < tInit)
				tLeft = tInit - tUsed;
			else if (tUsed >= tInit)	// OverTime
			{
				// Example: tInit 60000 and tUsed 95000 give count 35000/30000+1 = 2. Two
				// extensions are spent, tLeft resets to 30000, and tUsed is pulled back to 90000,
				// the start of the current extension.
				int count = (int)(tUsed - tInit) / (30*1000) +1;
				nExtendLeft = nInitExtendLeft - count;
				tLeft = 30*1000;
				tUsed = tInit + (count-1)*30*1000;
			}
		}
	}
	
	/**
	 * Starting records the clock state. Stopping returns the seconds spent: for example, tLastLeft
	 * 20000, one extension used and tLeft 25000 give -5 + 30 = 25.
	 */
	synchronized int startThinking(boolean bGoStop)
	{
		if (bGoStop)	
		{
			bElapse=true;
			tLastLeft = tLastElapsed = 0;
			nLastExtendLeft = nExtendLeft;
		}
		else
		{
			if (player.isNetLocal())	// patch time(due to timer resolution) very easy way
				tLeft = (long)Math.ceil(tLeft / 1000.0)*1000;

			// Once an extension has been used, a turn never ends with less than 30 s shown.
			if (nInitExtendLeft > nExtendLeft && tLeft >= 0 && tLeft < 30*1000)	// if initial extend reserved, lower than 30sec! ==> 30 sec
				tLeft = 30*1000;
				
			bElapse=false;
		}
		invalidate();
		return (int)((tLastLeft - tLeft)/1000) + (nLastExtendLeft-nExtendLeft) * 30;
	}
	
	@Override
	public CtrlBase setBounds(int x, int y, int width, int height) 
	{
		// Keeps the 36x36 resume button centred whenever the panel is resized.
		btnResume.x = width/2 -18;
		btnResume.y = height/2 -18;
		return super.setBounds(x, y, width, height);
	}

	/**
	 * Returns true only when the shown second changed, so callers repaint at most once per second
	 * of clock.
	 */
	public synchronized boolean elapsed()
	{
		boolean bChanged=false;
		if (bElapse && !bPaused)
		{
			long dt = mGameView.getDT();
			if (player.isNetLocal() || player.isNetRemote())	// net game: measure by wall clock
			{
				long now = System.currentTimeMillis();
				// On the first net tick of a turn, dt comes from the game view and the starting
				// tLeft is saved for startThinking's return value.
				if (tLastElapsed != 0)	dt = (now - tLastElapsed);
				else					tLastLeft = tLeft;
				tLastElapsed = now;
			}
			if (bTourMode)					
			{
				// When the whole-second value is unchanged and tLeft is not zero, the time is only
				// subtracted, with no repaint or messages.
				if ((int)(tLeft/1000)==(int)(tLeft-dt)/1000 && tLeft != 0)
				{
					tLeft -= dt;
				}
				else
				{
					tLeft -= dt;
					bChanged = true;		
					invalidateRect(rcTimeBox);

					// The side that is not remote announces each of the last 10 seconds. At zero
					// it spends an extension and resets to 30 s, or reports time expiry if none
					// remain.
					if (tLeft<=10*1000)
					{
						if (!player.isNetRemote())
						{
							String msg;
							if (tLeft<=0) 
							{
								if (nExtendLeft>0)
								{
									nExtendLeft--;
									if (nExtendLeft==0) 
										msg = GameView.getString(R.string.cpi_msg_LastCountDown);
									else
										msg = GameView.getString(R.string.cpi_fmt_CountDown, nExtendLeft );
									board.setBoardMessage(msg, true);
									GameView.doSpeech(msg, Locale.getDefault(), true);
									tLeft = 30*1000;
								}
								else	// GG
								{									
									board.eventHandler.OnTimeExpired(this);
								}				
							}
							else	// Last 10sec.
							{
								msg = Integer.toString((int)(tLeft/1000));
								board.setBoardMessage(msg, true);
								GameView.doSpeech(msg, Locale.getDefault(), true);
							}
						}					
						else
						{
							// The remote side spends extensions silently and reports expiry only
							// after a wall-clock tick has set tLastLeft.
							if (tLeft<=0 && nExtendLeft>0) 	// update extend count silently
							{
								nExtendLeft--;
								tLeft = 30*1000;
							}
							
							if (tLastLeft > 0 && tLeft<=0)
								board.eventHandler.OnTimeExpired(this);
						}
					}
				}
				
				if (tLeft<0) tLeft = 0;
			}
			else					
			{
				// Repaints when the used time crosses a whole second, for example from 1999 to
				// 2015 ms.
				if (tUsed/1000 != (tUsed+dt)/1000)
				{
					bChanged=true;
					invalidateRect(rcTimeBox);
				}
				tUsed += dt;
			}
		}
		return bChanged;
	}
	
	public boolean isTimeouted()
	{
		// Times out only when the clock is at zero, some time has been used and no extensions are
		// left.
		return (tLeft <= 0 && tUsed>0 && nExtendLeft==0) ;
	}
	
	//===== paint
	public void OnPaint(Graphics g) 
	{
		// A paused AI turn draws the whole panel at reduced alpha; the alpha is restored before
		// the resume button is enabled.
		if (bElapse && bPaused && player.isAI())
			g.setAlpha(64);

		RectF rc = new RectF(1,1, width-1, height-1);
		Misc.drawEmbedFrame(g, rc, bElapse ? 0xFFFF942B: 0xFF404040);			

		// TourSlot
		drawTourSlot(g, 4, player, 5,5, width-10, null);
		
		// time remains
		g.setFontSize(10.f); g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
		int ty=32;

		rcTimeBox.set(5f, ty-1, width-5, ty+15);

		if (bTourMode)
		{
			g.drawString( GameView.getString(R.string.cpi_fmt_LeftTime, getTimeString(Math.max(0, tLeft))), 5, ty, 20);
			g.drawString( GameView.getString(R.string.cpi_fmt_CD, nExtendLeft), width-5, ty, 24);			
		}
		else
			g.drawString( GameView.getString(R.string.cpi_fmt_UsedTime, getTimeString(tUsed)), 5, ty, 20);

		// ai time
		if (bElapse && player.isAI() && board.ai.nProgressMax>0)
		{
			g.setColor(0x000000); g.fillRect(5, ty-1, width, 2);
			// The progress bar width is nProgress/nProgressMax of the control width; the check above keeps nProgressMax
			// from being zero.
			g.setColor(0xFF942B);  g.fillRect(5, ty-1, (board.ai.nProgress * width)/board.ai.nProgressMax, 2);
		}

		// alive piece
		drawAlivePiece(g, bSide, 3, height-7);

		g.setFontSize(defkey.FONT_SIZE);
		
		// resume button
		if (bElapse && bPaused && player.isAI())
		{
			g.setAlpha(255);
			btnResume.bVisible=true; btnResume.bDisabled=false;
		}
		else
		{
			btnResume.bVisible=false; btnResume.bDisabled=true;
		}
	}
	
	/**
	 * Splits milliseconds into hours, minutes mod 60 and seconds mod 60; 3725000 ms gives the
	 * fields 1, 2 and 5.
	 */
	String getTimeString(long _t)
	{
		int secTotal = (int)(_t/1000);
		int minTotal = secTotal / 60;
		int hour     = minTotal / 60;
		
		String strTime = hour+":";
		strTime += Graphics.FLString(minTotal % 60, 2) + ":";
		strTime += Graphics.FLString(secTotal % 60, 2);
		return strTime;		
	}
	
	void drawAlivePiece(Graphics g, boolean bSide, float x, float y)
	{
		// Shows WIDTH-1 piece types, each type code 256 above the previous one.
		int nLen = board.getState().WIDTH-1;
		// Piece type codes step by 256; one side starts at 256, the other at 2304.
		int nType = bSide ? 2304 : 256;

		// calc ratio
		float w=0;
		{
			g.setFontSize(12);
			for (int i=0; i<nLen; i++)
			{
				Image img = board.getState().getImage(nType + i*256);
				w += img.getWidth();
			}
		}
		// Shrinks the row to fit width-6 but never enlarges it. A 250 px row in a 206 px panel
		// gives ir 0.8, which getHotType reuses for hit tests.
		ir = Math.min(1, (width-6) / w);
		
		// draw piece
		for (int i=0; i<nLen; i++)
		{
			Image img = board.getState().getImage(nType);
			// The returned drawn width advances x, so the labels and the next piece follow the
			// scaled image.
			w = g.drawImageR(img, x,y, ir, 36); 

			// :) draw plus or multiply sign if possible or not
			int color;
			String str;
			// In edit mode each type shows a green plus if canAdd allows another and a red x if
			// not; otherwise it shows how many are on the board.
			if (board.isEdit())
			{
				if (board.canAdd(nType))	
				{color=0x00FF00; str="+";}
				else						
				{color=0xFF0000; str="x";}
			}
			else
			{
				color = 0xFFFFFF;
				str = Integer.toString(board.countType(nType)); 
			}
			g.setFontColor(color,Graphics.FNTBG_DECOSTYLE);
			g.drawString(str, x + w/2,y,3); 
			x+=w;
			nType+=256;
		}		
		
		// draw score
		g.setFontSize(24); g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
		g.drawString(Integer.toString(board.calcScore(bSide)), width-5,42, 24);			
	}
	
	/**
	 * Walks the same layout as drawAlivePiece and returns the type under the point, or 0 if there
	 * is none.
	 */
	int getHotType(int px, int py)
	{
		int nType = bSide ? 2304 : 256;
		
		int nLen = board.getState().WIDTH-1;

		float dx = 3;
		for (int i=0; i<nLen; i++)
		{
			Image img = board.getState().getImage(nType);
			float w = img.getWidth() * ir;
			// The hit test matches the drawing layout: x starts at 3, the baseline is 7 px
			// above the bottom and the pieces are scaled by ir.
			if (img.hitTest((px-dx) / ir, (py-(height-7)) / ir, 36))
				return nType;
			
			dx += w;
			nType+=256;
		}
		return 0;
	}
	
	static void drawTourSlot(Graphics g, int nLayer, s_player player, int x, int y, int w, Tournament.TourInfo myTour)
	{
		RectF rc = new RectF(x, y, x+w,y+24);
		
		// The high nibble of nPosition is the placement, and a low nibble of 7 or less marks the
		// player as qualified; 0x35 gives placement 3, qualified.
		int pos = (player.nPosition & 0xf0) >> 4;
		boolean bQualified = (player.nPosition & 0x0f) <= 7;
		// Above nLayer only a placement label from the Tournament tables is shown. Otherwise the
		// name and face are clipped to a rounded rect, with an orange frame when the player is in
		// myTour's next battle.
		if (pos > nLayer)
		{
			Misc.drawEmbedFrame(g, rc, bQualified ? 0xff000000 : 0x80404040);
			g.setFontColor(0xffffff, bQualified ? Graphics.FNTBG_DECOSTYLE : Graphics.FNTBG_DISABLED);
			g.drawString(bQualified ? Tournament.strWinLoc[pos-1] : Tournament.strLoc[1][pos], rc.centerX(), rc.centerY(), 3);
		}
		else
		{
			int colFrame = 0xff000000;
			if (myTour!=null && (myTour.idNextBattle[0] == player.idDB || myTour.idNextBattle[1]==player.idDB))
				colFrame = 0xFFFF942B;			
			
			// The clip must be restored by recoverClip before the outer frame is drawn unclipped.
			g.reserveClip();
			Path path = new Path();
			path.addRoundRect(rc, 3, 3, Path.Direction.CW);
			g.clipPath(path);
			
			g.setFontColor(0xffffffff, bQualified ? Graphics.FNTBG_DECOSTYLE : Graphics.FNTBG_DISABLED);
			Misc.drawScrollString(g, player.strName, rc.left+24, rc.centerY(), rc.width()-24);
		
			if (player.imgFace != null)
			{
				player.imgFace.forceWidth(24);
				if (!bQualified)
					g.setRedImageColorFilter();
				g.drawImage(player.imgFace, x,y, 20);
				g.resetImageColorFilter();
			}
			g.recoverClip();
			Misc.drawEmbedFrame(g, rc, !bQualified ? 0x80404040 : colFrame); 		
		}
	}

	@Override
	protected boolean pointerPressed(int px, int py) 
	{
		// In edit mode the press is consumed anywhere inside the panel, even when no piece type is
		// hit.
		if (inRect(px, py) && board.isEdit())
		{
			int type = getHotType(px, py);					
			if (type>0)
				board.importDrag(getScreenX(px), getScreenY(py), type);
			return true;
		}
		return false;
	}
	
}
