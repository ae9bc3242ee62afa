/*
 * Reports one pinch step: its focus point, scale factor and phase, with the touch event it came
 * from; all fields are final, set once by the constructor.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A pinch: phase 1 begin, 0 while scaling, 2 end. */
public class ScaleEvent extends Event {
    public final GlMotionEvent motionEvent;
    public final float focusX;
    public final float focusY;
    public final float scaleFactor;
    public final int phase;

    public ScaleEvent(GlMotionEvent motionEvent, float focusX, float focusY, float scaleFactor, int phase) {
        super("scale");
        this.motionEvent = motionEvent;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scaleFactor = scaleFactor;
        this.phase = phase;
    }
}
