package options

import settings.Prefs
import time.TimeUtil

/** General state of the app: launches, sessions, screen mode, hints. Kept in [Prefs]. */
object GeneralOptions {
    @JvmStatic fun getLaunchCount() = Prefs.getLaunchCount()
    @JvmStatic fun setLaunchCount(n: Int) = Prefs.setLaunchCount(n)
    @JvmStatic fun setLaunchCount(n: Long) = Prefs.setLaunchCount(n.toInt())
    @JvmStatic fun getSessionCount() = Prefs.getInt("session_count")
    /** Records a new session (its count and time). */
    @JvmStatic fun setSessionCount(n: Long) = setSessionCount(n.toInt())
    @JvmStatic fun setSessionCount(n: Int) {
        Prefs.putInt("session_count", n)
        Prefs.putLong("last_session_time", TimeUtil.now())
    }
    @JvmStatic fun getLastSessionTime() = Prefs.getLong("last_session_time")
    @JvmStatic fun setLastStopTime(t: Long) = Prefs.putLong("last_stop_time", t)
    @JvmStatic fun getLastStopTime() = Prefs.getLong("last_stop_time")
    @JvmStatic fun setLastDestroyTime(t: Long) = Prefs.setLastExitTimeMs(t)

    @JvmStatic fun isEditionCheckEnabled() = Prefs.getBoolean("edition_check", true)
    @JvmStatic fun isExitDialogEnabled() = Prefs.getBoolean("exit_dialog", false)
    @JvmStatic fun isFullscreen() = DisplayOptions.isFullScreen()
    @JvmStatic fun isSystemBarsVisible() = Prefs.getBoolean("system_bars_visible", true)

    @JvmStatic fun onPhotoLandscapeMade() = Prefs.putInt("photo_landscapes_made", Prefs.getInt("photo_landscapes_made") + 1)
    @JvmStatic fun onRateClicked() = Prefs.markRated()

    // HUD
    @JvmStatic fun isHudSwipeGuideDone() = Prefs.getBoolean("hud_swipe_guide_done")
    @JvmStatic fun markHudOpened() = Prefs.setBoolean("hud_open", true)
    /** Closing the HUD by hand means the swipe guide has done its job. */
    @JvmStatic fun markHudClosed() {
        Prefs.setBoolean("hud_open", false)
        Prefs.setBoolean("hud_swipe_guide_done", true)
    }

    // Menu highlight: pending until the menu is opened once
    @JvmStatic fun isMenuHighlightEnabled() = Prefs.getBoolean("menu_highlight", true)
    @JvmStatic fun isMenuHighlightPending() = isMenuHighlightEnabled() && !Prefs.getBoolean("menu_highlight_seen")

    // Landscape button and info flow (the former GeneralSettings)
    @JvmStatic fun isLandscapeButtonPressed() = getLandscapeButtonPressTime() != 0L
    @JvmStatic fun getLandscapeButtonPressTime() = Prefs.getLong("landscape_button_press_time")
    @JvmStatic fun markLandscapeButtonPressed() = Prefs.putLong("landscape_button_press_time", TimeUtil.now())
    @JvmStatic fun isInfoFlowEnabled() = Prefs.getBoolean("info_flow", true)

    class PermissionRequest(private val name: String) {
        fun getLastRequestTime() = Prefs.getLong("${name}_last_request")
        fun setLastRequestTime(t: Long) = Prefs.putLong("${name}_last_request", t)
    }

    @JvmField val locationPermission = PermissionRequest("location_permission")
}
