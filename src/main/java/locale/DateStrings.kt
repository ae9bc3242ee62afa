package locale

import java.text.DateFormatSymbols
import java.util.TimeZone

/** Month and weekday names of the current locale (weekdays from Sunday, months from January). */
object DateStrings {
    private fun symbols() = DateFormatSymbols.getInstance(RtlConfig.toJavaLocale(RtlConfig.getLocale()))

    @JvmStatic fun getMonthNames(): List<String> = symbols().months.filter { it.isNotEmpty() }
    @JvmStatic fun getShortMonthNames(): List<String> = symbols().shortMonths.filter { it.isNotEmpty() }
    @JvmStatic fun getWeekdayNames(): List<String> = symbols().weekdays.filter { it.isNotEmpty() }
    @JvmStatic fun getShortWeekdayNames(): List<String> = symbols().shortWeekdays.filter { it.isNotEmpty() }

    /** [gmt] as a medium date in the language [language]. */
    @JvmStatic
    fun formatDate(gmt: Long, language: String): String {
        val f = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, RtlConfig.toJavaLocale(language))
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(gmt)
    }
}
