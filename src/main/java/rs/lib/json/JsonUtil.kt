/*
 * Null-tolerant helpers over org.json objects. Getters return the caller's default when the object
 * is null or the key is missing, and setters for nullable values remove the key instead of storing
 * null. readJson reads a whole stream and parse reads a string; both give null for absent input.
 * getJson returns a child object, and can make one.
 */
package rs.lib.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream

/** org.json helpers: null-safe reads with defaults, writes that drop a key for a null value. */
object JsonUtil {
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun readJson(input: InputStream?): JSONObject? {
        // A null stream gives null, but malformed text still throws JSONException.
        if (input == null) return null
        // The reader is closed after the text is read.
        return JSONObject(input.bufferedReader().use { it.readText() })
    }

    /**
     * Both null and "" give null, while other bad text throws.
     */
    @JvmStatic
    fun parse(text: String?): JSONObject? = if (text.isNullOrEmpty()) null else JSONObject(text)

    /** The child object [key]; with [create] it is made (and put) when missing. */
    @JvmStatic
    @JvmOverloads
    fun getJson(json: JSONObject?, key: String, create: Boolean = false): JSONObject? {
        if (json == null) return null
        // optJSONObject yields null for a value that is not an object. With create set, such a
        // value, for example a string, is replaced by a new empty object.
        json.optJSONObject(key)?.let { return it }
        if (!create) return null
        return JSONObject().also { json.put(key, it) }
    }

    @JvmStatic
    fun getArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)

    /**
     * The isNull check means a key that holds JSON null yields def rather than any text.
     */
    @JvmStatic
    @JvmOverloads
    fun getString(json: JSONObject?, key: String, def: String? = null): String? =
        if (json == null || !json.has(key) || json.isNull(key)) def else json.optString(key, def)

    @JvmStatic
    @JvmOverloads
    fun getBoolean(json: JSONObject?, key: String, def: Boolean = false) = json?.optBoolean(key, def) ?: def

    @JvmStatic
    @JvmOverloads
    fun getLong(json: JSONObject?, key: String, def: Long = 0L) = json?.optLong(key, def) ?: def

    @JvmStatic
    @JvmOverloads
    fun getInt(json: JSONObject?, key: String, def: Int = 0) = json?.optInt(key, def) ?: def

    @JvmStatic
    fun setString(json: JSONObject, key: String, value: String?) {
        // Writing null drops the key, so a later getString returns its default.
        if (value == null) json.remove(key) else json.put(key, value)
    }

    @JvmStatic
    fun setBoolean(json: JSONObject, key: String, value: Boolean) {
        json.put(key, value)
    }

    @JvmStatic
    fun setLong(json: JSONObject, key: String, value: Long) {
        json.put(key, value)
    }

    @JvmStatic
    fun setInt(json: JSONObject, key: String, value: Int) {
        json.put(key, value)
    }

    @JvmStatic
    fun put(json: JSONObject, key: String, value: Any?) {
        // Non-null values go to json.put as they are.
        if (value == null) json.remove(key) else json.put(key, value)
    }

    @JvmStatic
    fun removeKey(json: JSONObject?, key: String) {
        json?.remove(key)
    }

    @JvmStatic
    fun remove(json: JSONObject?, key: String) = removeKey(json, key)

    /** Indented text of [json] ("null" for null). */
    @JvmStatic
    fun formatJson(json: JSONObject?): String = json?.toString(2) ?: "null"
}
