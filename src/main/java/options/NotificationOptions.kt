/*
 * Reads and writes the weather notification switches through OptionValues, so each lands in the
 * model's options when they exist and in the app's preferences before that. Every switch defaults
 * to on when it was never stored. Several getters are other names for one key: isEnabled and
 * isOngoingEnabled both read "notifications", and isTemperatureEnabled reads the temperature-leap
 * key. The reminder timing in isDue is kept by GuideOptions under the promo name
 * "temperatureNotificationMissing".
 */
package options

import time.TimeUtil

/** The weather notification settings. */
object NotificationOptions {
    @JvmStatic fun isNotificationsEnabled() = OptionValues.getBoolean("notifications", true)
    @JvmStatic fun setNotificationsEnabled(b: Boolean) = OptionValues.setBoolean("notifications", b)
    @JvmStatic fun isEnabled() = isNotificationsEnabled()
    /** The ongoing (status bar) notification. */
    @JvmStatic fun isOngoingEnabled() = isNotificationsEnabled()
    @JvmStatic fun isShowOnLockScreen() = OptionValues.getBoolean("notification_lock_screen", true)
    @JvmStatic fun setShowOnLockScreen(b: Boolean) = OptionValues.setBoolean("notification_lock_screen", b)
    @JvmStatic fun isUmbrellaEnabled() = OptionValues.getBoolean("notification_umbrella", true)
    @JvmStatic fun setUmbrellaEnabled(b: Boolean) = OptionValues.setBoolean("notification_umbrella", b)
    @JvmStatic fun isTemperatureLeap() = OptionValues.getBoolean("notification_temperature_leap", true)
    @JvmStatic fun setTemperatureLeap(b: Boolean) = OptionValues.setBoolean("notification_temperature_leap", b)
    @JvmStatic fun isTemperatureEnabled() = isTemperatureLeap()
    @JvmStatic fun isShowTemperatureInStatusBar() = OptionValues.getBoolean("notification_status_bar_temperature", true)
    @JvmStatic fun setShowTemperatureInStatusBar(b: Boolean) = OptionValues.setBoolean("notification_status_bar_temperature", b)
    @JvmStatic fun isShowForecast() = OptionValues.getBoolean("notification_forecast", true)
    @JvmStatic fun setShowForecast(b: Boolean) = OptionValues.setBoolean("notification_forecast", b)
    @JvmStatic fun isLandscapeNotification() = OptionValues.getBoolean("notification_new_landscapes", true)
    @JvmStatic fun setLandscapeNotification(b: Boolean) = OptionValues.setBoolean("notification_new_landscapes", b)
    /**
     * Without a stored value in the model's options this yields "default"; setTheme(null) removes
     * the key there, which brings "default" back.
     */
    @JvmStatic fun getTheme(): String = OptionValues.getString("notification_theme", "default")!!
    @JvmStatic fun setTheme(theme: String?) = OptionValues.setString("notification_theme", theme)

    /** The "notifications are off" reminder is due when its next time has come (-1 = never again). */
    @JvmStatic fun isDue(): Boolean {
        // A next time that was never set reads as 0, so the reminder is due at once; -1 keeps it
        // off.
        val next = GuideOptions.getNextTime("temperatureNotificationMissing")
        return next != -1L && TimeUtil.now() >= next
    }
}
