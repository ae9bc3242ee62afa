/*
 * Hosts the landscape container and a stack of HUD controllers, and coordinates them through the
 * shared landscape, popup and swipe state. afterPreload builds everything in a fixed order: it
 * adds the landscape host, wires gestures and landscape events, calls the subclass's createUi,
 * then starts the debug, parallax and UI scheme controllers. Changes to the landscape and its
 * transform feed updateHudReadConflict, which recomputes the Y where the HUD meets the scene.
 * onSwipeStart, onSwipeProgress and onSwipeFinish drive the inspector folder's phase during a
 * swipe. doBeforeChildrenDispose reverses these subscriptions and disposes preload-created objects
 * only if afterPreload has run.
 */
package app.landscape

import animation.Tween
import app.core2.App
import bd.LandscapeContext
import controller.DebugPanelController
import controller.UiSchemeController
import copyright.CopyrightBar
import common.BuildConfig as DebugFlags
import platform.Logger
import eventbox.EventBox
import feature.Features
import game.Game
import main.MainController
import main.ParticleCloud
import math.MathUtil
import motion.TweenFactory
import device.DeviceFlags as Device
import platform.Platform as Engine
import rs.lib.gl.ui.ReadConflict
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.GlBox
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Sprite
import signal.Signal
import ui.InspectorFolderController
import ui.LandscapeScreen
import ui.NanoMonitor
import ui.ParallaxPanelController
import ui.TextPopup
import yo.gl.StackLayout
import rs.lib.mp.gl.ui.ControlTheme as YoTheme
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer as LandscapeHost
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class HudScreen(val app: App) : GlBox() {
    @JvmField
    val onPopupVisibilityChange: Signal<Event> = Signal()
    /**
     * Must be assigned by a subclass before setDimmerVisible or setHudY run; otherwise the
     * lateinit access throws.
     */
    lateinit var hud: Hud
        protected set
    @JvmField
    var offsetY: Float = 0f
    /**
     * Becomes true at the start of afterPreload and tells doBeforeChildrenDispose whether the
     * preload-created objects exist and need disposing.
     */
    protected var isPreloaded: Boolean = false
        private set
    lateinit var headerController: HeaderController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var parallaxPanelController: ParallaxPanelController
        protected set
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    var extraController: ExtraController? = null
        protected set
    protected var extraPanelController: ExtraPanelController? = null
    lateinit var eventBox: EventBox
    lateinit var nanoMonitor: NanoMonitor
    private var layout: StackLayout? = null
    @JvmField
    protected var game: Game? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: Container
    var contentTop: Float = 0f
    /**
     * Created lazily by the first setHudY call and reused for every later HUD move.
     */
    private var hudTween: Tween? = null
    /**
     * These three fields hold the swipe state between onSwipeStart and onSwipeFinish; isSwiping is
     * false when the start conditions rejected the swipe.
     */
    private var swipeStartPhase: Float = 0f
    private var isSwiping: Boolean = false
    private var swipeStartInspectorPhase: Float = 0f
    private var trackedLandscape: Landscape? = null
    private lateinit var hudReadConflict: ReadConflict
    private lateinit var uiSchemeController: UiSchemeController
    /**
     * Counts text popups still running; a popup is visible exactly when this is non-zero.
     */
    private var popupCount: Int = 0

    /**
     * Setting the same value does nothing. A new value invalidates the layout and notifies the
     * controllers, which are lateinit, so a change before createUi has assigned them throws.
     */
    var viewMode: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
            liveButtonController.updateViewMode()
            timeIndicatorController.updateViewMode()
            inspectorFolderController.updateViewMode()
            restoreLandscapeViewButtonController.updateViewMode()
            precipitationChanceController.updateViewMode()
            infoFlowController.updateViewMode()
            reportWeatherButton.refresh()
        }

    @JvmField
    protected val dimmer: ColorRect = ColorRect()
    /**
     * NaN never equals a number, so the first setHudY call with any real value always passes the
     * change check.
     */
    private var hudTargetY: Float = Float.NaN
    /**
     * Scratch point reused by createTextPopup for coordinate conversion, so no point is allocated
     * per popup.
     */
    private val point: Point = Point()

    init {
        dimmer.setColor(0)
    }

    /**
     * When the host swaps in a different landscape, the transform listener moves from the old
     * landscape to the new one, so only one landscape is ever tracked; the conflict Y is then
     * recomputed.
     */
    private val onLandscapeChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (trackedLandscape !== landscape) {
                trackedLandscape?.onTransformChange?.remove(onLandscapeTransformChange)
                trackedLandscape = landscape
                landscape.onTransformChange.add(onLandscapeTransformChange)
            }
            updateHudReadConflict()
        }
    }

    private val onLandscapeTransformChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudReadConflict()
        }
    }

    /**
     * Posts the invalidation to the main thread instead of running it inline, so layout is
     * invalidated there whatever thread dispatched the change.
     */
    protected var onLayoutChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            Engine.instance().getMainThreadController().post { invalidate() }
        }
    }
        private set

    companion object {
        /**
         * Compared with the layer argument of setDimmerVisible: a match puts the dimmer directly
         * above the hud, and any other value puts it at the hud's index, below the hud.
         */
        private var layerAboveHud: Int = 1
    }

    val screen: LandscapeScreen
        get() = app.view.screen

    val landscapeHost: LandscapeHost
        get() = screen.getLandscapeHost()

    val landscape: Landscape
        get() = landscapeHost.landscape

    val landscapeContext: LandscapeContext
        get() = screen.getLandscapeContext()

    /**
     * Dispatches only on a switch between zero and non-zero: 0→1 and 1→0 signal a visibility
     * change, while 1→2 does not.
     */
    private fun setPopupCount(value: Int) {
        if (popupCount == value) {
            return
        }
        val wasVisible = isPopupVisible()
        popupCount = value
        if (wasVisible != isPopupVisible()) {
            onPopupVisibilityChange.dispatch(null)
        }
    }

    /**
     * Converts the sky horizon level from the land container's coordinates, through global
     * coordinates, into this box's coordinates. The popup is centred horizontally at contentTop;
     * if the horizon lies below, it moves 20% of the way down, e.g. top 100 and horizon 300 give y
     * 140. It also fades the sky to 0 over 1 s and restores it over 2 s after the popup fades out.
     */
    private fun createTextPopup(text: String): TextPopup {
        val uiManager = app.view.stage.uiManager
        val theme = uiManager.getTheme() as YoTheme
        val view = landscape.view
        val container = view.landPart.container
        point.y = view.skyHorizonLevel
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point.y
        val popup = TextPopup(theme, this)
        popup.setX(width / 2f)
        popup.setY(contentTop)
        // A NaN horizon leaves the popup at contentTop.
        if (!horizonY.isNaN()) {
            val top = contentTop
            if (top < horizonY) {
                // Move the popup a bit towards the horizon
                popup.setY(top + (horizonY - top) * 0.2f)
            }
        }
        popup.setInterpolator(TextPopup.defaultInterpolator())
        popup.setStartScale(1.2f)
        popup.setEndScale(2.4f)
        popup.setDuration(4000L)
        val alpha = uiManager.getStyleValue("alpha") as Float
        val color = uiManager.getStyleValue("color")
        // A missing color style is fatal; the current scheme is logged as a parameter first so the
        // failure can be traced.
        if (color == null) {
            Logger.setParam("scheme", uiManager.getScheme().toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        popup.setColor(color as Int)
        popup.setAlpha(alpha)
        val textField = popup.getTextField()
        textField.setText(text)
        textField.setMaxWidth(600 * uiManager.getScale())
        val skyModel = landscape.view.skyModel
        val fadeOut = skyModel.getFadeTween()
        fadeOut.setTarget(0f)
        fadeOut.setDuration(1000L)
        fadeOut.start()
        popup.getOnFadeOut().addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The popup can outlive this screen, so the sky is only faded back in while the
                // screen is still alive.
                if (!isDisposed) {
                    val fadeIn = skyModel.getFadeTween()
                    fadeIn.setTarget(1f)
                    fadeIn.setDuration(2000L)
                    fadeIn.start()
                }
            }
        })
        return popup
    }

    /**
     * A phase strictly between 0 and 1 snaps to the nearer end (above 0.5 opens); an exact end
     * completes the swipe. Interaction on the forecast panel and time bar is always re-enabled,
     * undoing onSwipeStart even when no swipe was tracked.
     */
    fun onSwipeFinish() {
        if (isSwiping) {
            isSwiping = false
            val phase = inspectorFolderController.getPhase()
            if (phase != 0f && phase != 1f) {
                inspectorFolderController.snapTo(phase > 0.5)
            } else {
                inspectorFolderController.completeSwipe()
            }
        }
        forecastPanelController.getView().setInteractive(true)
        timeBarController.getView().setInteractive(true)
    }

    /**
     * The time bar cursor always follows the phase. The inspector phase is its start phase plus
     * the swipe delta, clamped to [0, 1]: start 0, swipeStartPhase 0.2 and phase 0.7 give 0.5,
     * while phase 1.5 gives 1.
     */
    open fun onSwipeProgress(phase: Float) {
        timeBarController.getTimeBar().cursor.setAlphaPhase(phase)
        if (isSwiping) {
            val inspectorPhase = MathUtil.min(1f, MathUtil.max(0f, swipeStartInspectorPhase + phase - swipeStartPhase))
            inspectorFolderController.setPhase(inspectorPhase)
        }
    }

    /**
     * Requires a stage. Swiping is refused on a tablet in landscape, when the folder is not
     * mid-swipe and the feature is off, or when the folder is already in the requested state. A
     * folder that is already mid-swipe resumes from its current phase instead of 0 or 1.
     */
    fun onSwipeStart(phase: Float, open: Boolean) {
        val currentStage = checkNotNull(stage)
        swipeStartPhase = phase
        val portraitOrientation = currentStage.isPortraitOrientation
        var canSwipe = true
        if (Device.isTablet && !portraitOrientation ||
            !inspectorFolderController.isSwiping() && !Features.isInspectorSwipeEnabled() ||
            inspectorFolderController.getFolder().isOpen == open
        ) {
            canSwipe = false
        }
        isSwiping = canSwipe
        if (canSwipe) {
            if (!open) {
                inspectorFolderController.getPanel().setExpandable(false)
            }
            swipeStartInspectorPhase = if (inspectorFolderController.getFolder().isOpen) 1f else 0f
            if (inspectorFolderController.isSwiping()) {
                swipeStartInspectorPhase = inspectorFolderController.getPhase()
            }
            inspectorFolderController.startSwipe(open)
        }
        forecastPanelController.getView().setInteractive(false)
        timeBarController.getView().setInteractive(false)
    }

    fun isPopupVisible(): Boolean {
        return popupCount != 0
    }

    /**
     * Throws if event is null. Only debug or beta builds open the tools and consume the gesture.
     */
    fun onDebugGesture(event: Event?) {
        event as Event
        if (DebugFlags.isDebug || DebugFlags.isBeta) {
            (app.getHost() as MainController).showDebugTools()
            event.consumed = true
        }
    }

    /**
     * Built once and cached, so every caller shares the same layout.
     */
    protected fun obtainLayout(): StackLayout {
        var result = layout
        if (result == null) {
            result = StackLayout()
            result.setDirection(3)
            layout = result
        }
        return result
    }

    open fun setDimmerInteractive(interactive: Boolean) {
        this.dimmer.setInteractive(interactive)
    }

    open fun setDimmerVisible(visible: Boolean) {
        setDimmerVisible(visible, layerAboveHud)
    }

    /**
     * With the hud at child index 2, the above-hud layer inserts the dimmer at 3. Any other layer
     * inserts it at 2, which pushes the hud above it. The alpha is reset to 0.5 on every call.
     */
    open fun setDimmerVisible(visible: Boolean, layer: Int) {
        val index: Int = if (layer == layerAboveHud) {
            children.indexOf(hud) + 1
        } else {
            children.indexOf(hud)
        }
        DisplayUtil.setChildVisible(this, this.dimmer, visible, index)
        this.dimmer.setAlpha(0.5f)
        invalidate()
    }

    /**
     * The host is added first, so it is the lowest child. hudReadConflict and the landscape
     * subscriptions exist before createUi, so any landscape event fired during UI creation can
     * already update the conflict Y. Tasks queued while building are flushed at the end.
     */
    fun afterPreload() {
        isPreloaded = true

        val host = screen.getLandscapeHost()
        addChild(host)
        host.getGestureController().onSecretGesture.listen(::onDebugGesture)
        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(app)

        val context = screen.getLandscapeContext()
        nanoMonitor = NanoMonitor(context)
        hudReadConflict = ReadConflict()

        host.changeDispatcher.add(onLandscapeChange)
        val hostLandscape = host.landscape
        hostLandscape.onTransformChange.add(onLandscapeTransformChange)
        trackedLandscape = hostLandscape

        createUi()
        debugPanelController = DebugPanelController(app)
        debugPanelController.start()
        parallaxPanelController = ParallaxPanelController(app)
        parallaxPanelController.start()

        // The UI scheme controller needs an attached stage; it throws if afterPreload runs before
        // this box is on one.
        val currentStage = checkNotNull(stage)
        val uiManager = currentStage.uiManager
        val controller = UiSchemeController(uiManager, host)
        controller.start()
        uiSchemeController = controller

        threadController.getQueue().flush()
    }

    /**
     * Mirrors afterPreload. Objects created there are disposed only when it ran;
     * refreshSwitchController is checked separately because it is only set if the subclass assigns
     * it.
     */
    override fun doBeforeChildrenDispose() {
        if (isPreloaded) {
            landscapeHost.getGestureController().onSecretGesture.unlisten(::onDebugGesture)
        }

        dimmer.dispose()
        landscapeHost.changeDispatcher.remove(onLandscapeChange)
        val currentLandscape = trackedLandscape
        if (currentLandscape != null) {
            currentLandscape.onTransformChange.remove(onLandscapeTransformChange)
            trackedLandscape = null
        }
        if (isPreloaded) {
            uiSchemeController.dispose()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            parallaxPanelController.dispose()
            if (::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    /**
     * Requires an earlier addGame, otherwise it throws.
     */
    fun removeGame() {
        val currentGame = checkNotNull(game)
        removeChild(currentGame)
        invalidate()
    }

    /**
     * The game is stored as well as added as a child, so removeGame can find it later.
     */
    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        this.apply()
    }

    /**
     * Repeated targets are ignored. The first call creates a 250 ms tween and places the hud at y
     * at once; later calls retarget the tween and restart it, cancelling it first if it is
     * running.
     */
    protected fun setHudY(y: Float) {
        if (hudTargetY != y) {
            hudTargetY = y
            var tween = hudTween
            if (tween == null) {
                tween = TweenFactory.createYTween(hud)
                tween.setDuration(250L)
                hudTween = tween
                hud.setY(y)
            }
            tween.setTarget(y)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }

    /**
     * Spans from contentTop down to the horizon when the horizon is below, otherwise the full
     * height. Its height is at least 200×scale, grown evenly around the centre: scale 1, top 100
     * and horizon 250 give top 75 and height 200. Symbols are scaled to about 20×scale pixels
     * wide, e.g. a 40-pixel sprite at scale 2 gives 1.0.
     */
    fun createHeartEffect(): ParticleCloud {
        val width = this.width
        var height = this.height
        var top = contentTop
        val view = landscape.view
        val container = view.landPart.container
        val local = Point()
        local.y = view.skyHorizonLevel
        container.localToGlobal(local, local)
        globalToLocal(local, local)
        val horizon = local.y
        if (!horizon.isNaN() && contentTop < horizon) {
            height = horizon - top
        }
        val currentStage = checkNotNull(stage)
        val scale = currentStage.uiManager.getScale()
        val minHeight = 200 * scale
        if (height < minHeight) {
            top -= (minHeight - height) / 2
            height = minHeight
        }
        val heartEffect = ParticleCloud(screen.getLandscapeContext())
        heartEffect.setSymbol("Heart")
        heartEffect.setX(0f)
        heartEffect.setY(top)
        heartEffect.setWidth(width)
        heartEffect.setHeight(height)
        val spriteTree = checkNotNull(CoreStage.threadInstance.coreTexturesRepo.getParticleAtlas().spriteTree)
        val sample = spriteTree.createSprite(heartEffect.getSymbol()) as Sprite
        heartEffect.setSymbolScale(20 * scale / sample.width)
        heartEffect.setMaxSymbolScale(heartEffect.getSymbolScale() * 2f)
        // Dark lighting gets fainter hearts.
        heartEffect.setSymbolAlpha(if (landscapeContext.light.isDark()) 0.15f else 0.45f)
        heartEffect.setDuration(6000L)
        heartEffect.setCount(7)
        return heartEffect
    }

    /**
     * A null host makes this a no-op.
     */
    protected open fun updateHostOptions() {
        val host = app.getHost() as MainController?
        host?.updateOptions()
    }

    open fun readConflict(): ReadConflict {
        return hudReadConflict
    }

    /**
     * The counter rises before start and falls once when the popup finishes, so overlapping popups
     * keep visibility on until the last one ends.
     */
    fun showText(text: String) {
        val popup = createTextPopup(text)
        popup.getOnFinish().addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                setPopupCount(popupCount - 1)
            }
        })
        setPopupCount(popupCount + 1)
        popup.start()
    }

    /**
     * A level of -1 means no conflict and is passed through unchanged. Otherwise conflictY =
     * height + containerScale × (level × vectorScale − viewHeight), e.g. 1000 + 0.5 × (100 × 2 −
     * 800) = 700. Requires landscape info to be loaded.
     */
    open fun updateHudReadConflict() {
        val info: LandscapeInfo = checkNotNull(landscape.info)
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var conflictY = -1
        if (hudConflictLevel != -1) {
            val view = landscape.view
            val container = view.landPart.container
            conflictY = (this.height + container.scale * (-view.height + hudConflictLevel * view.vectorScale)).toInt()
        }
        hudReadConflict.setConflictY(conflictY)
    }

    /**
     * Called once from afterPreload, after the host, event box and landscape subscriptions exist
     * and before the debug and parallax controllers start.
     */
    protected abstract fun createUi()

    /** Dispatched after each layout of the screen (guides place their hints then). */
    @JvmField
    val onAfterLayout = EventSignal<Event>()

    /**
     * Returns the same signal instance every time.
     */
    fun getOnAfterLayout() = onAfterLayout
}
