package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The mirror images of a landscape view in its water: each [Reflector] added gives the transform
 * its thing is drawn with upside down, recomputed every frame it is drawn.
 */
open class LandscapeReflection(@JvmField val context: LandscapeContext) : DisplayObjectContainer() {
    private val reflectors = ArrayList<Reflector>()

    init {
        name = "reflection"
    }

    /** Something mirrored. */
    abstract class Reflector {
        /** World transform [a, b, c, d, tx, ty] of the mirrored image, as of the last frame. */
        @JvmField val mirrorTransform = FloatArray(6)

        abstract fun reflect()
    }

    /** A display object mirrored about the line y = [getPivotY] of its own coordinates. */
    open class SpriteReflection(@JvmField val sprite: DisplayObject) : Reflector() {
        private var pivotY = 0f

        open fun getPivotY(): Float = pivotY

        open fun setPivotY(value: Float) {
            pivotY = value
        }

        override fun reflect() {
            // world * (flip about y = pivot): y' = 2 * pivot - y
            val w = sprite.worldTransform
            val p = getPivotY()
            mirrorTransform[0] = w[0]
            mirrorTransform[1] = w[1]
            mirrorTransform[2] = -w[2]
            mirrorTransform[3] = -w[3]
            mirrorTransform[4] = w[2] * 2 * p + w[4]
            mirrorTransform[5] = w[3] * 2 * p + w[5]
        }
    }

    fun add(reflector: Reflector) {
        if (!reflectors.contains(reflector)) reflectors.add(reflector)
    }

    fun remove(reflector: Reflector) {
        reflectors.remove(reflector)
    }

    val reflectorCount: Int
        get() = reflectors.size

    override fun doRender(transform: FloatArray) {
        for (r in reflectors) r.reflect()
    }

    override fun doDispose() {
        reflectors.clear()
        super.doDispose()
    }
}
