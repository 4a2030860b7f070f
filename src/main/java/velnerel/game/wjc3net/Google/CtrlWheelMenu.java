/*
 * Shows a circular menu that lays its items on a ring around a center point and walks a tree of
 * menu scenes read from a text file. OnPaint runs one animation routine per frame, chosen by
 * nAction. doAction is where the code switches that state and resets the frame counter nStep. The
 * pointer handlers turn taps and drags into rotate, open and return actions. Opening a submenu
 * folds the ring, loads the new scene, slides the center and unfolds the ring again, while a stack
 * keeps each parent scene with its selected item so a return can restore it.
 */
package velnerel.game.wjc3net.Google;

import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.TextFile;

public class CtrlWheelMenu extends CtrlBase
{
	/**
	 * Callbacks supplied by the owner: OnMenu and drawAdditionalInfo are called while painting,
	 * OnOpenMenu can refuse to open a submenu, and getMenuInfo may supply an item's description,
	 * with null falling back to the text file.
	 */
	public static interface MenuHandler
	{
		void OnMenu(int nKeyScene);
		boolean OnOpenMenu(int nNextKeyScene);
		void redrawMenuBG(Graphics g, String strPath);

		void drawAdditionalInfo(Graphics g, int keyScene, boolean bMenuInit);

		String getMenuInfo(int nNextKeyScene);
	}

	protected MenuHandler Handler;
	PNGList png;
	/**
	 * oldCX and oldCY hold the center where the last slide ended; deltaX and deltaY hold the
	 * offset from it that menupopup slides to.
	 */
	float CX, oldCX;	// 메뉴원의 원점
	float CY, oldCY;
	float deltaY, deltaX;
	int idMenuFile;
	int idPNGFile;

	CtrlWheelMenu(MenuHandler Handler, int idMenu, int idPNG)
	{
		this.Handler = Handler;

		png = mGameView.png;
		CX = oldCX = GameView.cx;
		CY = oldCY = GameView.cy;
		deltaY = deltaX = 0;
		idMenuFile = idMenu;
		idPNGFile = idPNG;

		strPath = GameView.getString(R.string.mainmenu);
	}

	//---- 전체메뉴 - 메뉴의 최하위트리까지 메뉴가 활성화된 경우 -----//
	static final int MENU_IDLE = 0;		// DM_R==80인 정상상태
	static final int MENU_POPUP = 1;		// 메뉴가 panimate됨(최상부 메뉴)
	static final int MENU_CHANGE = 2;		// 메뉴가 접혀졌다가 펼쳐짐(하위메뉴)
	static final int MENU_ROTATE = 3;
	static final int MENU_RETURN = 4;
	static final int MENU_SET = 5;

	//--------  메뉴전개 관련 변수 --------//
	static final int FRAMERADIUS = 80;		// 원의 반경
	static final int TIPHEIGHT = 80;			// 정보창의 타이프 높이
	static final int FRAMETIME = 300;
	int MAX_MENU = -1;		// 이 정보는 list에 있다.
	/**
	 * KEY_SCENE is the scene of the menu on screen, -1 until the first loadInfo; NEXT_KEYSCENE
	 * caches the scene the selected item opens, -1 meaning it must be read again.
	 */
	int KEY_SCENE = -1;
	int nNextSelect = 0;
	int NEXT_KEYSCENE = -1;

	float DM_r = FRAMERADIUS;	// 메뉴전개원의 반경..
	float DM_a = 45;
	float _lastangle = -1;

	boolean bCenterPushed = false;

	//------------------------------------------------------------------//
	public String strPath = "메인메뉴";		// 메뉴트리의 이름
	public String strTTS ="";	// strCurrentMenu, box;
	CtrlRichTextBox box = null;
	Stack<Integer> MenuTree = new Stack<>();	// 메뉴트리
	TextFile txt = new TextFile();

