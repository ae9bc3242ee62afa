package rs.lib.mp.event

/**
 * A list of listeners called in order with each dispatched value. A listener added with [addOnce] is
 * removed before it is called; listeners may add or remove listeners while a value is dispatched.
 */
open class EventSignal<T> {
    private val listeners = ArrayList<EventListener<T>>()
    private val onceListeners = HashSet<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun add(listener: EventListener<T>, once: Boolean) = if (once) addOnce(listener) else add(listener)

    fun addOnce(listener: EventListener<T>) {
        add(listener)
        onceListeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun has(listener: EventListener<T>): Boolean = listeners.contains(listener)

    fun hasListeners(): Boolean = listeners.isNotEmpty()

    fun removeAll() {
        listeners.clear()
        onceListeners.clear()
    }

    fun dispatch(value: T) {
        if (listeners.isEmpty()) {
            (value as? Event)?.dispatchComplete()
            return
        }
        for (listener in listeners.toTypedArray()) {
            if (!listeners.contains(listener)) continue
            if (onceListeners.remove(listener)) listeners.remove(listener)
            listener.onEvent(value)
            if (value is Event && value.consumed) break
        }
        (value as? Event)?.dispatchComplete()
    }

    // Function listeners: the same function object adds once and removes its listener.
    private val functionListeners = HashMap<Function1<T, Unit>, EventListener<T>>()

    fun listen(f: (T) -> Unit) = add(functionListeners.getOrPut(f) { EventListener(f) })

    fun unlisten(f: (T) -> Unit) {
        functionListeners.remove(f)?.let { remove(it) }
    }

    // The other forms in which the callers name the same members.
    fun addListener(listener: EventListener<T>) = add(listener)
    fun addEventListener(listener: EventListener<T>) = add(listener)
    fun listen(listener: EventListener<T>) = add(listener)
    fun connect(listener: EventListener<T>) = add(listener)
    fun once(listener: EventListener<T>) = addOnce(listener)
    fun subscribe(listener: EventListener<T>) = add(listener)
    fun subscribeOnce(listener: EventListener<T>) = addOnce(listener)
    fun removeListener(listener: EventListener<T>) = remove(listener)
    fun removeEventListener(listener: EventListener<T>) = remove(listener)
    fun removeOnce(listener: EventListener<T>) = remove(listener)
    fun hasListener(listener: EventListener<T>) = has(listener)
    fun contains(listener: EventListener<T>) = has(listener)
}
