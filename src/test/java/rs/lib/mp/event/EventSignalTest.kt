/*
 * Checks EventSignal's listener rules. addOnce listeners are dropped after their first dispatch,
 * and listen and unlisten match by the same function reference. Setting consumed stops later
 * listeners, while the event's doDispatchComplete still runs once.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventSignalTest {
    @Test
    fun onceListenersFireOnceAndFunctionListenersAreRemovedByTheSameFunction() {
        val s = EventSignal<Event>()
        val got = mutableListOf<String>()
        s.addOnce { got.add("once") }
        // f is kept in a val so that unlisten receives the very reference passed to listen.
        val f: (Event) -> Unit = { got.add("fn") }
        s.listen(f)
        s.dispatch(Event())
        s.unlisten(f)
        s.dispatch(Event())
        assertEquals(listOf("once", "fn"), got)
    }

    @Test
    fun aConsumedEventStopsLaterListenersAndDispatchCompletes() {
        val s = EventSignal<Event>()
        var later = 0
        var completed = 0
        // Listeners run in the order they were added, so this one consumes the event before the
        // counting listener is reached.
        s.add { it.consumed = true }
        s.add { later++ }
        val e = object : Event() {
            override fun doDispatchComplete() { completed++ }
        }
        s.dispatch(e)
        assertEquals(0, later)
        assertEquals(1, completed)
    }
}