	int MENU_SCENE;			// 다음 메뉴로 넘어가는 SCENE번호의 임의계산값.;
	int MENU_ICON_BASE;	// MNFile의 몇 번째부터 tip으로 쓰일 아이콘;

	int nDisableMarkedScene = -1;
	boolean[] bDisabled = null;

	void resetDisable() { bDisabled = null; }
	/**
	 * The marks are tied to the scene the current selection opens, so isDisabled reports them only
	 * while that scene is shown as KEY_SCENE; every other menu sees no disabled items.
	 */
	void initDisable(int nSize) 
	{ 
		bDisabled = new boolean[nSize]; 
		nDisableMarkedScene = NEXT_KEYSCENE;
	}
	/**
	 * Ignored until initDisable has created the array.
	 */
	void setDisable(int nIndex) { if (bDisabled!=null) bDisabled[nIndex] = true; }
	boolean isDisabled(int nIndex) { return (bDisabled != null && KEY_SCENE == nDisableMarkedScene) ? bDisabled[nIndex]:false; }

	Image imgSaved = null;
	String strCurrentMenu = "";
	float aDragging = 0;

	public void OnPaint(Graphics g)
	{
		switch (nAction)
		{
		case MENU_IDLE:
			menuidle(g);
			break;
		case MENU_POPUP:
			menupopup(g);
			break;
		case MENU_CHANGE:
		// MENU_RETURN never reaches here, because doAction turns it into MENU_SET, which reuses
		// the fold-and-reload path of MENU_CHANGE.
		case MENU_SET:
			menuchange(g);
			break;
		case MENU_ROTATE:
			menurotate(g);
			break;
		}
		// A repaint is requested after every frame, so the step counters and approach animations
		// keep advancing.
		invalidate();
	}

	int nAction;	// 현재의 정상화
	int nParam;		// 현재정상화의 파라미터
	int nSelect;	// 현재 focused 된 메뉴번호(원의 중심 상에 있음), nAngle과 연계됨
	float nAngle;
	int nStep;
	float nLastAngle;
	float orgA;	// 드래그업이 개시된 순간의 각도

	void menuidle(Graphics g)	// Intro단계
	{
		switch (nStep)
		{
		// On the first idle frame the full background and caption are drawn once and the area
		// under the ring is captured; later frames only paste that capture back and redraw the
		// icons.
		case 0: 
			recoverBG(g,true);
			Handler.OnMenu(KEY_SCENE);

			// The previous capture's bitmap is recycled before a new capture replaces it.
			if (imgSaved != null) imgSaved.bmp.recycle();
			drawMenuString(g,nSelect);
			g.setFontColor(0xffffff,Graphics.FNTBG_TRANSPARENT);
			g.drawString(strCurrentMenu,CX,CY - 30, 3);
			// The capture is 280 by 240 pixels (a radius of 80 twice plus the 80 tip height),
			// starting 110 left of and 120 above the center, the same origin restoreBG pastes it
			// to.
			imgSaved = g.getImage((int)CX - FRAMERADIUS-30, (int)CY - 120, 280, FRAMERADIUS*2+TIPHEIGHT);
			break;
		// Forty frames into the idle state the item's info text is spoken.
		case 40: GameView.doSpeech(strTTS,false);
			break;
		}
		restoreBG(g);
		drawsMenu(g,nSelect);
		nStep ++;
	}

	void menupopup(Graphics g)
	{
		// Each frame moves the center toward oldCX+deltaX, oldCY+deltaY; the ring starts to unfold
		// only after the center arrives, and the state goes idle once the radius reaches 80.
		CX = MathExt.approach(CX,oldCX+deltaX,1,1);		// 새 CENTER로 이동..
		CY = MathExt.approach(CY,oldCY+deltaY,1,1);
		// The wheel comes to rest once both CX and CY have reached their targets.
		if (CX == oldCX + deltaX && CY == oldCY + deltaY)
		{
			deltaY = deltaX = 0;
			oldCX = CX;
			oldCY = CY;
			if (_menupopup(g,true))
				doAction(MENU_IDLE,0);
		}
	}

