package options

import settings.Prefs
import time.TimeUtil

/** The weather notification settings. */
object NotificationOptions {
    @JvmStatic fun isNotificationsEnabled() = Prefs.getBoolean("notifications", true)
    @JvmStatic fun setNotificationsEnabled(b: Boolean) = Prefs.setBoolean("notifications", b)
    @JvmStatic fun isEnabled() = isNotificationsEnabled()
    /** The ongoing (status bar) notification. */
    @JvmStatic fun isOngoingEnabled() = isNotificationsEnabled()
    @JvmStatic fun isShowOnLockScreen() = Prefs.getBoolean("notification_lock_screen", true)
    @JvmStatic fun setShowOnLockScreen(b: Boolean) = Prefs.setBoolean("notification_lock_screen", b)
    @JvmStatic fun isUmbrellaEnabled() = Prefs.getBoolean("notification_umbrella", true)
    @JvmStatic fun setUmbrellaEnabled(b: Boolean) = Prefs.setBoolean("notification_umbrella", b)
    @JvmStatic fun isTemperatureLeap() = Prefs.getBoolean("notification_temperature_leap", true)
    @JvmStatic fun setTemperatureLeap(b: Boolean) = Prefs.setBoolean("notification_temperature_leap", b)
    @JvmStatic fun isTemperatureEnabled() = isTemperatureLeap()
    @JvmStatic fun isShowTemperatureInStatusBar() = Prefs.getBoolean("notification_status_bar_temperature", true)
    @JvmStatic fun setShowTemperatureInStatusBar(b: Boolean) = Prefs.setBoolean("notification_status_bar_temperature", b)
    @JvmStatic fun isShowForecast() = Prefs.getBoolean("notification_forecast", true)
    @JvmStatic fun setShowForecast(b: Boolean) = Prefs.setBoolean("notification_forecast", b)
    @JvmStatic fun isLandscapeNotification() = Prefs.getBoolean("notification_new_landscapes", true)
    @JvmStatic fun setLandscapeNotification(b: Boolean) = Prefs.setBoolean("notification_new_landscapes", b)
    @JvmStatic fun getTheme(): String = Prefs.getString("notification_theme", "default")!!
    @JvmStatic fun setTheme(theme: String?) = Prefs.setString("notification_theme", theme)

    /** The "notifications are off" reminder is due when its next time has come (-1 = never again). */
    @JvmStatic fun isDue(): Boolean {
        val next = GuideOptions.getNextTime("temperatureNotificationMissing")
        return next != -1L && TimeUtil.now() >= next
    }
}
