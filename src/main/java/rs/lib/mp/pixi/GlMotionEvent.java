package rs.lib.mp.pixi;

/** A touch coming from a platform view: {@link #motionEvent} holds the platform's own event. */
public class GlMotionEvent extends MotionEvent {
    public Object motionEvent;

    public GlMotionEvent(Object motionEvent, int action, float x, float y, long timestamp) {
        super(action, x, y);
        this.motionEvent = motionEvent;
        this.timestamp = timestamp;
    }

    public Object getMotionEvent() { return motionEvent; }
}
