package settings

import android.content.Context
import android.content.SharedPreferences
import platform.Platform
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventSignal
import time.TimeUtil

/**
 * The app's own settings, kept in SharedPreferences ("app"): typed get/put by key, and the named values
 * the screens ask for (launch counts, install data, tutorial and rating state ...). [onChange] gets the
 * key of every change. The options.* and other settings.* classes keep their values here too.
 */
object Prefs {
    private const val FILE = "app"

    @JvmField
    val onChange = EventSignal<DataEvent<String>>()

    private var cached: SharedPreferences? = null
    private var cachedContext: Context? = null

    @JvmStatic
    fun store(): SharedPreferences {
        val ctx = Platform.getContext()
        // A new Application (each Robolectric test has one) gets its own preferences.
        if (cachedContext !== ctx) {
            cached = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            cachedContext = ctx
        }
        return cached!!
    }

    private inline fun edit(key: String, f: SharedPreferences.Editor.() -> Unit) {
        store().edit().apply(f).apply()
        onChange.dispatch(DataEvent("change", key))
    }

    // Typed access
    @JvmStatic @JvmOverloads fun getString(key: String, def: String? = null): String? = store().getString(key, def)
    @JvmStatic fun setString(key: String, value: String?) = edit(key) { if (value == null) remove(key) else putString(key, value) }
    @JvmStatic fun putString(key: String, value: String?) = setString(key, value)
    @JvmStatic @JvmOverloads fun getInt(key: String, def: Int = 0) = store().getInt(key, def)
    @JvmStatic fun putInt(key: String, value: Int) = edit(key) { putInt(key, value) }
    @JvmStatic fun setInt(key: String, value: Int) = putInt(key, value)
    @JvmStatic @JvmOverloads fun getLong(key: String, def: Long = 0L) = store().getLong(key, def)
    @JvmStatic fun putLong(key: String, value: Long) = edit(key) { putLong(key, value) }
    @JvmStatic fun setLong(key: String, value: Long) = putLong(key, value)
    @JvmStatic @JvmOverloads fun getFloat(key: String, def: Float = 0f) = store().getFloat(key, def)
    @JvmStatic fun putFloat(key: String, value: Float) = edit(key) { putFloat(key, value) }
    @JvmStatic @JvmOverloads fun getBoolean(key: String, def: Boolean = false) = store().getBoolean(key, def)
    @JvmStatic fun setBoolean(key: String, value: Boolean) = edit(key) { putBoolean(key, value) }
    @JvmStatic fun putBoolean(key: String, value: Boolean) = setBoolean(key, value)
    @JvmStatic @JvmOverloads fun getBooleanFlag(key: String, def: Boolean = false) = getBoolean(key, def)
    @JvmStatic fun setBooleanFlag(key: String, value: Boolean) = setBoolean(key, value)
    @JvmStatic fun contains(key: String) = store().contains(key)
    @JvmStatic fun remove(key: String) = edit(key) { remove(key) }

    @JvmStatic fun getCurrentTime() = TimeUtil.now()

    // Launches and versions
    const val LAUNCH_COUNT = "launch_count"
    @JvmStatic fun getLaunchCount() = getInt(LAUNCH_COUNT)
    @JvmStatic fun setLaunchCount(n: Int) = putInt(LAUNCH_COUNT, n)
    @JvmStatic fun getLastVersionCode() = getInt("last_version_code", -1)
    @JvmStatic fun getInstallVersionCode() = getInt("install_version_code", -1)
    @JvmStatic fun setInstallVersionCode(code: Int) = putInt("install_version_code", code)

    /** Time of the first launch (recorded when first asked). */
    @JvmStatic
    fun getInstallTime(): Long {
        val t = getLong("install_time")
        if (t != 0L) return t
        return TimeUtil.now().also { putLong("install_time", it) }
    }

    @JvmStatic fun getLastExitTimeMs() = getLong("last_exit_time")
    @JvmStatic fun setLastExitTimeMs(t: Long) = putLong("last_exit_time", t)
    @JvmStatic fun isFirstLaunchDone() = getLaunchCount() > 1

