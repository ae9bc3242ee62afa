package lights

import yo.lib.mp.gl.landscape.core.LandscapePart

/** Festive lights around ([originX], [originY]) at [intensity], blinking at [speed]. */
class LightsPart(distance: Float) : LandscapePart() {
    @JvmField var originX = 0f
    @JvmField var originY = 0f
    @JvmField var speed = 1f
    @JvmField var intensity = 1f

    init {
        this.distance = distance
    }
}
