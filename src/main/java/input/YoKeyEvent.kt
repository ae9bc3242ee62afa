package input

import android.view.KeyEvent

/** An Android key event for the stage. */
class YoKeyEvent(@JvmField val keyEvent: KeyEvent, @JvmField val timestamp: Long) :
    rs.lib.mp.pixi.KeyEvent(keyEvent.action, keyEvent.keyCode, keyEvent.repeatCount)
