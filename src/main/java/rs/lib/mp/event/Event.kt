package rs.lib.mp.event

/**
 * Base of the events that signals and dispatchers deliver; [consumed] stops later listeners.
 */
open class Event(var type: String = DEFAULT_TYPE) {
    open var target: Any? = null
    @JvmField
    var consumed = false

    /** Set once a signal has called every listener with this event. */
    protected var myIsDispatched = false

    /** Called by the signal after the last listener; [myIsDispatched] is true by then. */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {}

    companion object {
        const val DEFAULT_TYPE = "event"
        @JvmStatic
        val defaultType: String
            get() = DEFAULT_TYPE
    }
}

/** An event carrying a value. */
open class DataEvent<T>(type: String, @JvmField var data: T? = null) : Event(type) {
    val value: T?
        get() = data
}

/** A change event; [delta] (its data) is what changed. */
open class DeltaEvent(type: String, delta: Any?) : DataEvent<Any>(type, delta) {
    val delta: Any?
        get() = data
}
