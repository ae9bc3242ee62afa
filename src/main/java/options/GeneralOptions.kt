package options

import settings.Prefs
import time.TimeUtil

/** General state of the app: launches, sessions, screen mode, hints (launch counts are in [Prefs], the rest in the options). */
object GeneralOptions {
    @JvmStatic fun getLaunchCount() = Prefs.getLaunchCount()
    @JvmStatic fun setLaunchCount(n: Int) = Prefs.setLaunchCount(n)
    @JvmStatic fun setLaunchCount(n: Long) = Prefs.setLaunchCount(n.toInt())
    @JvmStatic fun getSessionCount() = OptionValues.getInt("session_count")
    /** Records a new session (its count and time). */
    @JvmStatic fun setSessionCount(n: Long) = setSessionCount(n.toInt())
    @JvmStatic fun setSessionCount(n: Int) {
        OptionValues.putInt("session_count", n)
        OptionValues.putLong("last_session_time", TimeUtil.now())
    }
    @JvmStatic fun getLastSessionTime() = OptionValues.getLong("last_session_time")
    @JvmStatic fun setLastStopTime(t: Long) = OptionValues.putLong("last_stop_time", t)
    @JvmStatic fun getLastStopTime() = OptionValues.getLong("last_stop_time")
    @JvmStatic fun setLastDestroyTime(t: Long) = Prefs.setLastExitTimeMs(t)

    @JvmStatic fun isEditionCheckEnabled() = OptionValues.getBoolean("edition_check", true)
    @JvmStatic fun isExitDialogEnabled() = OptionValues.getBoolean("exit_dialog", false)
    @JvmStatic fun isFullscreen() = DisplayOptions.isFullScreen()
    @JvmStatic fun isSystemBarsVisible() = OptionValues.getBoolean("system_bars_visible", true)

    @JvmStatic fun onPhotoLandscapeMade() = OptionValues.putInt("photo_landscapes_made", OptionValues.getInt("photo_landscapes_made") + 1)
    @JvmStatic fun onRateClicked() = Prefs.markRated()

    // HUD
    /** The HUD swipe tutorial has done its job: the user expanded the HUD in it or closed it. */
    @JvmStatic fun isHudSwipeGuideDone() = Prefs.isLandscapeTutorialSeen()
    @JvmStatic fun markHudOpened() = OptionValues.setBoolean("hud_open", true)
    @JvmStatic fun markHudClosed() = OptionValues.setBoolean("hud_open", false)

    // Menu highlight: pending until the menu is opened once
    @JvmStatic fun isMenuHighlightEnabled() = OptionValues.getBoolean("menu_highlight", true)
    @JvmStatic fun isMenuHighlightPending() = isMenuHighlightEnabled() && !OptionValues.getBoolean("menu_highlight_seen")

    // Landscape button and info flow (the former GeneralSettings)
    @JvmStatic fun isLandscapeButtonPressed() = getLandscapeButtonPressTime() != 0L
    @JvmStatic fun getLandscapeButtonPressTime() = OptionValues.getLong("landscape_button_press_time")
    @JvmStatic fun markLandscapeButtonPressed() = OptionValues.putLong("landscape_button_press_time", TimeUtil.now())
    @JvmStatic fun isInfoFlowEnabled() = OptionValues.getBoolean("info_flow", true)

    class PermissionRequest(private val name: String) {
        fun getLastRequestTime() = OptionValues.getLong("${name}_last_request")
        fun setLastRequestTime(t: Long) = OptionValues.putLong("${name}_last_request", t)
    }

    @JvmField val locationPermission = PermissionRequest("location_permission")
}
