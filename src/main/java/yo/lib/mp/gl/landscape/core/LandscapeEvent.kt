/*
 * Event subclass for landscape events; it carries only its type string.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

class LandscapeEvent(
    type: String
) : Event(type) {
    companion object {
    }
}
