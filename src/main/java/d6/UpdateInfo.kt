package d6

import com.google.android.play.core.appupdate.AppUpdateInfo

/**
 * What the store tells of an update: availability (2 available, 3 an update already in progress),
 * install status (11 downloaded, 5 failed) and the update types (0 flexible, 1 immediate) it allows.
 */
class UpdateInfo(val info: AppUpdateInfo) {
    fun getInstallStatus(): Int = info.installStatus()

    fun getAvailability(): Int = info.updateAvailability()

    fun isUpdateTypeAllowed(type: Int): Boolean = info.isUpdateTypeAllowed(type)
}
