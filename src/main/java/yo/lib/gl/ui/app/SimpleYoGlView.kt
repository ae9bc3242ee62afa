/*
 * Abstract GL surface view that runs a "glPreload" composite task once the surface exists and
 * draws a performance monitor each frame. Subclasses add tasks to the preload in
 * doGlSurfaceCreated(task). If they call preloadXhdpiUiAtlasTask there, a successful preload
 * installs the atlas into CoreStage and the font manager, sets a SimpleTheme, and adds a button
 * HUD anchored top-right. After any successful preload, the view calls doGlPreloadFinish, lays
 * out, and re-lays out on every stage resize. Dispose cancels a still-running preload and removes
 * the resize listener only when it was added.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.font.GlyphFontManager
import layout.ButtonLayout
import platform.Platform
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.ButtonContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiUtils
import rs.lib.mp.pixi.UiAtlasTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoGLSurfaceView
import yo.lib.mp.gl.core.CoreStage

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
    protected var monitorTextView: TextView? = null
    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0
    /**
     * Reused buffer for monitor text, so setText receives chars without a new String each frame.
     */
    protected val charArray = CharArray(128)
    private var glPreloadTask: CompositeTask? = null
    protected var uiAtlasTask: UiAtlasTask? = null
    private lateinit var buttonContainer: ButtonContainer
    protected var isGlPreloaded = false

    private val onResize = object : EventDispatcher<Any> {
        override fun onEvent(event: Any) {
            layout()
        }
    }


    /**
     * Click handlers repost the subclass action to the platform thread instead of running it
     * inside the click dispatch.
     */
    private val onAAction = object : EventDispatcher<Event?> {
        override fun onEvent(p0: Event?) {
            Platform.getThread().post { doAAction() }
        }
    }

    private val onBAction = object : EventDispatcher<Event?> {
        override fun onEvent(p0: Event?) {
            Platform.getThread().post { doBAction() }
        }
    }


    private fun doCreateButtonContainer(): ButtonContainer {
        val uiManager = stage.getUiManager()
        val buttonLayout = ButtonLayout()
        buttonLayout.setSpacing(uiManager.getScale() * 8)
        val buttonContainer = ButtonContainer(buttonLayout)
        doFillButtons(buttonContainer)
        return buttonContainer
    }

    private fun doCreateHud(): DisplayObjectContainer {
        val buttonContainer = doCreateButtonContainer()
        this.buttonContainer = buttonContainer
        return buttonContainer
    }

    private fun layout() {
        doLayout()
    }

    protected open fun doDrawFrame() {

    }

    /**
     * Runs on every renderer frame. The subclass hook runs first, then the stats are captured for
     * the monitor formatters.
     */
    private fun onDrawFrame(e: Any) {
        doDrawFrame()

        lastFps = renderer.getFps().toInt()
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getQuadCount()
        val monitorTextView = this.monitorTextView
        if (monitorTextView != null) {
            // The text is formatted and set on the platform thread. monitorTextView is read again
            // there because it may have been cleared since the check above.
            Platform.getThread().postNow {
                val builder = doFormatMonitor()
                val n = builder.length
                builder.getChars(0, n, charArray, 0)
                val monitorTextView = this.monitorTextView
                if (monitorTextView != null) {
                    monitorTextView.setText(charArray, 0, n)
                }
            }
        }

    }

    protected open fun doGlPreloadFinish() {
    }

    private fun onGlPreloadFinish(e: TaskEvent) {
        val task = e.getTask()
        // On failure the method returns early, so isGlPreloaded stays false and no HUD or resize
        // listener is added.
        if (!task.isSuccess) {
            return
        }

        isGlPreloaded = true
        val uiAtlasTask = this.uiAtlasTask
        if (uiAtlasTask != null) {
            // The atlas goes into CoreStage before SimpleTheme is constructed, because the theme
            // constructor reads it from there.
            CoreStage.threadInstance.uiAtlas = checkNotNull(uiAtlasTask.getAtlas())
            val atlas = checkNotNull(uiAtlasTask.getAtlas())
            val fontManager = stage.getFontManager() as GlyphFontManager
            fontManager.setAtlas(atlas)

            val uiManager = stage.getUiManager()
            val theme = SimpleTheme(uiManager)

            uiManager.setTheme(theme)
            val hud = doCreateHud()
            stage.addChild(hud)
        }

        doGlPreloadFinish()
        layout()

        // The listener is added only here, which is why doDispose removes it only when
        // isGlPreloaded is true.
        stage.onResize.addListener(onResize)
    }

    override fun doDispose() {
        val glPreloadTask = this.glPreloadTask
        if (glPreloadTask != null) {
            if (glPreloadTask.isRunning) {
                glPreloadTask.cancel()
            }
        }

        if (isGlPreloaded) {
            stage.onResize.removeListener(onResize)
        }

        super.doDispose()
    }

    protected open fun doFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)

        sb.append("FPS: ").append(lastFps).append("\n")
        // Bytes are divided by 1048576 to get MB, and floor(x * 100) / 100 truncates to two
        // decimals, e.g. 12.3456 becomes 12.34.
        val usedMemory = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemory = Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ").append(Math.floor(usedMemory * 100) / 100f).append("/").append(Math.floor(maxMemory * 100) / 100.0).append(" MB")

        return sb
    }

    protected fun fullFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)

        sb.append("FPS: ").append(lastFps).append("\n")
        sb.append("Draw count: ").append(lastDrawCount).append("\n");
        sb.append("Quad count: ").append(lastTotalQuadCount).append("\n");

        val usedMemory = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemory = Runtime.getRuntime().maxMemory() / 1048576.0

        sb.append("Memory: ").append(Math.floor(usedMemory * 100) / 100f).append("/").append(Math.floor(maxMemory * 100) / 100.0).append(" MB").append("\n")
        sb.append("\n")
        sb.append("App Texture Manager: ").append("" + renderer.getTextureMemory()).append(" MB").append("\n")
        // Both floors leave a whole number. For example, texture memory 3.7 and total 50.9 give
        // floor(3.7 + 50) = 53, printed as 53.0.
        sb.append("Total: ").append((Math.floor(renderer.getTextureMemory() + Math.floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100) / 100f).append(" MB")

        return sb
    }

    protected open fun doAAction() {

    }

    protected open fun doBAction() {

    }

    override fun doGlSurfaceCreated() {
        val glPreloadTask = CompositeTask()
        // The frame listener is registered whenever the surface is created, independent of whether
        // the preload succeeds.
        renderer.onFrame.add(::onDrawFrame)

        this.glPreloadTask = glPreloadTask
        glPreloadTask.setName("glPreload")
        // The finish callback is attached and subclass tasks are added before start, so no child
        // task or completion is missed.
        glPreloadTask.setOnFinishCallbackFun(::onGlPreloadFinish)
        doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    protected abstract fun doGlSurfaceCreated(glPreloadTask: CompositeTask)

    protected open fun doLayout() {
        val uiAtlasTask: UiAtlasTask? = uiAtlasTask
        // buttonContainer is assigned only when an atlas task existed at preload finish, so this
        // guard keeps the lateinit from being read before then.
        if (uiAtlasTask == null) return
        val margin = 8 * stage.getUiManager().getScale()

        // The container is measured via apply() before its width is used. With stage width 1080,
        // container width 200 and scale 2, the margin is 16, x is 864 and y is 16.
        buttonContainer.apply()
        buttonContainer.setX(stage.getWidth() - buttonContainer.getWidth() - margin)
        buttonContainer.setY(margin)
    }


    private fun doFillButtons(buttonContainer: ButtonContainer) {
    }

    /**
     * Each button reports clicks through onAAction and onBAction, which post doAAction and
     * doBAction to the platform thread.
     */
    protected fun fillABButtons(buttonContainer: ButtonContainer) {

        val buttonA = Button()
        buttonA.init()
        buttonA.onClick.addListener(onAAction)
        buttonA.setLabel("A")
        buttonContainer.addChild(buttonA)

        val buttonB = Button()
        buttonB.init()
        buttonB.onClick.addListener(onBAction)
        buttonB.setLabel("B")
        buttonContainer.addChild(buttonB)
    }

    protected fun preloadXhdpiUiAtlasTask(glPreloadTask: CompositeTask) {
        val id = "ui"
        val atlasUiTask = UiAtlasTask(renderer, id, 2)
        atlasUiTask.density = 3
        // Storing the task in uiAtlasTask is what enables the atlas, theme and HUD setup in
        // onGlPreloadFinish and the positioning in doLayout.
        atlasUiTask.size = (512 * PixiUtils.densityScale(3)).toInt()
        glPreloadTask.add(atlasUiTask)
        this.uiAtlasTask = atlasUiTask
    }
}
