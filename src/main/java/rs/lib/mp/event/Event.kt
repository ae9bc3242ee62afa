package rs.lib.mp.event

/**
 * Base of the events that signals and dispatchers deliver; [consumed] stops later listeners.
 */
open class Event(var type: String = DEFAULT_TYPE) {
    var target: Any? = null
    var consumed = false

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

/** A tick event: [delta] is the time since the previous tick, in ms. */
open class DeltaEvent(type: String, @JvmField var delta: Long = 0) : Event(type)
