// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.lib;

public class IntroVelnerel extends CtrlBase {
	public void reset() { }
	@Override
	public void OnPaint(Graphics g) { }
}
