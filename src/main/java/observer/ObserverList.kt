package observer

/** Callbacks that run, in the order added, each time the list is dispatched. */
class ObserverList<T : Runnable> {
    private val items = ArrayList<T>()

    fun add(item: T) {
        items.add(item)
    }

    fun remove(item: T) {
        items.remove(item)
    }

    fun dispatch() = items.toList().forEach { it.run() }
}
