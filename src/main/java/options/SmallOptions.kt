package options

import time.TimeUtil

/** Whether the HUD (the bottom panel) is open. */
object HudOptions {
    /** The HUD starts open. */
    @JvmStatic fun isOpen() = OptionValues.getBoolean("hud_open", true)
    @JvmStatic fun setOpen(b: Boolean) = OptionValues.setBoolean("hud_open", b)
}

/** Promotions (by id) the user has seen. */
object PromotionOptions {
    @JvmStatic fun isSeen(id: String?) = id != null && OptionValues.getBoolean("promotion_seen_$id")
    @JvmStatic fun setSeen(id: String?) {
        if (id != null) OptionValues.setBoolean("promotion_seen_$id", true)
    }
}

/** Ads are off only when a purchase has stored it. */
object AdOptions {
    @JvmStatic fun isAdFree() = OptionValues.getBoolean("ad_free")
}

/** How many weather reports the user has sent. */
class WeatherReportOptions {
    fun getReportCount() = OptionValues.getInt("weather_report_count")
    fun incrementReportCount() = OptionValues.putInt("weather_report_count", getReportCount() + 1)

    companion object {
        @JvmField val instance = WeatherReportOptions()
    }
}

/** The clock the options compare their times with. */
object OptionsClock {
    @JvmStatic fun now() = TimeUtil.now()
}
