package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import bd.LandscapeContextDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape on screen: a display object holding its current [view], with a tree of parts under
 * [rootPart] ([viewContainerPart] holds the views). Lifecycle: [init] with the context and info,
 * [createPreloadTask], then [attach]/[detach] while it is shown, [setPlay], [dispose].
 */
open class Landscape : DisplayObjectContainer() {
    lateinit var context: LandscapeContext
        private set
    var info: LandscapeInfo? = null
    var assetsDir: String? = null
    @JvmField val rootPart = LandscapeGroup()
    @JvmField val viewContainerPart = LandscapeGroup()
    private var _view: LandscapeView? = null
    var isInitialised = false
        private set
    var isAttached = false
        private set
    var isPlay = false
        private set
    var viewportWidth = 0
        private set
    var viewportHeight = 0
        private set

    /** Dispatched with each task that loads content while the landscape is shown. */
    @JvmField val onContentLoadTaskStart = EventSignal<Task2>()

    init {
        rootPart.bind(this)
        viewContainerPart.bind(this)
        rootPart.add(viewContainerPart)
    }

    /** The view shown; setting it puts it in [viewContainerPart] in place of the previous one. */
    var view: LandscapeView
        get() = checkNotNull(_view) { "view is not set" }
        set(value) {
            val old = _view
            if (old === value) return
            if (old != null && old.parent === viewContainerPart) viewContainerPart.remove(old)
            _view = value
            viewContainerPart.add(value)
            if (viewportWidth > 0) value.setViewport(viewportWidth, viewportHeight)
        }

    fun hasView() = _view != null

    fun requireInfo(): LandscapeInfo = checkNotNull(info) { "info is null" }

    private val onContextChange = EventListener<Event> { e ->
        val delta = (e as? DataEvent<*>)?.data as? LandscapeContextDelta ?: return@EventListener
        if (isAttached) rootPart.contextChange(delta)
    }

    fun init(context: LandscapeContext, info: LandscapeInfo?) {
        check(!isInitialised) { "already initialised" }
        this.context = context
        this.info = info
        isInitialised = true
        doInit()
        rootPart.init(this)
    }

    /** Loads what the landscape needs before it is shown: its own content, then its view's. */
    fun createPreloadTask(): Task2 {
        val task = CompositeTask()
        task.name = "Landscape.preload, $this"
        doContributePreloadTask(task)
        _view?.requestCompositePreloadTask()?.let { task.add(it, false, "successive") }
        return task
    }

    fun attach(info: LandscapeInfo?) {
        if (isAttached) return
        if (info != null) this.info = info
        isAttached = true
        context.changeSignal.add(onContextChange)
        rootPart.attach()
        doAttach()
    }

    fun detach() {
        if (!isAttached) return
        doDetach()
        context.changeSignal.remove(onContextChange)
        rootPart.detach()
        isAttached = false
    }

    fun setViewport(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        _view?.setViewport(width, height)
    }

    fun setPlay(b: Boolean) {
        if (isPlay == b) return
        isPlay = b
        rootPart.setPlay(b)
        doPlayChange(b)
    }

    fun layout() {
        _view?.setViewport(viewportWidth, viewportHeight)
    }

    /** Called by the host once the landscape is on screen. */
    fun opened() = doOpened()

    fun specialEvent(name: String): Boolean = rootPart.specialEvent(name)

    fun contentLoadTaskStart(task: Task2) = onContentLoadTaskStart.dispatch(task)

    /**
     * Puts [dob] into [container] among the children that have a distance, farther ones behind, so
     * nearer things cover farther ones.
     */
    fun nestAtDistance(container: DisplayObjectContainer, dob: DisplayObject, distance: Float) {
        distances[dob] = distance
        val children = container.children
        var i = 0
        while (i < children.size) {
            val d = distances[children[i]]
            if (d != null && d < distance) break
            i++
        }
        container.addChildAt(dob, i)
    }

    private val distances = java.util.WeakHashMap<DisplayObject, Float>()

    override fun doDispose() {
        if (isAttached) detach()
        rootPart.dispose()
        super.doDispose()
    }

    protected open fun doInit() {}
    protected open fun doContributePreloadTask(parent: CompositeTask) {}
    protected open fun doAttach() {}
    protected open fun doDetach() {}
    protected open fun doPlayChange(isPlaying: Boolean) {}
    protected open fun doOpened() {}
    open fun setupScreenshot(shotId: String, callback: Runnable) = callback.run()
    open fun setupVideoCapture(trackId: String) {}

    /**
     * Watches the tasks that load content while the landscape is shown ([contentLoadTaskStart]):
     * the HUD's status panel follows its start, progress, error and finish.
     */
    val contentTask: CompositeTask by lazy {
        CompositeTask().also {
            it.name = "Landscape.contentTask"
            it.isWatcher = true
            it.isRestartAllowed = true
        }
    }

    init {
        onContentLoadTaskStart.add(EventListener { if (!it.isFinished) contentTask.add(it) })
    }

    fun haveContentTasks() = contentTask.isRunning

    /** Answers the pending content error: [retry] the failed task, or let it finish. */
    fun resumeContentTasks(retry: Boolean, keepState: Boolean) {
        contentTask.errorEvent?.errorRetryCallback?.onRetryOrFinish(retry, keepState)
    }

    /** Dispatched when the view's transform (pan and zoom) changes. */
    @JvmField val onTransformChange = EventSignal<Any?>()
}