	// 모든 하위메뉴를 접거나 펼쳐준다.
	boolean _menupopup(Graphics g, boolean inflate)
	{
		boolean result = false;
		recoverBG(g,false);
		float f = inflate ? FRAMERADIUS : 0;
		DM_r = MathExt.approach(DM_r,f,1,1);
		// nAngle is rebuilt from nSelect, so the selected item stays at 360 degrees while the
		// radius grows or shrinks.
		nAngle = 360 - nSelect * DM_a;
		drawsMenu(g,nSelect);
		if (DM_r == f) result=true;
		return result;
	}

	void menuchange(Graphics g)
	{
		// 먼저 현재의 메뉴를 모두 접어준다

		if (KEY_SCENE<=0 || _menupopup(g,false))
		{
			// KEY_SCENE is -1 before any menu is loaded, so the first change skips folding;
			// otherwise the new scene loads only after the radius has shrunk to 0.
			nSelect = nNextSelect;
			loadInfo(nParam);
			doAction(MENU_POPUP,0);
		}
	}

	void menurotate(Graphics g)
	{
		// The target angle puts nSelect at 360; getRadLength gets the travel from the start angle,
		// with nParam<0 as its direction flag, and approach moves nAngle toward it one frame at a
		// time.
		int nTobe = 360 - nSelect * 45;
		int deg = MathExt.getRadLength((int)nLastAngle,nTobe,nParam<0);
		nAngle = MathExt.approach(nAngle,nLastAngle + deg,1,1);

		if (nAngle == nLastAngle + deg)
		{
			// On arrival the angle is snapped back to the canonical 360 - nSelect*45.
			nAngle = 360 - nSelect * 45;
			doAction(MENU_IDLE,0);
		} else {
			// doAction resets _lastangle to -1, so the sound plays only on the first frame of a
			// rotation.
			if (_lastangle == -1) mGameView.playEffect(R.raw.fx14);
		}
		_lastangle = nAngle;
		restoreBG(g);
		drawsMenu(g,-1);
	}

	/**
	 * Reads the item record at scene MENU_SCENE+nSelect: its first argument is the scene it opens,
	 * and the next line is the caption, which is spoken at once. The info text comes from the
	 * handler or from the text file, and a copy without newlines is kept in strTTS for the delayed
	 * speech.
	 */
	void drawMenuString(Graphics g, int nSelect)
	{
		txt.read(1,idMenuFile);
		if (txt.readScene(MENU_SCENE+nSelect))
		{
			NEXT_KEYSCENE = txt.getIntArg(0);
			g.setFontColor(0xffffff,Graphics.FNTBG_TRANSPARENT);
			strCurrentMenu = txt.readNextLine();
			GameView.doSpeech(strCurrentMenu,true);
			if (box == null) 
			{
				box = new CtrlRichTextBox(0,0,120,120,true);
				box.setFontSize(9);
			}
			String strInfo = Handler.getMenuInfo(NEXT_KEYSCENE);
			if (strInfo != null) box.setText(strInfo);
			else box.setNewText(txt,-1);
			strTTS = box.toString().replaceAll("\n","");
			box.setDefaultColor(0xffffff,Graphics.FNTBG_TRANSPARENT);
			box.setBounds((int)(CX - 60),(int)(CY - 15),120,70);
			box.paint(g);
		}
	}

	int getNextKeyScene()	// NEXT_KEYSCENE을 얻어낸다.
	{
		// The cached value is used while positive; ROTATE, CHANGE, SET, RETURN and a drag set it
		// back to -1 to force a fresh read.
		if (NEXT_KEYSCENE>0) return NEXT_KEYSCENE;
		else {
			txt.read(1,idMenuFile);
			if (txt.readScene(MENU_SCENE+nSelect))
				NEXT_KEYSCENE = txt.getIntArg(0);
			return NEXT_KEYSCENE;
		}
	}

