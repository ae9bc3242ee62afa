package input

import android.view.MotionEvent
import rs.lib.mp.pixi.GlMotionEvent

/** A touch of an Android view for the stage: the first pointer's action and position. */
class YoMotionEvent(event: MotionEvent, timestamp: Long) :
    GlMotionEvent(event, event.actionMasked.let { if (it == MotionEvent.ACTION_POINTER_DOWN || it == MotionEvent.ACTION_POINTER_UP) MotionEvent.ACTION_MOVE else it }, event.x, event.y, timestamp) {
    init {
        button = event.buttonState
    }
}
