package yo.lib.mp.gl.core

import rs.lib.mp.pixi.PixelSizes

/** Where the UI atlas of a density level is (assets "ui/<level>_ui" .png/.json) and its size in pixels. */
object AtlasInfo {
    private val NAMES = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    @JvmStatic
    fun getPath(level: Int) = "ui/" + NAMES[level.coerceIn(0, NAMES.size - 1)] + "_ui"

    @JvmStatic
    fun getSize(level: Int) = (512 * PixelSizes.getScale(level)).toInt()
}
