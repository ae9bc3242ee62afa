/*
 * Makes a new y tween of a display object on each call.
 */
package tweening

import animation.DisplayProperties
import animation.Tween
import rs.lib.mp.pixi.DisplayObject

/** Tweens of y. */
object TweenFactory {
    @JvmStatic
    fun createTween(target: DisplayObject) = Tween(target, DisplayProperties.Y)
}
