package rs.lib.mp.pixi;

/** The name part of the callers give {@link RsMotionEvent}. */
public class MotionEvent extends RsMotionEvent {
    public MotionEvent(int action, float x, float y) {
        super(action, x, y);
    }
}
