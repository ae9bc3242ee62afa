/*
 * An event holding a pointer position; x and y are protected so subclasses can move the point
 * after construction.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A pointer position in stage coordinates. */
public class PointerEvent extends Event {
    protected float x;
    protected float y;

    public PointerEvent(String type, float x, float y) {
        super(type);
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
