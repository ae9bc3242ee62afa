/*
 * Stores SystemService strings in a private SharedPreferences file named system_service, opened
 * lazily on first use.
 */
package system

import android.content.Context
import core.SystemService
import platform.Platform

/** [SystemService] kept in the app's shared preferences. */
class AndroidSystemService : SystemService {
    private val prefs by lazy { Platform.getContext().getSharedPreferences("system_service", Context.MODE_PRIVATE) }

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        // A null value removes the key, so getString then returns null.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
