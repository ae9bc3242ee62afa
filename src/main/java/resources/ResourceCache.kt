package resources

/** Keeps resources (texts, decoded data) that were costly to load, by key. */
class ResourceCache {
    private val items = HashMap<String, Any>()

    fun get(key: String): Any? = synchronized(items) { items[key] }

    fun put(key: String, value: Any) = synchronized(items) { items[key] = value }

    fun clear() = synchronized(items) { items.clear() }
}
