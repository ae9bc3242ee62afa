package t9

import androidx.core.app.NotificationManagerCompat
import platform.Platform
import settings.Prefs

/** Tutorials are held back while another guide is on screen. */
object TutorialSettings {
    @JvmStatic var blocked = false
    @JvmStatic fun isTutorialBlocked() = blocked
}

/** Start of the current session of the app (process start). */
object SessionTimer {
    private val start = System.currentTimeMillis()
    @JvmStatic fun getStartTime() = start
}

object NotificationUtil {
    @JvmStatic fun canNotify() = NotificationManagerCompat.from(Platform.getContext()).areNotificationsEnabled()
}

/** The user's answer to the data-use consent dialog. */
object ConsentState {
    @JvmStatic fun isRequested() = Prefs.contains("consent_given")
    @JvmStatic fun isGiven() = Prefs.getBoolean("consent_given")
    @JvmStatic fun setGiven(b: Boolean) = Prefs.setBoolean("consent_given", b)
}

/** The user has the full version (the licence says unlimited). */
object PremiumUtil {
    @JvmStatic fun isPremiumUser() = yo.lib.mp.model.YoModel.licenseManager.isUnlimited
}