	//======================================//
	//	nSelect에 따른 메뉴의 위치 전부를 출현
	//	이 부분의 코딩으로 메뉴전개를 변화시킬 수 있다
	//======================================//
	void drawsMenu(Graphics g, int nSelect)
	{
		// Item i sits at angle nAngle + DM_a*i on a circle of radius DM_r. The selected item, if
		// enabled, is skipped in the loop and drawn last with a hop, and disabled items get a red
		// filter; passing -1 draws no hop.
		int sx=0,sy=0,nFound=-1;

		for (int i=0; i < MAX_MENU; i++)
		{
			int deg = (int)(nAngle + (DM_a * i));
			// sin/cos 값의 분모는 1024
			int x = (int)(CX + DM_r * MathExt.cos(deg) / 1024);
			int y = (int)(CY + DM_r * MathExt.sin(deg) / 1024);

			int nIndex = MENU_ICON_BASE + i;
			if (i == nSelect && !isDisabled(i))
			{
				sx=x;sy=y; nFound = i;
			} else {
				if (isDisabled(i))
					g.setRedImageColorFilter();
				// Size 80 is used only for a selected item that is disabled, since an enabled
				// selection is drawn later.
				png.drawGeneralImage(g, idPNGFile, nIndex + 1, x, y, i == nSelect ? 80 : 40, -1, 3);
				g.resetImageColorFilter();
			}
		}
		if (nFound >= 0)
		{
			// The hop height follows a parabola over a 500 ms period, 0.15*(rt - rt*rt/500): 0 at
			// rt 0 and 500 and 18.75 at rt 250, which widens the icon from 40 to 58 pixels.
			float rt = (System.currentTimeMillis()-tJump)%500;
			float dy = 0.15f*(rt-rt*rt/500);
			if (dy <0) dy = 0.0f;
			Image img = png.prepareImages(idPNGFile, MENU_ICON_BASE + nFound+1);
			img.forceWidth((int)(40.0f+dy));
			g.drawShadow(img, sx, sy, dy, 3);
		} else tJump = System.currentTimeMillis();
	}

	/**
	 * Start of the hop cycle, reset on every frame that draws no hopping item, so the hop restarts
	 * from 0 when a selection appears.
	 */
	long tJump;

	//--------------------------------------//
	//		background의 복귀
	//		이 조정으로 메뉴모양을 바꾸자
	//--------------------------------------//

	void restoreBG(Graphics g)
	{
		// Pastes the captured ring area back and, while the center is pressed, draws a 128-pixel
		// circle as feedback.
		if (imgSaved!=null) g.drawImage(imgSaved, CX - FRAMERADIUS - 30, CY - 120, 20);
		if (bCenterPushed) 
		{
			g.setColor(0xff942b);
			int ri = 4*16;
			g.drawArc(CX-ri, CY - ri, 8*16,8*16, 0,360);
		}
	}

	/**
	 * Full redraw: the handler's background for the path, PNG image 0 as the ring backdrop, then
	 * the handler's extras, with bInit true only from the first idle frame.
	 */
	void recoverBG(Graphics g,boolean bInit)
	{
		Handler.redrawMenuBG(g,strPath);
		png.drawGeneralImage(g,idPNGFile,0, CX, CY, 180, -1, 3);
		Handler.drawAdditionalInfo(g, KEY_SCENE, bInit);
	}

