/*
 * Chooses between a landscape's default photo view and its night view from the sun's elevation,
 * and cross-fades the night view in or out over the default view. afterManifestPreload must run
 * first: it builds the default view, and the night view if it is already night, and hooks their
 * preloads into the landscape's preload task; until then doAttach and context changes do nothing.
 * updateView makes the decision and is called after preloads, on attach and on view or weather
 * changes; it preloads the night view when needed and then calls setTargetVisibility. onFadeTick
 * drives a fade on the context ticker, moving fadeAlpha and swapping landscape.view when it
 * reaches 0 or 1, and finishFade tears the fade down.
 */
package yo.lib.gl.stage.landscape.photo

import bd.LandscapeContextDelta
import gd.PlaceholderView
import l7.Interpolation
import core.DebugLog
import m6.ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.FadeDisplayObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoViewsController: LandscapePart() {
    companion object {
        /**
         * Wait before the night view starts fading in when its manifest entranceMode is 0; any
         * other mode fades in at once.
         */
        private const val NIGHT_ENTRANCE_DELAY_MS = 1000L

        /**
         * Sun elevation above which the fade runs at a fixed speed of 0.1 alpha per ms.
         */
        private const val SUN_ELEVATION_DAY = 10.0

        /**
         * Sun elevation below which the night view is chosen; it is also the lower bound of the
         * fade speed interpolation.
         */
        private const val SUN_ELEVATION_NIGHT = 1.5
    }


    private var defaultView: LandscapeView? = null
    private var nightView: PhotoLandscapeView? = null

    /**
     * Pending night view preload; while it is non-null updateView returns early, and
     * onNightViewPreloadFinish clears it.
     */
    private var nightViewLoadTask: Task? = null

    /**
     * Fade
     */
    private var fadeDisplayObject: FadeDisplayObject? = null
    /**
     * Current alpha of the fade display: 0 means the fading view is hidden, 1 means it is fully
     * shown over the default view.
     */
    private var fadeAlpha = 0F
    /**
     * Milliseconds still to wait before fadeAlpha starts to change, counted down by onFadeTick.
     */
    private var fadeDelay:Long = 0
    /**
     * Set by updateView from the sun elevation; for example 0.01 takes a full 0 to 1 fade about
     * 100 ms of ticks.
     */
    private var alphaSpeedPerMs = 0F
    /**
     * True while the fading view is fading in, false while it is fading out.
     */
    private var targetVisibility = false

    /**
     * View that is being faded in or out over the default view
     */
    private var fadingView: LandscapeView? = null

    /**
     * Shows a placeholder until afterManifestPreload supplies real views.
     */
    override fun doInit() {
        val landscape = this.landscape
        setView(PlaceholderView(landscape))
    }

    /**
     * Needs landscape.info with a manifest and a default view manifest, else it throws. The
     * default view is always created; the night view is created and set as landscape.view
     * directly, without a fade, only if findCurrentViewInfo already returns the night info. Both
     * preloads go into one composite added to the caller's task, and updateView runs once it
     * succeeds while attached.
     */
    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val landscape = this.landscape
        val viewsPreloadTask = CompositeTask()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.addEventListener(object : EventDispatcher<Event> {
            override fun onEvent(e: Event) {
                if (!viewsPreloadTask.isSuccess) return
                if (!isAttached) return
                updateView()
            }
        })
        val landscapeInfo = landscape.info
        if (landscapeInfo == null) throw IllegalStateException("Required value was null.")
        check(landscapeInfo.hasManifest)

        val defaultManifest = landscapeInfo.getDefaultView()
        check(defaultManifest.hasManifest) { "Manifest missing" }

        val view = PhotoLandscapeView(landscape, defaultManifest)
        view.name = "view.default"
        view.init()
        // A null task is skipped, leaving nothing to wait for from this view.
        val defaultViewLoadTask = view.requestCompositePreloadTask()
        if (defaultViewLoadTask != null) {
            viewsPreloadTask.add(defaultViewLoadTask)
        }
        defaultView = view

        val info = findCurrentViewInfo()
        if (info != null && LandscapeViewInfo.ID_NIGHT == info.id) {
            val view = PhotoLandscapeView(landscape, info)
            nightView = view
            view.name = "view." + info.id
            view.init()
            val viewLoadTask = view.requestCompositePreloadTask()
            if (viewLoadTask != null) {
                viewsPreloadTask.add(viewLoadTask)
            }
            setView(view)
        } else {
            setView(view)
        }

        landscapePreloadTask.add(viewsPreloadTask)
    }

    /**
     * defaultView is null until afterManifestPreload has run, so an earlier attach only attaches.
     */
    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) return
        updateView()
    }

    /**
     * Sets the fade speed from the sun elevation, then picks the view. At night it makes sure the
     * night view exists and is preloaded: while loading, the default view stays shown and
     * onNightViewPreloadFinish calls back here; once no task is returned it fades the night view
     * in. Otherwise an existing night view is faded out, and without one the default view is
     * shown.
     */
    internal fun updateView() {
        if (!isAttached) return
        val defaultView = this.defaultView ?: throw NullPointerException("defaultView is null")
        val landscape = this.landscape

        val environmentInfo = context.environment()
        val b1 = environmentInfo.sunMoonState.sun.elevation
        // The bounds are 0.001 and 0.01 alpha per ms for elevations 1.5 and 10; above 10 the speed
        // becomes 0.1, so a daytime fade from 0 to 1 takes about 10 ms.
        alphaSpeedPerMs = Interpolation.interpolate(b1.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        if (b1 > SUN_ELEVATION_DAY) {
            alphaSpeedPerMs = 0.1f
        }

        val info = findCurrentViewInfo()
        if (info != null && LandscapeViewInfo.ID_NIGHT == info.id) {
            var view = nightView
            if (view == null) {
                view = PhotoLandscapeView(landscape, info)
                view.init()
                view.name = "view.night"
                nightView = view
            }
            // A preload is already running and its finish will call updateView again.
            if (nightViewLoadTask != null) {
                return
            }
            var viewLoadTask = view.requestCompositePreloadTask()
            nightViewLoadTask = viewLoadTask
            // No task means nothing is left to wait for, so the fade starts now; entranceMode 0
            // first waits NIGHT_ENTRANCE_DELAY_MS.
            if (viewLoadTask == null) {
                setTargetVisibility(view, if (info.manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0, true)
                return
            }
            viewLoadTask.onFinishSignal.addEventListener(onNightViewPreloadFinish)
            if (!viewLoadTask.isStarted) {
                viewLoadTask.start()
            }
            setView(defaultView)
        } else {
            val view = nightView
            if (view == null) {
                setView(defaultView)
            } else {
                // Fades the night view out with no delay; setTargetVisibility returns early if it
                // is already out of the container and not fading.
                setTargetVisibility(view, 0, false)
            }
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Ignored before afterManifestPreload; other context changes do not affect which view is
        // chosen.
        val defaultView = this.defaultView ?: return
        if(delta.viewChanged || delta.weatherChanged) updateView()
    }


    /**
     * cancelFade runs first because it needs nightView, which is disposed and cleared below.
     */
    override fun doDispose() {
        if (fadingView != null) {
            cancelFade()
        }
        var view = this.nightView
        if (view != null) {
            if (!view.isDisposed) {
                view.dispose()
            }
            nightView = null
        }
        val nightViewLoadTask = this.nightViewLoadTask
        if (nightViewLoadTask != null) {
            nightViewLoadTask.cancel()
            this.nightViewLoadTask = null
        }
        val defaultView = this.defaultView
        if (defaultView != null) {
            if (!defaultView.isDisposed) {
                defaultView.dispose()
            }
            this.defaultView = null
        }
    }

    /**
     * Ends a fade in either direction: disposes the fade display, removes it and its displayObject
     * from their parent, clears fadingView and stops tick handling. The views themselves are left
     * in place; onFadeTick or cancelFade deal with those.
     */
    private fun finishFade() {
        if (fadeDisplayObject != null) {
            val fadeDisplayObject = this.fadeDisplayObject
            val parent = fadeDisplayObject!!.parent
            if (!fadeDisplayObject.isDisposed) {
                fadeDisplayObject.dispose()
                parent?.removeChild(fadeDisplayObject)
                parent?.removeChild(fadeDisplayObject.displayObject)
            }
        }
        fadeDisplayObject = null
        fadingView = null
        context.ticker.onTick.removeEventListener(onFadeTick)
    }


    /**
     * Stops a fade midway and takes the night view out of the container; it throws if nightView is
     * null, so it must run before nightView is cleared.
     */
    private fun cancelFade() {
        val landscape = this.landscape
        finishFade()
        val view = nightView ?: throw NullPointerException("nightView is null")
        landscape.viewContainerPart.remove(view)
    }

    private fun setView(view: LandscapeView) {
        DebugLog.log("PhotoViewsController.setView(), view=" + view)
        landscape.view = view
    }

    /**
     * Runs on every ticker tick while a fade is active. After the delay has counted down it moves
     * fadeAlpha by deltaTime times alphaSpeedPerMs toward the target. Passing 1 ends a fade-in
     * with the fading view as landscape.view and the default view removed; passing 0 ends a
     * fade-out the other way round.
     */
    private val onFadeTick =object : EventDispatcher<Event>{override  fun onEvent(e:Event){
            val container = landscape.viewContainerPart
            val fadeDisplay = checkNotNull(fadeDisplayObject?.displayObject)
            val defaultView = checkNotNull(defaultView)
            val fadingView = checkNotNull(fadingView)
            val deltaMs = context.ticker.deltaTime
            // The tick that reaches zero still returns: with 1000 ms and 16 ms ticks, 62 ticks
            // leave 8 ms, the 63rd clamps to 0, and alpha first moves on the 64th.
            if (fadeDelay != 0L) {
                fadeDelay -= deltaMs.toLong()
                if (fadeDelay < 0) {
                    fadeDelay = 0
                }
                return
            }
            var finish = false
            if (targetVisibility) {
                fadeAlpha += deltaMs.toFloat() * alphaSpeedPerMs
                if (fadeAlpha > 1) {
                    fadeAlpha = 1f
                    finish = true
                    // The fade display drew the view through setTarget; the view's own display
                    // object is put back in the container so it stays visible after finishFade
                    // removes the fade display.
                    container.container.addChild(checkNotNull(fadingView.dob))
                    container.remove(defaultView)
                    setView(fadingView)
                }
            } else {
                fadeAlpha -= deltaMs.toFloat() * alphaSpeedPerMs
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    finish = true
                    container.remove(fadingView)
                    setView(defaultView)
                }
            }
            // Applied on the finishing tick too, just before finishFade disposes the fade display.
            fadeDisplay.setAlpha(fadeAlpha)
            if (finish) {
                finishFade()
            }
        }
    }


    /**
     * Starts, keeps or reverses a fade of fadingView, which must not be the default view. A call
     * with the other target while the same view is fading only changes direction and delay, so the
     * fade continues from the current fadeAlpha; a different view while one is fading throws.
     */
    private fun setTargetVisibility(fadingView: LandscapeView, fadeDelay: Long, targetVisibility: Boolean) {
        // Reports this inconsistent state but carries on; the same case is handled again below.
        if (fadingView.parent == null && fadingView.isAttached) {
            var report = ErrorReporter
            report.addParam("fadingView.isDisposed", fadingView.isDisposed)
            report.logException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = this.landscape
        if (this.fadingView != null && this.targetVisibility == targetVisibility) return
        // With no fade running, nothing happens when the night view is already in the container
        // for a fade-in, or already out of it for a fade-out.
        if (this.fadingView == null && targetVisibility == (nightView?.parent != null)) return
        this.fadeDelay = fadeDelay
        this.targetVisibility = targetVisibility
        val defaultView = this.defaultView ?: throw NullPointerException("defaultView is null")
        if (defaultView == fadingView) throw IllegalStateException("Default fadingView fade is not supported")
        DebugLog.log("this.fadingView=" + this.fadingView)
        val currentFadingView = this.fadingView
        if (currentFadingView == null) {
            this.fadingView = fadingView
            val viewContainerPart = landscape.viewContainerPart
            // The default view must be in the container before the fading view; a fading view
            // already there is removed so it is added again after the default.
            if (defaultView.parent == null) {
                if (fadingView.parent != null) {
                    DebugLog.log("before removing fadingView")
                    viewContainerPart.remove(fadingView)
                }
                viewContainerPart.add(defaultView)
            }
            if (fadingView.parent == null) {
                // A view that is attached but has no parent cannot be added; the fade is abandoned
                // and fadingView cleared so a later call can try again.
                if (fadingView.isAttached) {
                    val report = ErrorReporter
                    report.addParam("fadingView.isDisposed", fadingView.isDisposed)
                    report.logException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    this.fadingView = null
                    return
                }
                viewContainerPart.add(fadingView)
            }
            DebugLog.log("before fadeDisplayObject = ...")
            val fadeDisplay = FadeDisplayObject()
            fadeDisplay.name = "fadeDisplay, fadingView.name=" + fadingView.name
            // The fading view is drawn through this cached display object, whose alpha is changed
            // on each tick.
            fadeDisplay.setCacheAsBitmap(true)
            DebugLog.log("before container.addChild(fadeDisplay), fadingView.dob=" + fadingView.dob)

            viewContainerPart.container.addChild(fadeDisplay)
            if (!fadingView.isAttached) throw IllegalStateException("fadingView is detached")
            val dob = fadingView.dob
            if (dob == null) {
                throw IllegalStateException("fadingView.getDob() is null")
            }
            fadeDisplay.setTarget(dob)
            viewContainerPart.container.addChild(fadeDisplay.displayObject)

            // A new fade-out starts fully shown and a new fade-in starts hidden, so the view does
            // not jump.
            fadeAlpha = if (targetVisibility) 0f else 1f
            fadeDisplay.displayObject.setAlpha(fadeAlpha)

            fadeDisplayObject  = fadeDisplay
            context.ticker.onTick.addEventListener(onFadeTick)
        }
        else if (currentFadingView == fadingView) {
            // ok, do nothing, this is what expected
        }
        else throw IllegalStateException("fadingView is not null")
    }

    /**
     * Returns the night info only while the sun is below SUN_ELEVATION_NIGHT, and then only what
     * findViewById gives for ID_NIGHT; at 1.5 or higher it returns null, so callers use the
     * default view.
     */
    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        var landscape = this.landscape
        var rawViewInfo: LandscapeViewInfo? = null
        if (context.environment().sunMoonState.sun.elevation < SUN_ELEVATION_NIGHT) {
            val landscapeInfo = landscape.info
            if (landscapeInfo == null) throw IllegalStateException("Required value was null.")
            rawViewInfo = landscapeInfo.findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return rawViewInfo
    }


    /**
     * Clears nightViewLoadTask first, even on failure, so the updateView call below, or a later
     * one, can request the task again and, once none is returned, start the fade.
     */
    private val onNightViewPreloadFinish =object : EventDispatcher<Event>{override  fun onEvent(e:Event){
        val task = (e as TaskEvent).task
        nightViewLoadTask = null
        if (!task.isSuccess ) return
        if (!isAttached) return

        updateView()
    }
    }

}
