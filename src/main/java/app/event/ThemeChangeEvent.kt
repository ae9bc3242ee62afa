package app.event

import rs.lib.mp.event.Event

/**
 * Fired when the UI theme or its colour scheme changes.
 */
class ThemeChangeEvent : Event(TYPE) {
    companion object {
        const val TYPE = "themeChange"
    }
}
