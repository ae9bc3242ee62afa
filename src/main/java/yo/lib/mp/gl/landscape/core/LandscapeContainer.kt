/*
 * Hosts one landscape as a layout child, starting with a lazily built placeholder. Assigning a
 * landscape detaches the old one, and disposes it unless it is the placeholder. It then sizes and
 * attaches the new one, syncs play state with the context, plays a short zoom-out intro and
 * dispatches a LandscapeChange. Attaching needs both a stage and a known width, so doStageAdded
 * and doLayout try it again. Removal from the stage detaches the landscape and stops the touch
 * controller.
 */
package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import gd.Placeholder
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.time.Moment
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeContainer(
    val context: LandscapeContext
) : LayoutContainer() {
    lateinit var touchController: TouchController
        private set

    /** What a horizontal drag over the landscape moves: the moment the screen shows. */
    @JvmField
    var timeMoment: Moment = context.moment

    @JvmField
    var changeDispatcher = EventSignal<Event>()

    val placeholder: Placeholder by lazy { Placeholder().also { it.setup(this@LandscapeContainer.context) } }

    private var _landscape: Landscape = placeholder
    var landscape: Landscape
        get() = _landscape
        set(value: Landscape) {
            // Assigning the same landscape again does nothing: no detach, no dispose and no change
            // event.
            if (value == this._landscape) {
                return
            }
            val current = this._landscape
            if (current.isAttached) {
                current.detach()
                removeChild(current)
            }
            // The placeholder is reused by resetLandscape and is disposed only in doDispose, so it
            // has to survive swaps.
            if (current != placeholder) {
                current.dispose()
            }
            if (!width.isNaN() && !height.isNaN()) {
                value.setViewport(width.toInt(), height.toInt())
            }
            val change = LandscapeChange()
            change.previous = current
            change.current = value
            _landscape = value
            addChild(value)
            // Without a stage or a width, attaching waits until doStageAdded or doLayout does it.
            if (stage != null && !width.isNaN()) {
                value.attach(value.info)
            }
            value.setPlay(isContentPlay)
            // The context and the new landscape both follow the container's content play state.
            context.setPlay(isContentPlay)
            if (isContentVisible) {
                invalidate()
                apply()
            }

            val view = value.view
            // Start slightly zoomed in, then animate back to the original transform
            if (!this.context.options.isReducedMotion() && view.isReadyToTransform && view.defaultTransform != null) {
                val landscapeTransform1 = LandscapeTransform(checkNotNull(view.transform))
                val landscapeTransform2 = LandscapeTransform(landscapeTransform1)
                // For example, a scale of 2 starts at 2.1 and then animates back to
                // landscapeTransform1 at scale 2.
                landscapeTransform2.scale *= 1.05f
                view.assignTransform(landscapeTransform2)
                view.animateTransform(landscapeTransform1, 0.000625f)
            }
            value.opened()
            this.changeDispatcher.dispatch(change)
        }

    fun resetLandscape() {
        this.landscape = this.placeholder
    }

    override fun doBeforeChildrenDispose() {
        context.controller.setEnabled(false)
        if (landscape.isAttached) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doContentPlay(play: Boolean) {
        context.setPlay(play)
        landscape.setPlay(play)
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) invalidate()
    }

    override fun doDispose() {
        // The context is disposed with the container, so it must not be used after this container
        // is disposed.
        context.dispose()
        placeholder.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        // Hidden content skips layout entirely; doContentVisible invalidates when it becomes
        // visible, so layout runs again.
        if (!isContentVisible) {
            return
        }
        if (!width.isNaN() && !height.isNaN()) {
            landscape.setViewport(width.toInt(), height.toInt())
        }
        if (!landscape.isAttached && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
        setClipRect(Rectangle(0f, 0f, width, height))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        if (!landscape.isAttached && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
        touchController = TouchController(this)
        touchController.start()
    }

    override fun doStageRemoved() {
        // touchController is set only in doStageAdded, so this relies on the stage having been
        // added first.
        touchController.stop()
        if (landscape.isAttached) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    private val gestureController = GestureController()

    /** Gestures on the landscape beyond the touch controller's: the secret debug gesture. */
    fun getGestureController() = gestureController

    class GestureController {
        @JvmField val onSecretGesture = signal.Signal<Event>()
    }
}
