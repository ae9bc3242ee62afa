package app.landscape.organizer

import android.content.Intent
import yo.activity.YoActivityInputException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * What a launch intent asks the ready main screen to show: a day ("date", yyyy-MM-dd), a time of
 * day ("time", HH:mm) and a location ("locationId"). 0 and null mean not given.
 */
class AppReadyInput {
    companion object {
        val KEYS = listOf("date", "time", "locationId")
    }

    @JvmField
    var baseDateMs = 0L
    @JvmField
    var timeMs = 0L
    @JvmField
    var locationId: String? = null

    @Throws(YoActivityInputException::class)
    fun parse(intent: Intent?) {
        if (intent == null) return
        locationId = intent.getStringExtra("locationId")
        baseDateMs = read(intent.getStringExtra("date"), "yyyy-MM-dd")
        timeMs = read(intent.getStringExtra("time"), "HH:mm")
    }

    private fun read(text: String?, pattern: String): Long {
        if (text == null) return 0L
        val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
        try {
            return checkNotNull(format.parse(text)).time
        } catch (e: ParseException) {
            throw YoActivityInputException("Bad $pattern value: $text", e)
        }
    }
}
