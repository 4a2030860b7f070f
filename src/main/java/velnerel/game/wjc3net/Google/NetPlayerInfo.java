/*
 * Draws one player's profile card. It clears the area, and if there is no player it shows a
 * loading message and stops. Otherwise it locks the player and draws a coloured name bar, a face
 * clipped to a rounded square, four text rows in a column starting at x 70, and a guild emblem
 * box. The emblem comes from battlenet's imgGuild cache. On a cache miss a null placeholder is
 * stored, the image is requested, and the control keeps invalidating with a fallback picture until
 * the emblem is cached.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class NetPlayerInfo extends CtrlBase
{
	BattleNet battlenet;
	/**
	 * Player drawn by OnPaint; paintCell takes the player as a parameter, so it can draw any
	 * player into the given size.
	 */
	m_player person;
	/**
	 * Indexes into m_player.strProfile; the player lists use the GUILD and TITLE entries too.
	 */
	static final int profile_GUILD = 0;
	static final int profile_TITLE = 1;
	static final int profile_PLAYTIME = 2;
	static final int profile_JOB = 3;

	public NetPlayerInfo(BattleNet battlenet, m_player person){
		this.battlenet = battlenet;
		this.person = person;
	}

	@Override
	public void OnPaint(Graphics g){
		paintCell(g, person, width, height);
	}
	
	/**
	 * Scratch shape reused by both clipping steps so each paint does not allocate.
	 */
	private RectF rc = new RectF();
	private Path path = new Path();
	public void paintCell(Graphics g, m_player player, int w, int h)
	{
		int y2;

		Misc.clear(g, 15, new Rect(0, 0,w,h), true);
		
		if (player == null)
		{
			g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
			g.drawString ("Loading...", w / 2, h / 2, 3);
			return;
		}

		// Holds the player's monitor for the whole draw, so code that synchronizes on the same
		// object cannot change its fields mid-paint.
		synchronized(player){
			// Draw top name bar
			g.setColor(player.getColor());
			g.fillRoundRect(4, 4, w - 9, 16, 3, 3);

			// Draw image.
			if(player.imgFace != null){
				// Forced to 64x64 so the face exactly fills the clip square from (4,21) to
				// (68,85).
				player.imgFace.forceSize(64, 64);
				
				// Clip
				rc.set(4, 21, 4+64, 21+64);
				path.reset();
				path.addRoundRect(rc, 5, 5, Path.Direction.CW);
				
				// reserveClip and recoverClip bracket the clip; without the restore, every later
				// draw would stay inside the face square.
				g.reserveClip();
				g.clipPath(path);
				g.drawImage(player.imgFace, 4, 21, 20);
				g.recoverClip();
			}else{
				png.drawGeneralImage(
						g,
						PNGList.MSR_NET, 4,
						4, 21,
						64, 64,
						20
						);
			}

			g.setFontSize(10);
			g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
			g.drawString(player.strName, 8, 12, 6);
			
			y2 = 28;

			{
				g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
				g.drawString(player.strProfile[profile_GUILD], 70, y2, 6);
				y2 += 16;
			}
			// Draw title
			{
				g.drawString(player.strProfile[profile_TITLE], 70, y2, 6);
				y2 += 16;
			}
			
			String strRecord = GameView.getString(R.string.npi_fmt_Record,
					player.Win, player.Draw, player.Lose);
			// If the formatted record is wider than the space right of the text column, a compact
			// form such as 12/3/5 is used instead.
			if (g.getStringPixelLength(strRecord) > w - 75)
				strRecord = "" + player.Win + "/" + player.Draw + "/" + player.Lose;
			
			// Draw Rec
			g.drawString(strRecord, 70, y2, 6);
			y2 += 16;
			
			// Draw RP
			g.drawString("RP:"+(int)player.nRankPoint, 70, y2, 6);
			y2 += 16;

			// The four rows from 28 in steps of 16 also end at 92, so the emblem box always starts
			// just below the text.
			y2 = 92;
			// Draw Guild
			if (player.idGuild > 0)
			{
				final int ew = 120;
				final int eh = 80;
				Image img = null;
				
				// Clip
				rc.set(w / 2 - ew / 2, y2, w / 2 + ew / 2, y2 + eh);
				path.reset();
				path.addRoundRect(rc, 5, 5, Path.Direction.CW);
				
				g.reserveClip();
				g.clipPath(path);
				
				int nIndex = battlenet.imgGuild.Search(player.idGuild);
				// Storing null on a miss gives the id a cache slot, so later paints find an index
				// and do not request the image again.
				if (nIndex == -1){
					battlenet.imgGuild.storeImage(player.idGuild, null);
					battlenet.requestGuildImage(player.idGuild, true);
				}
				else
					img = battlenet.imgGuild.getCache(nIndex);
				
				// img is null both on a fresh miss and while the placeholder is still cached;
				// invalidate keeps repainting so the emblem shows once it arrives.
				if(img == null){
					invalidate();
					img = png.prepareImages(PNGList.MSR_MENU0, 7);
				}

				img.forceSize(ew, eh);
				g.drawShadow(img, w / 2, y2,
						3,
						17);
				
				g.recoverClip();
			}
			else
			{
				// The no-guild box has the same size as the emblem box; its text y of 132 is the
				// box's vertical middle (92 + 40).
				g.setColor(0x808080);
				g.fillRoundRect(w / 2 - 60, y2, 120, 80,
						3, 3);
				g.setFontSize(9);
				g.drawString(
						GameView.getString(R.string.npi_msg_NoGuild),
						w / 2, 132, 3);
			}
			// Restores the default font size that the other controls expect.
			g.setFontSize(defkey.FONT_SIZE);
		}
	}//end paintCell
}
