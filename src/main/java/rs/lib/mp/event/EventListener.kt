package rs.lib.mp.event

/** Receives the values of an [EventSignal]. */
fun interface EventListener<in T> {
    fun onEvent(value: T)
}

/** The same listener under the name most of the callers use. */
fun interface EventDispatcher<in T> : EventListener<T>

object EventUtils {
    @JvmStatic
    fun <T> createListener(f: (T) -> Unit): EventListener<T> = EventListener { f(it) }
}
