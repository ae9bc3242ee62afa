package bitmap

/** Bitmaps the app holds, by key, so that a leak can be listed when the screen is disposed. */
object BitmapManager {
    private val items = LinkedHashMap<String, Any>()

    @JvmStatic
    fun add(key: String, bitmap: Any) = synchronized(items) { items[key] = bitmap }

    @JvmStatic
    fun remove(key: String) = synchronized(items) { items.remove(key) }

    @JvmStatic
    fun hasItems(): Boolean = synchronized(items) { items.isNotEmpty() }

    @JvmStatic
    fun dump(): String = synchronized(items) { items.keys.joinToString("\n") }
}
