package yo.lib.gl.stage.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart

/** Chimney smoke at ([x], [y]) of a house, in vector units, at [distance]. */
class HouseSmokePart(@JvmField val x: Float, @JvmField val y: Float, distance: Float) : LandscapePart("smoke") {
    init {
        this.distance = distance
    }

    override fun doAttach() {
        container.x = x * vectorScale
        container.y = y * vectorScale
    }

    companion object {
        @JvmStatic
        fun add(part: LandscapePart, x: Float, y: Float, distance: Float): HouseSmokePart =
            HouseSmokePart(x, y, distance).also { part.add(it) }
    }
}
