/*
 * Full-screen popup that shows a slideshow of images and buttons leading to a store search or
 * download, with the store chosen by defkey.COMM_TYPE. The constructor loads its images from the
 * imgAD chunk file and scales positions and sizes from a 1024x600 layout by rx and ry. It then
 * adds the search, close, download and arrow buttons and the slideshow as children. OnPaint draws
 * the background and arrow images beneath those children, and subclasses supply OnCancel for the
 * close button.
 */
package velnerel.lib;

public abstract class CtrlAD extends CtrlPopup {
	Image imgBG[]=new Image[5];
	CtrlSlideShow<Image> ctrlShow = new CtrlSlideShow<Image>(false){
		@Override
		public void paintCell(Graphics g, Image e, int w, int h) {
			e.forceSize(w, -1);
			g.drawImage(e, 0, 0, 20);
		}
		@Override
		public void paintSelectedForeground(Graphics g, Image e, int w, int h) {
		}
	};
	/**
	 * Static, so every instance shares the value set by the latest constructor; it stays empty
	 * when COMM_TYPE matches no case.
	 */
	static String strLink="";
	public CtrlAD(){
		switch(defkey.COMM_TYPE){
		case defkey.CT_TSTORE:
			strLink="YOUR_SKAF_APP_ID";
			break;
		case defkey.CT_OZ:
			strLink="YOUR_OZ_APP_ID";
			break;
		case defkey.CT_OLLE:
			strLink="YOUR_OLLE_APP_ID";
			break;
		case defkey.CT_Google:
			strLink="YOUR_GOOGLE_APP_ID";
			break;
		default:
			break;
		}
		MSR msr=new MSR();
		msr.openChunkFile("imgAD");
		// the first five chunks are background and button images, the rest are slides
		int nIndex=0;
		for(;nIndex<5;nIndex++){
			imgBG[nIndex]=msr.loadChunkImage(nIndex);
		}
		// Stops one before getSize(), so the last chunk is not loaded. For example, getSize() 9
		// gives slides from chunks 5, 6 and 7.
		for(;nIndex<msr.getSize()-1;nIndex++)
			ctrlShow.objs.add(msr.loadChunkImage(nIndex));
		// Scale factors from the 1024x600 layout. With ASW 2048 and ASH 1200 both are 2, which
		// puts the close button at x 1814, y 52.
		float rx=GameView.ASW/1024f;
		float ry=GameView.ASH/600f;
		imgBG[0].forceSize(GameView.ASW,GameView.ASH);
		imgBG[1].forceSize(136*rx,47*ry);
		addChild(new CtrlButton((int) (12*rx),(int)( 26*ry),imgBG[1]).registerClickHandler(new CtrlButton.ClickHandler() {
			public void onClick(CtrlBase ctrl) {
				switch(defkey.COMM_TYPE){
				case defkey.CT_TSTORE:
					GameView.goSKAFSearch();
					break;
				case defkey.CT_OZ:
					GameView.goOZSearch();
					break;
				case defkey.CT_OLLE:
					GameView.goOlleSearch();
					break;
				case defkey.CT_Google:
					GameView.goGoogleSearch();
					break;
				default:
					break;
				}
			}
		})).bTransparent=true;
		imgBG[2].forceSize(82*rx,47*ry);
		addChild(new CtrlButton((int)(907*rx),(int)( 26*ry),imgBG[2]).registerClickHandler(new CtrlButton.ClickHandler() {
			public void onClick(CtrlBase ctrl) {
				CtrlAD.this.OnCancel();
			}
		})).bTransparent=true;
		// Passes strLink to the download call for the current store type.
		addChild(new CtrlButton((int)(305*rx),(int)( 516*ry),(int)(437*rx),(int)(65*ry)).registerClickHandler(new CtrlButton.ClickHandler() {
			public void onClick(CtrlBase ctrl) {
				switch(defkey.COMM_TYPE){
				case defkey.CT_TSTORE:
					GameView.goSKAFDownload(strLink);
					break;
				case defkey.CT_OZ:
					GameView.goOZDownload(strLink);
					break;
				case defkey.CT_OLLE:
					GameView.goOlleDownload(strLink);
					break;
				case defkey.CT_Google:
					GameView.goGoogleDownload(strLink);
					break;
				default:
					break;
				}
			}
		})).bTransparent=true;
		imgBG[3].forceSize(87*rx,86*ry);
		// The arrow buttons sit at fixed, unscaled points: x 40 and x ASW-40, both at y 100. These
		// match where OnPaint draws imgBG[3] and imgBG[4].
		addChild(new CtrlButton(40,100,(int)(43*rx)).registerClickHandler(new CtrlButton.ClickHandler() {
   			public void onClick(CtrlBase ctrl) {
   				// Stops at the first slide; scroll2Select moves the view to the new selection.
   				if(ctrlShow.nSelect>0){
   					ctrlShow.nSelect--;
   					ctrlShow.scroll2Select();
   				}
   			}
   		})).bTransparent=true;
		imgBG[4].forceSize(87*rx,86*ry);
		addChild(new CtrlButton(GameView.ASW-40,100,(int)(43*rx)).registerClickHandler(new CtrlButton.ClickHandler() {
   			public void onClick(CtrlBase ctrl) {
   				// Stops at the last slide, index objs.size()-1.
   				if(ctrlShow.nSelect<ctrlShow.objs.size()-1){
   					ctrlShow.nSelect++;
   					ctrlShow.scroll2Select();
   				}
   			}
   		})).bTransparent=true;
		ctrlShow.setBounds((int)(175*rx),(int)(23*ry),(int)(682*rx),(int)(312*ry));
		ctrlShow.setPageSize((int)(512*rx),(int)(300*ry));
		addChild(ctrlShow);
	}
	@Override
	public void OnPaint(Graphics g) {
		g.drawImage(imgBG[0],0,0,20);
		g.drawImage(imgBG[3],40,100,3);
		g.drawImage(imgBG[4],GameView.ASW-40,100,3);
		// Children paint after the background and arrow images, so the buttons and slideshow
		// appear over them.
		super.OnPaint(g);
	}	
	public abstract void OnCancel();
}
