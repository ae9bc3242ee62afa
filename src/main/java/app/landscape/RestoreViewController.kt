/*
 * Shows and hides a draggable "Restore view" icon button, sliding it between a shown and a hidden
 * x coordinate. updateVisibility recomputes the state whenever the landscape starts or stops
 * transforming, the linger timer fires, the button changes state or the landscape container
 * changes. The button can only show while host.viewMode is 0. Pressing it returns the view to its
 * default transform. dispose detaches its listeners, stops the timer and disposes the tween.
 */
package app.landscape

import animation.Animation
import animation.Tween
import platform.Logger
import m6.Action
import platform.Platform
import rs.lib.gl.ui.Button
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import time.DelayedTimer
import tween.TweenFactory
import locale.RtlConfig
import yo.lib.mp.gl.core.CoreStage

/**
 * Controls visibility of "Restore view" button. The button is shown while the landscape is being transformed,
 * for a while after the transformation ends and while the button is in [Button.STATE_HIDDEN] state.
 */
class RestoreViewController(private val host: HudScreen) {
    private var visible = false
    private var shownX = 0
    private var hiddenX = 0
    private var tween: Tween? = null
    private var delayTimer: DelayedTimer? = null
    /**
     * Set by showInstantly and consumed by the next real visibility change, which then toggles
     * hud.visible without sliding.
     */
    private var pendingInstant = false
    /**
     * NaN until the first animateX call, so that first call never matches the early-return check.
     */
    private var currentX = Float.NaN
    private val hud: Button
    /**
     * Makes the button visible as a slide starts. When the slide ends, the button stays visible
     * only if the controller still wants it, so a slide-out finishes on screen before the button
     * hides.
     */
    private val tweenListener = object : Animation.Listener {
        override fun onAnimationEnd(animation: Animation) {
            hud.visible = visible
        }

        override fun onAnimationStart(animation: Animation) {
            hud.visible = true
        }

        override fun onAnimationCancel(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
    }
    private val timerListener = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            updateVisibility()
        }
    }

    /**
     * checkNotNull throws if the host has no stage or theme yet. The closing updateVisibility
     * shows the button at once if a transform is already running.
     */
    init {
        val uiManager = checkNotNull(host.stage).uiManager
        RtlConfig.changeEvent.add(::onPostedUpdate)
        host.landscape.view.transformingChange.add(::onTransformingChange)
        this.hud = Button()
        hud.isDraggable = true
        hud.init()
        hud.textLabel.setStyle(checkNotNull(uiManager.theme).smallFontStyle)
        hud.setHudReadConflict(host.readConflict())
        val icon = CoreStage.threadInstance.uiAtlas.findFrame("undo")
        hud.setState(Button.LAYOUT_ICON)
        hud.setIcon(icon)
        hud.actionEvent.add(::resetTransform)
        hud.stateChangeEvent.add(::onHudStateChange)
        hud.textLabel.text = RtlConfig.localize("Restore view")
        updateVisibility()
    }

    fun getHud() = hud

    fun isVisible() = visible

    /**
     * If visibility does not change now, the flag stays set until it does.
     */
    fun showInstantly() {
        pendingInstant = true
        updateVisibility()
    }

    /**
     * A shown button sits at shownX, so a new hidden position only moves it while it is hidden.
     * Otherwise the value is used at the next hide.
     */
    fun setHiddenX(x: Int) {
        if (hiddenX == x) return
        hiddenX = x
        if (!visible) {
            animateX(x.toFloat())
        }
    }

    fun setShownX(x: Int) {
        if (shownX == x) return
        shownX = x
        if (visible) {
            animateX(x.toFloat())
        }
    }

    /**
     * Jumps the view to its default transform with a near-zero duration, then posts
     * ResetTransformAction to clear the stored transform for the stage's current orientation. Does
     * nothing if there is no default transform.
     */
    private fun resetTransform(e: Event) {
        Logger.log("action")
        val landscapeCore = host.landscape
        val view = landscapeCore.view
        val defaultTransform = view.defaultTransform ?: return
        view.animateTransform(defaultTransform, 0.001f)
        val orientation = checkNotNull(landscapeCore.stage).orientation
        val info = checkNotNull(landscapeCore.info).mainInfo
        Platform.get().runLater(ResetTransformAction(info, orientation))
        // Ending the linger period lets updateVisibility hide the button, unless a transform is
        // still running or the button is in STATE_HIDDEN.
        delayTimer?.stop()
        updateVisibility()
    }

    /**
     * Registered on the landscape container only while the button is visible, so any container
     * change cuts the linger period short.
     */
    private fun onDelayed(e: Event) {
        delayTimer?.stop()
        updateVisibility()
    }

    private fun onTransformingChange(o: Any) {
        val b = host.landscape.view.isTransforming
        if (!b && visible) {
            // The timer is created on first use with a 10000 ms delay and then reused. Resetting
            // it at each transform end keeps the button up for 10 s after the most recent one.
            val timer = delayTimer ?: DelayedTimer(10000L, 1).apply {
                timerEvent.add(timerListener)
                delayTimer = this
            }
            timer.reset()
            timer.start()
        }
        Logger.log("onLandscapeTransformingChange, b=$b")
        updateVisibility()
    }

    private fun onPostedUpdate(e: Event) {
        // The label refresh runs through the host's thread controller, not directly in the locale
        // event callback.
        host.getThreadController().execute(object : Action {
            override fun run() {
                refreshHudLabel()
            }
        })
    }

    private fun onHudStateChange(e: Event) {
        updateVisibility()
    }

    /**
     * The first call creates the 500 ms tween and places the button at x directly, with no slide.
     * Later calls retarget the tween and restart it, stopping a running slide first.
     */
    private fun animateX(x: Float) {
        // Repeating the same target is ignored, so a slide in progress is not restarted.
        if (currentX == x) return
        currentX = x
        val t = tween
        if (t == null) {
            tween = TweenFactory.create(hud).apply {
                duration = 500
                this@RestoreViewController.tween = this
                hud.x = x
                add(tweenListener)
            }
            return
        }
        t.setTarget(x)
        if (t.isRunning) {
            t.stop()
        }
        t.start()
    }

    private fun updateVisibility() {
        // Returns early when the result matches the stored flag, so the listener swap,
        // invalidation and slide happen once per change.
        val externalOwner = host.landscape.view.isTransforming || delayTimer?.isRunning() == true || hud.getState() == Button.STATE_HIDDEN
        // Any viewMode other than 0 hides the button, even in the middle of a transform.
        val visible = externalOwner && host.viewMode == 0
        if (this.visible == visible) return
        this.visible = visible
        host.invalidate()
        val container = host.landscapeHost
        if (visible) {
            container.changeDispatcher.add(::onDelayed)
        } else {
            container.changeDispatcher.remove(::onDelayed)
        }
        if (pendingInstant) {
            pendingInstant = false
            hud.visible = visible
            return
        }
        if (visible) {
            if(hud.parent != null) {
                /* animate only while the button is attached */
                animateX(shownX.toFloat())
            }
        }
        else {
            animateX(hiddenX.toFloat())
        }
    }

    fun dispose() {
        hud.actionEvent.remove(::resetTransform)
        hud.stateChangeEvent.remove(::onHudStateChange)
        RtlConfig.changeEvent.remove(::onPostedUpdate)
        host.landscape.view.transformingChange.remove(::onTransformingChange)
        val landscapeContainer = host.landscapeHost
        // onDelayed is registered only while the button is visible, so its removal is checked
        // first.
        if (landscapeContainer.changeDispatcher.hasListener(::onDelayed)) {
            landscapeContainer.changeDispatcher.remove(::onDelayed)
        }
        this.delayTimer?.let {
            it.timerEvent.remove(timerListener)
            if (it.isRunning()) {
                it.stop()
            }
            delayTimer = null
        }
        tween?.dispose()
    }

    private fun refreshHudLabel() {
        checkNotNull(hud.textField).text = RtlConfig.localize("Restore view")
        hud.invalidate()
    }
}
