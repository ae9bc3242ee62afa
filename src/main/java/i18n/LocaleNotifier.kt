package i18n

import locale.RtlConfig

/** Tells the program that the locale changed. */
object LocaleNotifier {
    @JvmStatic
    fun notifyLocaleChanged() = RtlConfig.notifyLocaleChanged()
}
