package options

import android.os.Bundle
import settings.Prefs

/**
 * Carries the app's settings and options to a screen of its own that runs apart (the landscape editor)
 * and back: [write] packs them into a Bundle, [read] stores the values a Bundle brings.
 */
class LandscapeDeserializer {
    fun write(): Bundle {
        val b = Bundle()
        for ((k, v) in Prefs.store().all) when (v) {
            is String -> b.putString(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            is Float -> b.putFloat(k, v)
            is Boolean -> b.putBoolean(k, v)
        }
        OptionValues.export()?.let { b.putString(OPTIONS, it) }
        return b
    }

    @Suppress("DEPRECATION")
    fun read(params: Bundle?) {
        if (params == null) return
        OptionValues.import(params.getString(OPTIONS))
        for (k in params.keySet()) if (k != OPTIONS) when (val v = params.get(k)) {
            is String -> Prefs.setString(k, v)
            is Int -> Prefs.putInt(k, v)
            is Long -> Prefs.putLong(k, v)
            is Float -> Prefs.putFloat(k, v)
            is Boolean -> Prefs.setBoolean(k, v)
        }
    }

    companion object {
        private const val OPTIONS = "options.app"
    }
}
