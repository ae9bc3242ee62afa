package lang

import platform.Logger

/** Logs texts that have no translation in the current locale (once per key). */
open class LocaleLogger {
    private val seen = HashSet<String>()

    open fun missing(locale: String, key: String) {
        if (seen.add("$locale:$key")) Logger.log("locale", "missing translation, locale=$locale, key=$key")
    }
}
