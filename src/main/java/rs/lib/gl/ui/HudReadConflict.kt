package rs.lib.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * The stage y below which the landscape behind the HUD is too bright to read text on; -1 when
 * there is none. [onChange] fires when it moves.
 */
class HudReadConflict {
    val onChange = EventSignal<Event>()

    var y = -1
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event("change"))
        }

    fun setConflictY(value: Int) {
        y = value
    }
}

typealias ReadConflict = HudReadConflict
