package util

object MapUtil {
    /** A copy of the map (later changes of the source don't show). */
    @JvmStatic
    fun <K, V> toMap(map: Map<K, V>): Map<K, V> = LinkedHashMap(map)
}
