package rs.lib.gl.ui;

import rs.lib.mp.event.Event;

/** A swipe start, move or end; a start with {@link #isTap} comes from a tap. */
public class SwipeEvent extends Event {
    public final boolean isTap;

    public SwipeEvent(String type, boolean isTap) {
        super(type);
        this.isTap = isTap;
    }
}
