package util

import options.GeneralOptions
import settings.Prefs

/** App-level facts kept in the preferences that the main screen reads at start. */
object AppUtil {
    @JvmStatic
    fun getActivitySessionCount(): Int = GeneralOptions.getSessionCount()

    /** The version code the app had before this one was installed over it, -1 when unknown. */
    @JvmStatic
    fun getPreviousVersionCode(): Int = Prefs.getInt("previous_version_code", Prefs.getInstallVersionCode())

    @JvmStatic
    fun isAccelerometerEnabled(): Boolean = Prefs.getBoolean("accelerometer", true)

    @JvmStatic
    fun isDigestUpgradeDone(): Boolean = Prefs.getBoolean("digest_upgrade_done")

    @JvmStatic
    fun setDigestUpgradeDone() = Prefs.setBoolean("digest_upgrade_done", true)

    @JvmStatic
    fun isRegionUpgradeDone(): Boolean = Prefs.getBoolean("region_upgrade_done")

    @JvmStatic
    fun setRegionUpgradeDone() = Prefs.setBoolean("region_upgrade_done", true)

    /** Remembers the last landscape shipped with the app that the user chose. */
    @JvmStatic
    fun onNativeLandscapeSelected(landscapeId: String) = Prefs.setString("last_native_landscape", landscapeId)
}
