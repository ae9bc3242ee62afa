/*
 * Builds FloatProperty objects over display-object fields from a getter lambda and a setter
 * lambda. Each one casts its untyped target to DisplayObject, so a target of another type fails
 * with a ClassCastException.
 */
package animation

import rs.lib.mp.pixi.DisplayObject

/** The display-object properties the tweens animate. */
object DisplayProperties {
    private fun of(name: String, get: (DisplayObject) -> Float, set: (DisplayObject, Float) -> Unit) = object : FloatProperty<Any>(name) {
        override fun get(target: Any) = get(target as DisplayObject)
        override fun setFloat(target: Any, value: Float) = set(target as DisplayObject, value)
    }

    @JvmField
    val X = of("x", { it.x }, { o, v -> o.x = v })
    @JvmField
    val Y = of("y", { it.y }, { o, v -> o.y = v })
    @JvmField
    val ALPHA = of("alpha", { it.alpha }, { o, v -> o.alpha = v })
    /**
     * Reads only scaleX but writes through setScale.
     */
    @JvmField
    val SCALE = of("scale", { it.scaleX }, { o, v -> o.setScale(v) })
}
