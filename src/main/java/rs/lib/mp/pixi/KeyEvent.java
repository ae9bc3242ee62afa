package rs.lib.mp.pixi;

/** The name part of the callers give {@link RsKeyEvent}. */
public class KeyEvent extends RsKeyEvent {
    public KeyEvent(int action, int keyCode, int repeatCount) {
        super(action, keyCode, repeatCount);
    }
}
