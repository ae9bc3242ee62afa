/*
 * Shows a tree only in winter. Each time the season is reflected, its container is also placed at
 * the vector coordinates times vectorScale and scaled.
 */
package newyear

import yo.lib.mp.gl.landscape.parts.SeasonalPart

/** A New Year tree at ([vectorX], [vectorY]), there in winter. */
class NewYearTreePart(distance: Float, name: String, @JvmField val path: String?) : SeasonalPart(name) {
    @JvmField var vectorX = 0f
    @JvmField var vectorY = 0f
    @JvmField var scale = 1f

    init {
        this.distance = distance
    }

    override fun reflectSeason(season: String) {
        container.isVisible = season == "winter"
        container.x = vectorX * vectorScale
        container.y = vectorY * vectorScale
        container.scale = scale
    }
}