    // Tutorials and hints
    @JvmStatic fun isTutorialComplete() = getBoolean("tutorial_complete")
    @JvmStatic fun setTutorialComplete(b: Boolean) = setBoolean("tutorial_complete", b)
    /** The inspector tutorial is done. */
    @JvmStatic fun setTutorialDone(b: Boolean) = setBoolean("inspector_tutorial_seen", b)
    @JvmStatic fun isTutorialDaySwipeSeen() = getBoolean("tutorial_day_swipe_seen")
    @JvmStatic fun isTutorialMenuSeen() = getBoolean("tutorial_menu_seen")
    @JvmStatic fun isTutorialLandscapeSwipeSeen() = getBoolean("tutorial_landscape_swipe_seen")
    @JvmStatic fun isTutorialLocationSwipeSeen() = getBoolean("tutorial_location_swipe_seen")
    @JvmStatic fun isTutorialTimeSwipeSeen() = getBoolean("tutorial_time_swipe_seen")
    /** The time-swipe tutorial marks itself complete. */
    @JvmStatic fun isSwipeTutorialSeen() = isTutorialComplete()
    @JvmStatic fun isInspectorTutorialSeen() = getBoolean("inspector_tutorial_seen")
    /** The HUD swipe tutorial is over once the user expanded the HUD in it or closed it. */
    @JvmStatic fun isLandscapeTutorialSeen() = getBoolean("hud_expanded") || getBoolean("hud_tutorial_closed")
    @JvmStatic fun isLandscapeDiscoverySeen() = getBoolean("landscape_discovery_seen")
    @JvmStatic fun setHudExpanded(b: Boolean) = setBoolean("hud_expanded", b)
    @JvmStatic fun setHudTutorialClosed(b: Boolean) = setBoolean("hud_tutorial_closed", b)
    /** "Show again" box of a guide dialog. */
    @JvmStatic fun setShowAgain(b: Boolean) = setBoolean("external_storage_warning", b)

    // Features and prompts
    @JvmStatic fun isPsiDisabled() = getBoolean("psi_disabled")
    @JvmStatic fun isNotableDateEnabled() = getBoolean("notable_date_enabled", true)
    @JvmStatic fun isPhotoLandscapeEnabled() = getBoolean("photo_landscape_enabled", true)
    @JvmStatic fun isExternalStorageWarningEnabled() = getBoolean("external_storage_warning", true)
    @JvmStatic fun isRated() = getBoolean("rated")
    @JvmStatic fun markRated() = setBoolean("rated", true)
    /** Rating is asked from the 10th launch on, until the user has rated. */
    @JvmStatic fun isRatePromptAllowed() = !isRated() && getLaunchCount() >= 10
    /** The photo landscape prompt is due every 20 launches from the 20th. */
    @JvmStatic fun isPhotoPromptDue() = getLaunchCount() >= 20 && getLaunchCount() % 20 == 0
    /** Feedback is asked once, from the 30th launch. */
    @JvmStatic fun isFeedbackDue() = getLaunchCount() >= 30 && !getBoolean("feedback_asked")

    // Radar promo
    @JvmStatic fun getRadarPromoStartTime() = getLong("radar_promo_start")
    @JvmStatic fun setRadarPromoStartTime(t: Long) = putLong("radar_promo_start", t)
    @JvmStatic fun getRadarPromoDaysLeft() = getInt("radar_promo_days_left")
    @JvmStatic fun setRadarPromoDaysLeft(n: Int) = putInt("radar_promo_days_left", n)

    /** A time value stored under a key. */
    class TimeValue(private val key: String) {
        fun getValue() = getLong(key)
        fun setValue(t: Long) = putLong(key, t)
    }

    @JvmField
    val alarmReminderTime = TimeValue("alarm_reminder_time")

    object AppUpdate {
        @JvmStatic fun getLastOfferVersionCode() = getInt("app_update_offer_version", -1)
        @JvmStatic fun setLastOfferVersionCode(code: Int) = putInt("app_update_offer_version", code)
        @JvmStatic fun setLastOfferVersionCode(code: Long) = setLastOfferVersionCode(code.toInt())
    }
}
