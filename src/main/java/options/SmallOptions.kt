package options

import settings.Prefs
import time.TimeUtil

/** Whether the HUD (the bottom panel) is open. */
object HudOptions {
    @JvmStatic fun isOpen() = Prefs.getBoolean("hud_open")
    @JvmStatic fun setOpen(b: Boolean) = Prefs.setBoolean("hud_open", b)
}

/** Promotions (by id) the user has seen. */
object PromotionOptions {
    @JvmStatic fun isSeen(id: String?) = id != null && Prefs.getBoolean("promotion_seen_$id")
    @JvmStatic fun setSeen(id: String?) {
        if (id != null) Prefs.setBoolean("promotion_seen_$id", true)
    }
}

/** Ads are off only when a purchase has stored it. */
object AdOptions {
    @JvmStatic fun isAdFree() = Prefs.getBoolean("ad_free")
}

/** How many weather reports the user has sent. */
class WeatherReportOptions {
    fun getReportCount() = Prefs.getInt("weather_report_count")
    fun incrementReportCount() = Prefs.putInt("weather_report_count", getReportCount() + 1)

    companion object {
        @JvmField val instance = WeatherReportOptions()
    }
}

/** The clock the options compare their times with. */
object OptionsClock {
    @JvmStatic fun now() = TimeUtil.now()
}
