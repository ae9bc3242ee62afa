/*
 * Tracks the focusable controls in insertion order and the one that has focus. Assigning
 * focusedControl switches isFocused on the old and new control, then dispatches focusOut and
 * focusIn. handleKeyEvent maps key codes 21, 22, 19 and 20 (action 0 only) to left, right, up and
 * down moves. Each move scores the candidates by their global centers.
 */
package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsKeyEvent

/**
 * Keyboard and d-pad focus among the focusable controls on the stage. The arrow keys move the focus
 * to the nearest visible focusable control in their direction.
 */
class UiFocusManager(host: UiHost) : FocusManager(host) {
    private val focusable = LinkedHashSet<Control>()
    private var updating = false

    var focusedControl: Control? = null
        set(value) {
            // While the events are being dispatched, a new assignment, for example from a
            // listener, is ignored.
            if (updating || field === value) return
            updating = true
            try {
                val old = field
                field = value
                old?.isFocused = false
                value?.isFocused = true
                // Both isFocused flags are already updated here, and focusOut always fires before
                // focusIn.
                if (old != null) focusOutEvent.dispatch(Event("focusOut"))
                if (value != null) focusInEvent.dispatch(Event("focusIn"))
            } finally {
                updating = false
            }
        }

    fun setControlFocusable(control: Control, value: Boolean) {
        if (value) focusable.add(control) else {
            focusable.remove(control)
            // Removing the focused control clears the focus, which dispatches focusOut.
            if (focusedControl === control) focusedControl = null
        }
    }

    /** Moves the focus for an arrow key going down; true if the focus moved. */
    fun handleKeyEvent(e: RsKeyEvent): Boolean {
        if (e.action != 0) return false
        val moved = when (e.keyCode) {
            21 -> moveFocus(-1f, 0f)
            22 -> moveFocus(1f, 0f)
            19 -> moveFocus(0f, -1f)
            20 -> moveFocus(0f, 1f)
            else -> false
        }
        if (moved) e.consumed = true
        return moved
    }

    fun focusLeft() = moveFocus(-1f, 0f)
    fun moveFocusLeft() = moveFocus(-1f, 0f)

    private fun center(c: Control) = c.localToGlobal(Point(c.width / 2, c.height / 2))

    /** Picks the closest control ahead in direction (dx, dy), weighting sideways distance double. */
    private fun moveFocus(dx: Float, dy: Float): Boolean {
        // Candidates are on stage, visible in the world, and not the current control.
        val candidates = focusable.filter { it.stage != null && it.isWorldVisible && it !== focusedControl }
        val current = focusedControl
        if (current == null) {
            // With nothing focused, the direction is ignored and the first candidate in insertion
            // order gets focus.
            focusedControl = candidates.firstOrNull() ?: return false
            return true
        }
        val from = center(current)
        var best: Control? = null
        var bestScore = Float.MAX_VALUE
        for (c in candidates) {
            val p = center(c)
            // ahead is the offset projected on the direction, and candidates at or behind the
            // current control are skipped. Moving right from (0,0): the point (100,10) scores
            // 100+2·10=120, the point (50,40) scores 50+2·40=130, so the first is chosen.
            val ahead = (p.x - from.x) * dx + (p.y - from.y) * dy
            if (ahead <= 0) continue
            val side = Math.abs((p.x - from.x) * dy) + Math.abs((p.y - from.y) * dx)
            val score = ahead + 2 * side
            if (score < bestScore) {
                bestScore = score
                best = c
            }
        }
        // If nothing lies ahead, the focus stays where it is and the result is false.
        focusedControl = best ?: return false
        return true
    }

    override fun onFocusUpdate() {
    }

    override fun onFocusReset() {
        focusedControl = null
    }
}
