/*
 * Display preferences kept in OptionValues: full screen is off by default, parallax is on by
 * default, and brightness defaults to -1.
 */
package options


object DisplayOptions {
    @JvmStatic fun isFullScreen() = OptionValues.getBoolean("fullscreen")
    @JvmStatic fun setFullScreen(b: Boolean) = OptionValues.setBoolean("fullscreen", b)
    @JvmStatic fun isParallaxEffect() = OptionValues.getBoolean("parallax_effect", true)
    @JvmStatic fun setParallaxEffect(b: Boolean) = OptionValues.setBoolean("parallax_effect", b)
    /** Screen brightness 0..1, or -1 for the system's. */
    @JvmStatic fun getBrightness() = OptionValues.getFloat("brightness", -1f)
    @JvmStatic fun setBrightness(v: Float) = OptionValues.putFloat("brightness", v)
}
