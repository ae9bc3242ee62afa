package rs.lib.mp.pixi

import rs.lib.mp.task.Task2

/**
 * Builds the UI atlas [id]. The art is a placeholder: every frame the UI asks for is a square
 * cell of [size] / 16 pixels in one texture (nothing is drawn on it); the weather icons are
 * numbered frames ("weather_icon0000" ...) and strips of such cells ("weather_icons").
 */
class UiAtlasTask(val renderer: Renderer, val id: String, var density: Int) : Task2() {
    var size = 512
    private var atlas: Atlas? = null

    fun getAtlas(): Atlas = checkNotNull(atlas) { "Atlas $id not loaded" }

    override fun doStart() {
        val texture = Texture(renderer.textureManager, 0)
        texture.name = id
        texture.resize(size, size)
        val cell = (size / 16).toFloat()
        val a = Atlas(texture)
        var i = 0
        fun next() = Rectangle((i % 16) * cell, (i++ / 16) * cell, cell, cell)
        for (name in NAMES) a.addFrame(name, next())
        for (n in 0 until ICON_COUNT) a.addFrame("weather_icon" + n.toString().padStart(4, '0'), next())
        a.addFrame("weather_icons", Rectangle(0f, 14 * cell, 16 * cell, cell / 2))
        a.addFrame("weather_icons_large", Rectangle(0f, 15 * cell, 16 * cell, cell))
        atlas = a
        done()
    }

    companion object {
        const val ICON_COUNT = 48

        /** The frames the UI reads by name. */
        val NAMES = listOf(
            "landscape", "ic_more_vert_white_24dp", "reload", "geo-location-arrow", "search", "report_weather", "undo", "lock",
            "round-rect", "antenna", "wunderground_logo", "arrow1", "sunrise", "sunset", "live-button-up", "round-tab",
            "round-tab-inverted", "time-stripe-round", "cursor", "cursor-shadow", "cursor-dot", "cursor-glow", "live-rewind",
            "small-circle", "small-close-icon", "tooltip-pointer", "android-crumb", "android-crumb-selected",
            "ic_circle_container_24dp", "ic_refresh_white_24dp", "finger", "swipe_arrow"
        )
    }
}
