package motion

import animation.DisplayProperties
import animation.Tween
import rs.lib.mp.pixi.DisplayObject

object TweenFactory {
    @JvmStatic
    fun createYTween(target: DisplayObject) = Tween(target, DisplayProperties.Y)
}

object Tweens {
    /** A tween of x; setTargetY makes it a tween of y. */
    @JvmStatic
    fun animate(target: DisplayObject) = Tween(target, DisplayProperties.X)
}
