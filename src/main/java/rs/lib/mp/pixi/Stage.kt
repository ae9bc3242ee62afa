package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.UiHost
import rs.lib.mp.gl.ui.UiManager
import text.FontManager

/**
 * The root of a display list, one per renderer thread. It takes the platform's touches and keys:
 * a touch going down picks the top-most interactive object under it, which then gets the moves
 * and the release of that touch (bubbling to its interactive parents until one consumes it).
 */
open class Stage(renderer: Renderer) : DisplayObjectContainer(), UiHost {
    @get:JvmName("renderer0")
    val renderer: Renderer = renderer

    @get:JvmName("uiManager0")
    val uiManager: UiManager by lazy { UiManager(this) }

    override fun getUiManager(): UiManager = uiManager

    @get:JvmName("fontManager0")
    val fontManager: FontManager by lazy { checkNotNull(doCreateFontManager()) { "No font manager" } }

    fun getFontManager(): FontManager = fontManager

    protected open fun doCreateFontManager(): FontManager? = null

    val onResize = EventSignal<Event>()
    val onKey = EventSignal<RsKeyEvent>()
    /** Every touch, before its target: gestures on containers watch their children's touches here. */
    val onCaptureMotion = EventSignal<RsMotionEvent>()
    val onScroll = EventSignal<ScrollEvent>()
    val onScale = EventSignal<ScaleEvent>()

    private var stageWidth = 0f
    private var stageHeight = 0f
    private var backgroundColor = 0
    var orientation = 0

    /** The last touch position, in stage coordinates. */
    var pointerX = Float.NaN
        private set
    var pointerY = Float.NaN
        private set

    /** The object the current touch went down on. */
    var touchTarget: DisplayObject? = null
        private set
    private val helperPoint = Point()

    /** A scratch colour vector for colour-transform helpers. */
    private val v = FloatArray(4)

    init {
        name = "stage"
        renderer.stage = this
        threadStage.set(this)
        stageAdded(this)
    }

    override fun getRenderer(): Renderer = renderer

    fun getV(): FloatArray = v

    override fun getWidth(): Float = stageWidth
    override fun getHeight(): Float = stageHeight

    override fun setWidth(value: Float) = setSize(value, stageHeight)
    override fun setHeight(value: Float) = setSize(stageWidth, value)

    override fun setSize(width: Float, height: Float) {
        if (stageWidth == width && stageHeight == height) return
        stageWidth = width
        stageHeight = height
        onResize.dispatch(Event("resize"))
    }

    @get:JvmName("isPortraitOrientation0")
    val isPortraitOrientation: Boolean
        get() = stageHeight >= stageWidth

    fun isPortraitOrientation(): Boolean = isPortraitOrientation

    fun getBackgroundColor(): Int = backgroundColor

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    /** The stage covers its whole area. */
    override fun hitTest(x: Float, y: Float): Boolean = x >= 0 && y >= 0 && x < stageWidth && y < stageHeight

    fun handleTouchEvent(e: RsMotionEvent, timestamp: Long) {
        pointerX = e.x
        pointerY = e.y
        if (e.isDown) touchTarget = findTarget(this, e.x, e.y)
        val target = touchTarget
        onCaptureMotion.dispatch(e)
        if (e.isUp) touchTarget = null
        if (e.consumed) return
        var o: DisplayObject? = target
        while (o != null && o !== this) {
            if (o.isInteractive && !o.isDisposed) {
                o.onMotion.dispatch(e)
                if (e.consumed) return
            }
            o = o.parent
        }
        onMotion.dispatch(e)
    }

    fun handleTouchEvent(e: RsMotionEvent) = handleTouchEvent(e, e.timestamp)

    fun handleScrollEvent(e: ScrollEvent) = onScroll.dispatch(e)

    fun handleScaleEvent(e: ScaleEvent) = onScale.dispatch(e)

    fun handleKeyEvent(e: RsKeyEvent) = onKey.dispatch(e)

    /** The top-most visible interactive object hit at (x, y), given in [o]'s local space. */
    private fun findTarget(o: DisplayObject, x: Float, y: Float): DisplayObject? {
        if (!o.isVisible) return null
        val clip = o.clipRect
        if (clip != null && !clip.contains(x, y)) return null
        if (o is DisplayObjectContainer) {
            val children = o.children
            for (i in children.indices.reversed()) {
                val c = children[i]
                DisplayObjectContainer.toChild(c, x, y, helperPoint)
                val hit = findTarget(c, helperPoint.x, helperPoint.y)
                if (hit != null) return hit
            }
        }
        if (o !== this && o.isInteractive && o.wantHitTest() && o.hitTest(x, y)) return o
        return null
    }

    /** Brings the world transforms of the whole tree up to date. */
    fun updateTransforms() = updateTree(this)

    private fun updateTree(o: DisplayObject) {
        o.updateWorldTransform()
        if (o is DisplayObjectContainer) for (c in o.children.toTypedArray()) updateTree(c)
    }

    /** Makes this the stage of the calling thread (several stages may share one thread). */
    fun makeCurrent() = threadStage.set(this)

    override fun doDispose() {
        if (threadStage.get() === this) threadStage.remove()
        super.doDispose()
    }

    companion object {
        private val threadStage = ThreadLocal<Stage?>()

        /** The stage of the calling thread. */
        @JvmStatic
        fun getInstance(): Stage? = threadStage.get()

        @JvmStatic
        val threadInstance: Stage
            @JvmName("requireThreadInstance") get() = checkNotNull(threadStage.get()) { "No stage on thread ${Thread.currentThread().name}" }
    }
}
