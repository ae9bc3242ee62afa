/*
 * Keeps the volume in preferences with a default of 0.5; setVolume clamps, so 1.4 is saved as 1.
 */
package app.sound

import settings.Prefs

/** Sound volume 0..1. */
object SoundSettings {
    @JvmStatic fun getVolume() = Prefs.getFloat("sound_volume", 0.5f)
    @JvmStatic fun setVolume(v: Float) = Prefs.putFloat("sound_volume", v.coerceIn(0f, 1f))
}
