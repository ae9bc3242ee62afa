package g7

import android.content.Context
import platform.Platform

/** Where sounds come from (the app's assets, under "sounds/") and the master volume. */
class SoundEnvironment @JvmOverloads constructor(@JvmField val context: Context = Platform.getContext()) {
    @JvmField var volume = 1f
    @JvmField var isEnabled = true
}
