package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import bd.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A node of a landscape's part tree. A part draws into [container]: the display object its [name]
 * names inside the parent's container when the art has one, else a container of its own (a part
 * without a name draws into its parent's container). Lifecycle: init once, start on first attach,
 * then attach/detach, play and dispose; each step reaches the children.
 */
open class LandscapePart(@JvmField var name: String? = null) {
    private var _landscape: Landscape? = null
    val landscape: Landscape
        @JvmName("requireLandscape") get() = checkNotNull(_landscape) { "part not initialised: $this" }
    var parent: LandscapePart? = null
        private set
    @JvmField val children = ArrayList<LandscapePart>()
    private var _container: DisplayObjectContainer? = null
    private var ownContainer = false
    @JvmField var parallaxDistance = Float.NaN
    @JvmField var distance = Float.NaN
    var isInitialised = false
        private set
    var isAttached = false
        private set
    var isStarted = false
        private set
    var isPlay = false
        private set
    var isDisposed = false
        private set

    val context: LandscapeContext
        get() = landscape.context

    /** The view this part belongs to: the nearest view up the tree, else the landscape's view. */
    open val view: LandscapeView
        get() {
            var p = parent
            while (p != null) {
                if (p is LandscapeView) return p
                p = p.parent
            }
            return landscape.view
        }

    open val vectorScale: Float
        get() = view.vectorScale

    var container: DisplayObjectContainer
        get() = _container ?: parent?.container ?: landscape
        set(value) { _container = value }

    fun getLandscape(): Landscape = landscape

    internal fun bind(landscape: Landscape) {
        _landscape = landscape
    }

    fun init(landscape: Landscape) {
        if (isInitialised) return
        _landscape = landscape
        isInitialised = true
        doInit()
        for (child in children.toTypedArray()) child.init(landscape)
    }

    /** Initialises the part in its parent's landscape (for parts built after the landscape). */
    fun init() = init(_landscape ?: checkNotNull(parent).landscape)

    open fun add(part: LandscapePart) {
        if (part.parent === this) return
        part.parent?.remove(part)
        part.parent = this
        children.add(part)
        if (isInitialised) part.init(landscape)
        if (isAttached) part.attach()
        if (isPlay) part.setPlay(true)
    }

    open fun remove(part: LandscapePart) {
        if (part.parent !== this) return
        if (part.isAttached) part.detach()
        children.remove(part)
        part.parent = null
    }

    fun attach() {
        if (isAttached || isDisposed) return
        if (!isInitialised) init()
        val host = parent?.container ?: landscape
        val n = name
        if (_container == null && n != null) {
            _container = host.getChildByNameOrNull(n) as? DisplayObjectContainer
                ?: DisplayObjectContainer().also { it.name = n; host.addChild(it); ownContainer = true }
        } else if (ownContainer && _container!!.parent == null) {
            host.addChild(_container!!)
        }
        isAttached = true
        if (!isStarted) {
            isStarted = true
            doStart()
        }
        doAttach()
        for (child in children.toTypedArray()) child.attach()
        doAfterAttach()
    }

    fun detach() {
        if (!isAttached) return
        for (child in children.toTypedArray()) child.detach()
        doDetach()
        isAttached = false
        if (ownContainer) _container?.let { it.parent?.removeChild(it) }
    }

    fun setPlay(b: Boolean) {
        if (isPlay == b) return
        isPlay = b
        doPlay(b)
        for (child in children.toTypedArray()) child.setPlay(b)
    }

    fun contextChange(delta: LandscapeContextDelta) {
        if (!isAttached) return
        doLandscapeContextChange(delta)
        for (child in children.toTypedArray()) child.contextChange(delta)
    }

    /** Offers a named event (a debug or capture command) to the tree; true when a part took it. */
    fun specialEvent(name: String): Boolean {
        if (doSpecialEvent(name)) return true
        return children.toTypedArray().any { it.specialEvent(name) }
    }

    fun dispose() {
        if (isDisposed) return
        detach()
        for (child in children.toTypedArray()) child.dispose()
        if (isInitialised) doDispose()
        isDisposed = true
        if (ownContainer) _container?.dispose()
    }

    protected open fun doInit() {}
    protected open fun doStart() {}
    protected open fun doAttach() {}
    protected open fun doAfterAttach() {}
    protected open fun doDetach() {}
    protected open fun doPlay(b: Boolean) {}
    protected open fun doDispose() {}
    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {}
    protected open fun doSpecialEvent(name: String): Boolean = false

    override fun toString() = "${javaClass.simpleName}(${name ?: ""})"
}

/** A part that holds other parts. */
open class LandscapeGroup(name: String? = null) : LandscapePart(name)
