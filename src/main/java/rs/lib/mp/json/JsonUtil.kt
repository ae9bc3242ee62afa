package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** kotlinx JSON helpers: reads from a JsonElement that may be anything, writes into a map being built. */
object JsonUtil {
    @JvmField
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The object in [text], or null when the text is empty or is not an object. */
    @JvmStatic
    fun parse(text: String?): JsonObject? =
        if (text.isNullOrEmpty()) null else json.parseToJsonElement(text) as? JsonObject

    @JvmStatic
    fun getJson(node: JsonElement?, key: String): JsonObject? = (node as? JsonObject)?.get(key) as? JsonObject

    private fun primitive(node: JsonElement?, key: String) = (node as? JsonObject)?.get(key) as? JsonPrimitive

    @JvmStatic
    @JvmOverloads
    fun getString(node: JsonElement?, key: String, def: String? = null): String? = primitive(node, key)?.contentOrNull ?: def

    @JvmStatic
    @JvmOverloads
    fun getBoolean(node: JsonElement?, key: String, def: Boolean = false) = primitive(node, key)?.booleanOrNull ?: def

    @JvmStatic
    @JvmOverloads
    fun getLong(node: JsonElement?, key: String, def: Long = 0L) = primitive(node, key)?.longOrNull ?: def

    /** Puts [value], or removes [key] when it is null. */
    @JvmStatic
    fun setString(map: MutableMap<String, in JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, in JsonElement>, key: String, value: String?) = setString(map, key, value)

    @JvmStatic
    fun setBoolean(map: MutableMap<String, in JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setLong(map: MutableMap<String, in JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
