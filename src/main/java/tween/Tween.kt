/*
 * Builds animators for a display object: Tween.animate and AlphaAnimatorFactory make alpha
 * animators, and TweenFactory makes x tweens. Each call creates a new animator.
 */
package tween

import animation.DisplayProperties
import animation.ObjectAnimator
import rs.lib.mp.pixi.DisplayObject

/** A fading animator: [alpha] sets the alpha to reach. */
class PropertyAnimator(target: DisplayObject) : ObjectAnimator(target, DisplayProperties.ALPHA) {
    /**
     * Returns this, so the alpha to reach can be chained straight after Tween.animate.
     */
    fun alpha(value: Float): PropertyAnimator {
        setFloatValues(value)
        return this
    }
}

object Tween {
    @JvmStatic
    fun animate(target: DisplayObject) = PropertyAnimator(target)
}

object AlphaAnimatorFactory {
    @JvmStatic
    fun create(target: DisplayObject): ObjectAnimator? = ObjectAnimator(target, DisplayProperties.ALPHA)
}

/** Tweens of x. */
object TweenFactory {
    @JvmStatic
    fun create(target: DisplayObject) = animation.Tween(target, DisplayProperties.X)
}
