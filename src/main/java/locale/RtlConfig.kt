package locale

import lang.LocaleLogger
import org.json.JSONObject
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The program's texts: keys are the English texts, translated through the strings stored per locale
 * ([getLocaleStrings], loaded from R.raw.locale); a key with no translation is shown as is. Also the
 * current locale and its writing direction ([isRtl]). [onChange] fires when the locale changes.
 */
object RtlConfig {
    private val rtlLanguages = setOf("ar", "he", "iw", "fa", "ur")

    private val localeStrings = HashMap<String, Map<String, String>>()
    private var currentLocale = "en"
    private var contentLocale = "en"
    private var logger: LocaleLogger? = null

    /** True when the current locale is written right to left. */
    @JvmField var isRtl = false

    /** Shows the keys instead of the texts (for checking translations). */
    @JvmField var isDebug = false

    @JvmField val onChange = EventSignal<Event>()
    @JvmField val localeChange = onChange
    @JvmField val localeEvent = onChange
    @JvmField val changeEvent = onChange

    @JvmStatic val instance: RtlConfig
        get() = this

    /** Right-to-left text rendering is needed. */
    @JvmStatic val isEnabled: Boolean
        get() = isRtl

    @JvmStatic fun setLogger(l: LocaleLogger?) {
        logger = l
    }

    @JvmStatic fun getLocaleStrings(): MutableMap<String, Map<String, String>> = localeStrings

    @JvmStatic fun getLocale() = currentLocale

    @JvmStatic fun setCurrentLocale(localeId: String) {
        currentLocale = localeId
        isRtl = getLanguage(localeId) in rtlLanguages
    }

    @JvmStatic fun getContentLocale() = contentLocale

    @JvmStatic fun setContentLocale(localeId: String) {
        contentLocale = localeId
    }

    /** "pt", "BR" -> "pt_BR"; old language codes are replaced by the current ones. */
    @JvmStatic fun toLocaleId(language: String, country: String?): String {
        val l = when (language) { "iw" -> "he"; "in" -> "id"; "ji" -> "yi"; else -> language }
        return if (country.isNullOrEmpty()) l else "${l}_$country"
    }

    /** The id under which a locale's texts exist: "pt_BR" and "zh_TW" keep their country, others drop it. */
    @JvmStatic fun toLanguageId(localeId: String): String =
        if (localeId in lang.Languages.supportedIds) localeId else getLanguage(localeId)

    @JvmStatic fun getLanguage(localeId: String) = localeId.substringBefore('_').substringBefore('-')
    @JvmStatic fun getLanguageCode(localeId: String) = getLanguage(localeId)

    /** The locale's short date pattern, e.g. "M/d/yy". */
    @JvmStatic fun getDatePattern(localeId: String): String {
        val f = DateFormat.getDateInstance(DateFormat.SHORT, toJavaLocale(localeId))
        return (f as? SimpleDateFormat)?.toPattern() ?: "yyyy-MM-dd"
    }

    @JvmStatic fun toJavaLocale(localeId: String): Locale {
        val parts = localeId.split('_', '-')
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }

    /** The translation of [key], or null if there is none. */
    @JvmStatic fun lookup(key: String?): String? = if (key == null) null else localeStrings[contentLocale]?.get(key)
    @JvmStatic fun find(key: String?) = lookup(key)

    @JvmStatic fun translate(key: String?): String {
        if (key == null) return ""
        if (isDebug) return key
        return lookup(key) ?: key.also { if (contentLocale != "en") logger?.missing(contentLocale, it) }
    }

    @JvmStatic fun localize(key: String?) = translate(key)
    @JvmStatic fun get(key: String?) = translate(key)
    @JvmStatic fun rtl(key: String?) = translate(key)

    /** Translates [key] and puts the arguments in place of {0}, {1} ... */
    @JvmStatic fun format(key: String, vararg args: Any?): String {
        var s = translate(key)
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
        return s
    }

    @JvmStatic fun translateFormat(key: String, vararg args: Any?) = format(key, *args)

    @JvmStatic fun getAppName(): String = Platform.getContext().let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    @JvmStatic fun formatTrialOverMessage(days: Int) = format("Your {0}-day trial is over.", days)
    @JvmStatic fun formatUnlockedMessage(days: Int) = format("Unlocked for {0} days.", days)
    @JvmStatic fun getVideoDescription(days: Int) = format("Watch a short video to unlock for {0} days.", days)
    @JvmStatic fun getWatchVideoText() = translate("Watch video")

    /** Loads the content locale's texts from R.raw.locale unless they are there already. */
    @JvmStatic fun requestLoadTask(): Task2 = FunctionTask {
        if (!localeStrings.containsKey(contentLocale)) {
            val text = Platform.getContext().resources.openRawResource(yo.app.R.raw.locale).bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val map = HashMap<String, String>()
            for (k in json.keys()) (json.opt(k) as? String)?.let { map[k] = it }
            localeStrings[contentLocale] = map
        }
    }

    /** Tells the listeners that the locale (or its texts) changed. */
    @JvmStatic fun notifyLocaleChanged() = onChange.dispatch(Event("localeChange"))
}
