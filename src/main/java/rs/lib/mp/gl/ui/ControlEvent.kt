/*
 * Event named "rsControl" that Control dispatches on resize and visibility changes.
 */
package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event

class ControlEvent(control: Control) : Event("rsControl")
