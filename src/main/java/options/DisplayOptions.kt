package options

import settings.Prefs

object DisplayOptions {
    @JvmStatic fun isFullScreen() = Prefs.getBoolean("fullscreen")
    @JvmStatic fun setFullScreen(b: Boolean) = Prefs.setBoolean("fullscreen", b)
    @JvmStatic fun isParallaxEffect() = Prefs.getBoolean("parallax_effect", true)
    @JvmStatic fun setParallaxEffect(b: Boolean) = Prefs.setBoolean("parallax_effect", b)
    /** Screen brightness 0..1, or -1 for the system's. */
    @JvmStatic fun getBrightness() = Prefs.getFloat("brightness", -1f)
    @JvmStatic fun setBrightness(v: Float) = Prefs.putFloat("brightness", v)
}
