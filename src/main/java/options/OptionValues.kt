package options

import org.json.JSONObject
import settings.Prefs
import yo.lib.mp.model.repository.Options

/**
 * Where the options.* values live: in the model's options (options.json, section "app"), so a change
 * is saved with them and tells Options.onChange listeners; before the host has made the options
 * (and in tests without them) in the app's SharedPreferences ([Prefs]).
 */
internal object OptionValues {
    private const val SECTION = "app"

    private fun options(): Options? = try {
        Options.read
    } catch (e: IllegalStateException) {
        null
    }

    private fun section(o: Options): JSONObject =
        o.json.optJSONObject(SECTION) ?: JSONObject().also { o.json.put(SECTION, it) }

    private fun put(key: String, value: Any?) {
        val o = options() ?: return
        if (value == null) section(o).remove(key) else section(o).put(key, value)
        o.apply()
    }

    fun getBoolean(key: String, def: Boolean = false) = options()?.let { section(it).optBoolean(key, def) } ?: Prefs.getBoolean(key, def)
    fun getInt(key: String, def: Int = 0) = options()?.let { section(it).optInt(key, def) } ?: Prefs.getInt(key, def)
    fun getLong(key: String, def: Long = 0L) = options()?.let { section(it).optLong(key, def) } ?: Prefs.getLong(key, def)
    fun getFloat(key: String, def: Float = 0f) = options()?.let { section(it).optDouble(key, def.toDouble()).toFloat() } ?: Prefs.getFloat(key, def)
    fun getString(key: String, def: String? = null): String? =
        options()?.let { s -> section(s).let { if (it.has(key) && !it.isNull(key)) it.optString(key) else def } } ?: Prefs.getString(key, def)

    fun setBoolean(key: String, v: Boolean) = if (options() != null) put(key, v) else Prefs.setBoolean(key, v)
    fun putInt(key: String, v: Int) = if (options() != null) put(key, v) else Prefs.putInt(key, v)
    fun putLong(key: String, v: Long) = if (options() != null) put(key, v) else Prefs.putLong(key, v)
    fun putFloat(key: String, v: Float) = if (options() != null) put(key, v.toDouble()) else Prefs.putFloat(key, v)
    fun setString(key: String, v: String?) = if (options() != null) put(key, v) else Prefs.setString(key, v)

    /** The options section as JSON text (null without the model's options). */
    fun export(): String? = options()?.let { section(it).toString() }

    /** Takes the values of an exported section. */
    fun import(text: String?) {
        val o = options() ?: return
        if (text == null) return
        val src = JSONObject(text)
        val dst = section(o)
        for (k in src.keys()) dst.put(k, src.get(k))
        o.apply()
    }
}