	//-----------------------------------------------------------------------------//
	void doAction(int nAction, int nParam)
	{
		// Every state change restarts nStep at 0, which menuidle uses for its one-time drawing and
		// delayed speech.
		nStep = 0;
		this.nAction = nAction;
		this.nParam = nParam;
		switch (nAction)
		{
		case MENU_IDLE:
			// 각종 임시변수를 해소해주고 자료를 업데이트한다;
			DM_r = FRAMERADIUS; DM_a = 45; nLastAngle = nAngle;
			break;
		case MENU_POPUP:
			break;
		case MENU_ROTATE:
			NEXT_KEYSCENE = -1;
			nLastAngle = nAngle;
			_lastangle = -1;
			// Adding MAX_MENU keeps the sum non-negative before the modulo: with 8 items,
			// selection 0 and nParam -1 gives (0+8-1)%8 = 7.
			nSelect = (nSelect + MAX_MENU + nParam)%MAX_MENU;
			break;
		case MENU_SET:
			NEXT_KEYSCENE = -1;
			// 메뉴가 저절로 변화되는 동작
			nNextSelect = 0;
			break;

		case MENU_CHANGE:
			NEXT_KEYSCENE = -1;
			mGameView.playEffect(R.raw.fx15);
			mGameView.stopSpeech();
			if (KEY_SCENE > 0)
			{
				// Asking to open the scene already shown just returns to idle; otherwise the
				// current scene and selection are pushed so a return can restore them.
				if (KEY_SCENE == nParam)
				{
					doAction(MENU_IDLE,0);
					return;
				} else 
					pushMenu(KEY_SCENE,nSelect);
			}// 메뉴를 열어준다,
			nNextSelect = 0;
			break;
		case MENU_RETURN:
			mGameView.playEffect(R.raw.fx16);
			mGameView.stopSpeech();
			resetDisable();
			NEXT_KEYSCENE = -1;
			// The return runs as MENU_SET with the popped scene as nParam, and popMenu sets
			// nNextSelect to the parent's saved selection.
			this.nAction = MENU_SET;
			this.nParam = popMenu();
			break;
		}
	}

	//------------------------------------------//
	//	트리에서 해당 KeyScene의 자료를 load해옴
	void loadInfo(int nKeyScene)
	{
		// The scene's arguments give the item count, the base scene of the item records, the base
		// icon index and an x/y offset. The offset becomes the distance from the current center to
		// the screen center plus that offset, which menupopup then slides across.
		KEY_SCENE = nKeyScene;
		txt.read(1, idMenuFile);
		txt.readScene(nKeyScene);
		//-------- 메뉴특성 관리 -------- //
		MAX_MENU = txt.getIntArg(0);
		MENU_SCENE = txt.getIntArg(1);
		MENU_ICON_BASE = txt.getIntArg(2);
		deltaX = txt.getIntArg(3);
		deltaY = txt.getIntArg(4);
		deltaX = GameView.cx + deltaX - oldCX;
		deltaY = GameView.cy + deltaY - oldCY;

		// The caption is added to the path only when going down; a return trims it in popMenu
		// instead, and scene 1000, the root that popMenu falls back to, adds nothing.
		if (nKeyScene!=1000 && nAction==MENU_CHANGE) 
			strPath += ">" + txt.readNextLine();
	}

	//----------------

	void pushMenu(int nScene, int nSelect)
	{
		// Packs the selection into the high 16 bits and the scene into the low 16, so scenes must
		// fit in 16 bits: selection 2 and scene 1003 give 132075.
		MenuTree.push(nSelect << 16 | nScene);
	}

	int popMenu()
	{
		// An empty stack yields scene 1000 and leaves the path unchanged.
		int nKeyScene = 1000;
		if (!MenuTree.isEmpty())
		{
			int info = MenuTree.pop().intValue();
			nKeyScene = info & 0xffff;
			nNextSelect = info >> 16;	// 돌아갈 메뉴는 자신이 뜨기 전의 minico이다.
			int pos = strPath.lastIndexOf('>');
			if (pos>0) strPath = strPath.substring(0,pos);
		}
		return nKeyScene;
	}

