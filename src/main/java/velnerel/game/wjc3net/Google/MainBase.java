/*
 * Tracks a game state and scene for a screen loop. callState pushes the current state and
 * returnState pops it back. dispatch, run once per frame, notices state or scene changes, restarts
 * the animation ticker and clears the shared dialog.
 */
package velnerel.game.wjc3net.Google;

import java.util.Stack;

import velnerel.lib.CtrlPopup;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class MainBase {

    int nScene, nState, nLastState=-1, nLastScene, nAniTicker, nInputScene=1;

    Stack<Integer> stkState = new Stack< Integer >();
    CtrlPopup dlg = new CtrlPopup() {
    	public void OnPaint(Graphics g) {
            super.OnPaint(g);
            MainBase.this.OnRedrawBackground(g);
        }
    };
    
    public void callState(int nNewGameState)
    {
        stkState.push(nState);
        nState = nNewGameState;
    }
 
    public boolean returnState()
    {
        // Returns false on an empty stack and leaves nState unchanged.
        if(stkState.isEmpty())
            return false;
        nState = stkState.pop();
        return true;
    }
    public void resetState(int nState){
    	nLastState = -1;
    	nScene = 0;
    	this.nState = nState;
    	stkState.removeAllElements();
    }
    void dispatch(Graphics g){
        nAniTicker ++;
        // A new state also resets the scene to 0, empties the dialog and makes scene 1 the input
        // scene again. A scene change alone only restarts the ticker.
        if(nState != nLastState){
            nScene = nLastScene = 0;
            nAniTicker = 0;
            nLastState = nState;
            dlg.removeChildren();
            nInputScene = 1;
        }else if(nScene != nLastScene){
            nAniTicker = 0;
            nLastScene = nScene;
        }
    }
    void setInputScene(int nNewScene){nInputScene = nNewScene;}
    
	void OnInput(int nKey){
        // The back key (KEY_CLR) jumps to scene 999, but only in the input scene. Other keys go to
        // the dialog only in that scene.
        if(nScene == nInputScene)
            if(nKey == defkey.KEY_CLR){ // back key
				nScene = 999;
	        }
	        else
	        	dlg.onInput(nKey);
    }
	public void OnRedrawBackground(Graphics g){}
}
