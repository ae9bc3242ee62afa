package data

/** Named values handed with an event to the screen that opens an activity. */
class Params {
    private val values = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?): Params {
        values[key] = value
        return this
    }

    fun get(key: String): Any? = values[key]

    fun toMap(): Map<String, Any?> = LinkedHashMap(values)
}
