/*
 * Chooses the app language from the system locale, falls back to English when that language is
 * unsupported, and loads the strings from a raw JSON resource into RtlConfig's table under the
 * chosen id. applyLocale runs once when the object is built and again from onConfigurationChanged
 * when the language changes. After loading, it records the locale and notifies listeners.
 */
package app.core

import android.content.res.Configuration
import platform.Logger
import platform.Platform as RsSystemContext
import i18n.LocaleNotifier
import locale.RtlConfig
import lang.Languages
import lang.LocaleLogger
import org.json.JSONException
import org.json.JSONObject
import m6.ErrorReporter
import rs.lib.json.JsonUtil
import util.StringUtil
import yo.app.R
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.Locale

class LocaleManager {
    private var currentLocale = Locale.getDefault()

    init {
        RtlConfig.setLogger(LocaleLogger())
        applyLocale(currentLocale)
    }

    private fun applyLocale(locale: Locale) {
        val language = locale.language
        val country = locale.country
        var localeId = RtlConfig.toLocaleId(language, country)
        // The supported check uses the id returned by toLanguageId rather than the full locale id.
        val dialectLocale = RtlConfig.toLanguageId(localeId)
        // fall back to English when the language is not supported
        if (Languages.supportedIds.indexOf(dialectLocale) == -1) {
            localeId = "en"
        }
        RtlConfig.setCurrentLocale(localeId)
        RtlConfig.setContentLocale(localeId)
        // The same raw resource is read for every locale; only the key the strings are stored
        // under changes.
        val inputStream = RsSystemContext.geti().context.resources.openRawResource(R.raw.locale)
        loadLocaleStrings(inputStream, localeId)
        currentLocale = locale
        LocaleNotifier.notifyLocaleChanged()
    }

    @Throws(JSONException::class)
    private fun parseStrings(json: JSONObject): Map<String, String> {
        val result: MutableMap<String, String> = HashMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json[key]
            // Values that are not strings, such as nested objects or numbers, are silently
            // skipped.
            if (value is String) {
                result[key] = value
            }
        }
        return result
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locale
        // Only the language is compared, so a change of country alone reloads nothing.
        if (!StringUtil.isEqual(newLocale.language, currentLocale.language)) {
            applyLocale(newLocale)
        }
    }

    fun loadLocaleStrings(inputStream: InputStream?, locale: String) {
        var json: JSONObject? = null
        try {
            json = JsonUtil.readJson(inputStream)
        } catch (e: IOException) {
            ErrorReporter.captureException(e)
        } catch (e: JSONException) {
            ErrorReporter.captureException(e)
        }
        // Read or parse errors are reported, and the string table for this locale is left
        // unchanged.
        if (json == null) {
            Logger.error("locale was not found, locale=$locale")
            return
        }
        try {
            RtlConfig.getLocaleStrings().put(locale, parseStrings(json))
        } catch (e: JSONException) {
            ErrorReporter.captureException(e)
        }
    }
}
