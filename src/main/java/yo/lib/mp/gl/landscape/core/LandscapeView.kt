package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2
import sky.SkyPart
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.max

/**
 * One picture of a landscape (day, night ...): a part whose display object [dob] holds the sky
 * and the land, laid out to cover the viewport. Sizes are in the art's pixels; [vectorScale] turns
 * the art's vector units into them.
 */
open class LandscapeView(landscape: Landscape, @JvmField val info: LandscapeViewInfo = landscape.requireInfo().getDefaultView()) :
    LandscapeGroup() {
    @JvmField val dob = DisplayObjectContainer()
    @JvmField val landPart = LandscapeGroup()
    @JvmField val skyPart = SkyPart()
    override var vectorScale = 1f
    var width = info.manifest.width.toFloat()
    var height = info.manifest.height.toFloat()
    var wantSky = info.manifest.wantSky
    var skyHorizonLevel = Float.NaN
    var isReadyToTransform = true
    var defaultTransform: LandscapeTransform? = LandscapeTransform()
    var transform: LandscapeTransform? = LandscapeTransform()
        private set
    private var targetTransform: LandscapeTransform? = null
    private var transformSpeed = 0f
    var parallaxFocalLength = 1f
    var parallaxDistanceToLand = 1000f
    var isOwnParallaxAnimation = false
    @JvmField val landParallaxRadiusVector = Point()
    @JvmField val landParallaxVector = Point()
    @JvmField val tempPoint = Point()
    private var preloadTask: Task2? = null

    val renderer: Renderer
        get() = context.renderer
    val stage: Stage
        get() = context.stage
    override val view: LandscapeView
        get() = this

    init {
        bind(landscape)
        container = dob
        landPart.container = DisplayObjectContainer().also { it.name = "land" }
        skyPart.container = DisplayObjectContainer().also { it.name = "sky" }
        // the view's own picture is the land
        parallaxDistance = parallaxDistanceToLand
    }

    override fun doInit() {
        dob.name = name
        if (wantSky) add(skyPart)
        add(landPart)
    }

    private val onTick = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> { tickTransform(context.ticker.deltaMs) }

    override fun doAttach() {
        context.ticker.onTick.add(onTick)
        val c = parent?.container ?: landscape
        if (dob.parent == null) c.addChild(dob)
        if (skyPart.parent === this && skyPart.container.parent == null) dob.addChild(skyPart.container)
        if (landPart.container.parent == null) dob.addChild(landPart.container)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(onTick)
        dob.parent?.removeChild(dob)
    }

    override fun doDispose() {
        preloadTask?.let { if (it.isRunning) it.cancel() }
        dob.dispose()
    }

    /** The view's own load task, created once; null once it has loaded (nothing left to wait for). */
    fun requestCompositePreloadTask(): Task2? {
        if (preloadTask == null) preloadTask = doCreatePreloadTask()
        return preloadTask?.takeUnless { it.isSuccess }
    }

    protected open fun doCreatePreloadTask(): Task2? = null

    /** Scales and places the picture so it covers the viewport, bottom-aligned. */
    fun setViewport(w: Int, h: Int) {
        if (w <= 0 || h <= 0 || width <= 0 || height <= 0) return
        val s = max(w / width, h / height) * (transform?.scale ?: 1f)
        dob.scaleX = s
        dob.scaleY = s
        dob.x = (w - width * s) / 2
        dob.y = h - height * s
    }

    fun assignTransform(t: LandscapeTransform) {
        transform = LandscapeTransform(t)
        targetTransform = null
        landscape.layout()
        landscape.onTransformChange.dispatch(this)
    }

    /** Moves the scale to [t] at [speed] per ms, on the context's ticker. */
    fun animateTransform(t: LandscapeTransform, speed: Float) {
        targetTransform = LandscapeTransform(t)
        transformSpeed = speed
        if (transform == null) assignTransform(t)
    }

    /** One step of [animateTransform]; true while it goes on. */
    fun tickTransform(deltaMs: Long): Boolean {
        val target = targetTransform ?: return false
        val current = transform ?: return false
        val d = target.scale - current.scale
        val step = transformSpeed * deltaMs
        if (kotlin.math.abs(d) <= step) assignTransform(target) else {
            current.scale += if (d > 0) step else -step
            landscape.layout()
            landscape.onTransformChange.dispatch(this)
        }
        return targetTransform != null
    }

    fun setLandParallaxRadiusVector(x: Float, y: Float) {
        landParallaxRadiusVector.x = x
        landParallaxRadiusVector.y = y
    }

    /** How far a thing at [distance] moves with the parallax, 1 at the land's distance. */
    fun findParallaxFactorAtDistance(distance: Float): Float {
        if (distance.isNaN() || distance <= 0) return 0f
        return parallaxDistanceToLand / distance * parallaxFocalLength
    }

    fun setParallaxRotation(cos: Float, sin: Float) {
        landParallaxVector.x = landParallaxRadiusVector.x * cos
        landParallaxVector.y = landParallaxRadiusVector.y * sin
        doReflectParallax()
    }

    protected open fun doReflectParallax() {}

    /** Opacity of the land at a point of the picture (0 sky, 1 land). */
    fun getLandPointAlpha(x: Float, y: Float): Float = doGetLandPointAlpha(x, y)

    protected open fun doGetLandPointAlpha(x: Float, y: Float): Float = if (y >= skyHorizonLevel) 1f else 0f

    /** Dispatched when the user starts or stops moving the view ([isTransforming]). */
    @JvmField val transformingChange = rs.lib.mp.event.EventSignal<Any>()

    /** True while the user pans or zooms the view. */
    var isTransforming = false
        set(value) {
            if (field == value) return
            field = value
            transformingChange.dispatch(value)
        }

    /** The sky as the HUD dims it: a text popup fades it out and back in. */
    val skyModel by lazy { SkyModel(skyPart) }

    class SkyModel(private val sky: SkyPart) {
        fun getFadeTween() = animation.Tween(sky.container, animation.DisplayProperties.ALPHA)
    }
}