	//-----------------
	///////////////////////
	protected boolean pointerDragged(int px, int py)
	{
		int dx = (int) (px - CX);
		int dy = (int) (py-CY);
		int r = (int) Math.sqrt(dx*dx+dy*dy);

		if (GameView.IsDragging(this))
		{
			if (r < FRAMERADIUS * 3/2)
			{
				// The new angle is the angle at the press plus how far the pointer has turned
				// around the center.
				int da = (int)((MathExt.atan(dx,dy) - aDragging)%360.0f);
				nAngle = orgA + da;
				// Taking 22 off before dividing by 45 rounds to the nearest item: nAngle 315 gives
				// 360-293 = 67, so item 1, whose rest angle is 315.
				int da2 = (int)(360 - Math.abs((nAngle - 22.0f)%360));
				nSelect = da2/45;
				NEXT_KEYSCENE = -1;		// the item dragged to the front is read afresh
			}
		} else {
			// 중심원은 누를 수 있는 영역을 반경 60으로 한다.;
			bCenterPushed = r < FRAMERADIUS * 3 /4 ;
			return false;
		}
		return true;
	}

	protected boolean pointerPressed(int px, int py)
	{
		int dx = (int) (px - CX);
		int dy = (int) (py-CY);
		int r = (int) Math.sqrt(dx*dx+dy*dy);

		// A press in the ring beyond 60 and under 120 from the center starts a drag and records
		// both angles; a press within 60 marks the center, and one outside 120 is not consumed.
		if (r < FRAMERADIUS * 3/2)
		{
			if (r > FRAMERADIUS * 3/4)
			{
				GameView.setDraggingAnchor(this);
				orgA = nAngle;
				aDragging = MathExt.atan(dx,dy);
			} else {
				bCenterPushed = true;
			}
		} else return false;
		return true;
	}

	protected boolean pointerReleased(int px, int py)
	{
		boolean bMenuOn=false;
		int nIndex;
		int mindist = Integer.MAX_VALUE;
		nIndex = -1;
		int r = (int)Math.sqrt((px - CX)*(px - CX) + (py-CY)*(py-CY));

		if (GameView.IsDragging(this)) 
		{
			GameView.setDraggingAnchor(null);
			// The release picks the nearest item, but only accepts it within 48 pixels (squared
			// distance under 2304).
			for (int i=0; i< MAX_MENU; i++)
			{
				int deg = (int)(nAngle + (45 * i));
				int x = (int)(CX + DM_r * MathExt.cos(deg) / 1024);
				int y = (int)(CY + DM_r * MathExt.sin(deg) / 1024);
				
				r = (px - x) * (px - x) + (py - y) * (py - y);

				if (mindist > r)
				{
					mindist = r;
					if (r < 48 * 48) nIndex = i;
				}
			}
			if (nIndex >= 0)
			{
				// Releasing on the selected item opens its scene if the handler agrees. On another
				// item the wheel rotates, its direction chosen by whether that item's angle mod
				// 360 is under 180, and nSelect is then set to the item, replacing the value
				// doAction computed.
				if (nIndex == nSelect)
				{
					if (Handler.OnOpenMenu(getNextKeyScene()))
						doAction(MENU_CHANGE,NEXT_KEYSCENE);
					bMenuOn = true;
				} else {
					doAction(MENU_ROTATE,Math.abs(nIndex * 45 + nAngle) % 360 < 180 ? 1:-1);
					nSelect = nIndex;
					bMenuOn = true;
				}
			} else bMenuOn = true;
		} else {
			// Taps count only after the idle state has run six frames. A center press opens the
			// selection if it is released still within 60, and any other release goes back to the
			// parent menu when there is one.
			if (nAction == MENU_IDLE && nStep>=6)
			{
				if (bCenterPushed) 
				{
					bCenterPushed = false;
					if (r < FRAMERADIUS * 3/4)
					if (Handler.OnOpenMenu(getNextKeyScene()))
					doAction(MENU_CHANGE,NEXT_KEYSCENE);
					bMenuOn = true;
				}else if (nAction == MENU_IDLE && nStep>=6 && !MenuTree.isEmpty())
				{
					doAction(MENU_RETURN,0);
					bMenuOn = true;
				}
			}
		}
		return bMenuOn;
	}
}
