package d7

import android.app.KeyguardManager
import android.content.Context
import platform.Platform

/** Whether the device is locked (its keyguard is up). */
object LockState {
    @JvmStatic
    fun isLocked(): Boolean {
        val keyguard = Platform.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        return keyguard?.isKeyguardLocked ?: false
    }
}
