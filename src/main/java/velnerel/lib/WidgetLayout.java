/*
 * Layout params that scale design coordinates by GameView.rX and rY. They hand themselves to
 * GameView.mHandler as message 101 to activate or 102 to change visibility, build the widget by
 * reflection, and pass it to a registered handler when OnCreate runs.
 */
package velnerel.lib;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

public class WidgetLayout extends FrameLayout.LayoutParams {
	private Class<? extends View> widget_class;
	public View widget;
	public int left, top;
	private EventHandler	handler;
	
	public interface EventHandler {
		void OnCreated(View view);
	}

	public WidgetLayout(Class<? extends View> widget_class, int l, int t, int w, int h) {
		super((int)(w / GameView.rX), (int)(h / GameView.rY), 0);
		this.widget_class = widget_class;

		leftMargin = (int)(l / GameView.rX);
		topMargin = (int)(t / GameView.rY);
	}
	/**
	 * Divides by rX and rY the same way the constructor does; the right and bottom margins are the
	 * scaled left plus width and top plus height.
	 */
	public void setMargins(int l, int t, int w, int h) {
		l = (int)(l / GameView.rX);
		t = (int)(t / GameView.rY);
		super.setMargins(l, t, l + (int)(w / GameView.rX), t + (int)(h/ GameView.rY));
	}
	public void activate() {
		GameView.mHandler.sendMessage( Message.obtain( GameView.mHandler, 101, this) );
	}
	public void deactivate() {
		setVisibility(View.GONE);
	}

	public void setVisibility(int nVisibility) {
		Message msg = Message.obtain( GameView.mHandler, 102, this);
		msg.arg1 = nVisibility;
		GameView.mHandler.sendMessage( msg );
	}

	/**
	 * Requires the widget class to have a (Context) constructor; if construction throws, the trace
	 * is printed and the previous widget, possibly null, is returned.
	 */
	public View getNewInstance(Context context) {
		try {
			widget = widget_class.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return widget;
	}
	public void OnCreate() {
		if (handler != null)
			handler.OnCreated(widget);
	}
	public WidgetLayout registerEventHandler(EventHandler handler) {
		this.handler = handler;
		return this;
	}
}
