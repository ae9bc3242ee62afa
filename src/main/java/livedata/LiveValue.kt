package livedata

import rs.lib.mp.event.EventListener

/**
 * A value kept on the main thread. Observers (functions) and listeners hear each value set after
 * they were added, not the one already there.
 */
class LiveValue<T>(initial: T) {
    private val observers = ArrayList<(T) -> Unit>()
    private val listeners = ArrayList<EventListener<T>>()

    var value: T = initial
        set(v) {
            field = v
            for (f in observers.toList()) f(v)
            for (l in listeners.toList()) l.onEvent(v)
        }

    fun observe(f: (T) -> Unit) {
        if (!observers.contains(f)) observers.add(f)
    }

    fun removeObserver(f: (T) -> Unit) {
        observers.remove(f)
    }

    fun addListener(l: EventListener<T>) {
        if (!listeners.contains(l)) listeners.add(l)
    }

    fun removeListener(l: EventListener<T>) {
        listeners.remove(l)
    }

    fun removeAllListeners() {
        listeners.clear()
        observers.clear()
    }
}
