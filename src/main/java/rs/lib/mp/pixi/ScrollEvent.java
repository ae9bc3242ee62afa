package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A scroll gesture from e1 to e2 on top of the touch {@link #motionEvent}. */
public class ScrollEvent extends Event {
    public final GlMotionEvent motionEvent;
    public final GlMotionEvent e1;
    public final GlMotionEvent e2;
    public final float distanceX;
    public final float distanceY;

    public ScrollEvent(GlMotionEvent motionEvent, GlMotionEvent e1, GlMotionEvent e2, float distanceX, float distanceY) {
        super("scroll");
        this.motionEvent = motionEvent;
        this.e1 = e1;
        this.e2 = e2;
        this.distanceX = distanceX;
        this.distanceY = distanceY;
    }
}
