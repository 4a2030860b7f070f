package velnerel.game.wjc3net.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;

/** Input as GameView's worker hands a queued event on: to the dragged control first, else to the game. */
class Touch {
	static void input(GameView app, int kparam) {
		// The dragged control gets the event first; the game gets it only when nothing is dragged
		// or that control declines it.
		if (GameView.DraggingAnchor == null || !GameView.DraggingAnchor.onInput(kparam))
			app.keyPressed(kparam);
	}

	// a finger down and up at one point of the logical screen
	static void tap(GameView app, int x, int y) {
		// y sits 12 bits above x, so x must stay below 4096: x 100, y 50 gives 0x2032064.
		input(app, 0x2000000 | y << 12 | x);
		input(app, 0x8000000 | y << 12 | x);
	}

	static void tap(GameView app, CtrlBase c) {
		tap(app, (int) c.getScreenX(c.width / 2), (int) c.getScreenY(c.height / 2));
	}
}
