/*
 * Shows the loading state of the host's current landscape with a text label, a progress bar and a
 * retry button, all driven by signals from the landscape's content task. While the panel is on
 * stage it subscribes to the task's start, progress, error and finish signals and to the host's
 * change dispatcher. When the landscape changes, those subscriptions move to the new task. After
 * an error it either starts loadGuard's timed retry when the network is connected, or waits for a
 * NetworkMonitor change and resumes once connected. Most paths end in update(), which recomputes
 * the children's texts and visibility.
 */
package app.landscape

import locale.RtlConfig
import layout.BoxLayout
import network.NetworkMonitor
import device.DeviceFlags
import platform.Logger
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.ProgressBar
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.UiStage
import common.BuildConfig
import core.DebugLog
import util.RetryTimer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChange as LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * The layout is built from the host's stage, so the host must already have a stage at construction
 * or checkNotNull throws.
 */
open class LandscapePanel(private val landscapeHost: LandscapeContainer) : SkinnedContainer(LayoutContainer(createLayout(checkNotNull(landscapeHost.stage)))) {
    private var landscape: Landscape
    /**
     * When true, update() keeps the whole panel invisible whatever the label state; subclasses set
     * it.
     */
    protected var hidden = false
    /**
     * True exactly while tickListener is registered on NetworkMonitor.onChange; every add and
     * remove checks it so the listener is never added twice or removed when absent.
     */
    private var errorListening = false
    /**
     * Runs errorCheck; errorListener starts it only when connected, and startListener stops it
     * once the task starts again.
     */
    protected var loadGuard: RetryTimer
    private val progressBar: ProgressBar
    private val messageLabel: Button
    private val retryButton: Button

    // Called by loadGuard; retries loading while the content task has an error
    private val errorCheck = {
        if (landscape.contentTask.error != null) {
            resumeLoading(false)
        }
    }
    private val retryListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            loadGuard.reset()
            resumeLoading(true)
        }
    }
    private val startListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            if (loadGuard.isRunning()) {
                loadGuard.stop()
            }
            update()
        }
    }
    private val progressListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            val contentTask = landscape.contentTask
            // Example: 3 of 12 units gives 0.25, shown as 25; 0 of 0 gives NaN, which is replaced
            // by 0.
            var progress = contentTask.units.toFloat() / contentTask.totalUnits
            if (progress.isNaN()) {
                progress = 0f
            }
            progressBar.setProgress(progress * 100)
        }
    }
    private val errorListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            // Runs first so that an offline error registers tickListener before update() shows the
            // error.
            updateErrorListener()
            val contentTask = landscape.contentTask
            if (contentTask.error != null) {
                // An error without an error event is treated as an invalid state and throws here.
                if (contentTask.errorEvent == null) {
                    throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + contentTask.error + ", contentTask.isFinished()=" + contentTask.isFinished)
                }
                // Timed retries are only started when online; the offline case waits on
                // tickListener instead.
                if (NetworkMonitor.isConnected) {
                    loadGuard.start()
                }
            }
            update()
        }
    }
    private val finishListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            val contentTask = landscape.contentTask
            threadController.assertThread()
            loadGuard.reset()
            // Loading ended, so any pending wait for connectivity is dropped.
            if (errorListening) {
                errorListening = false
                NetworkMonitor.onChange.remove(tickListener)
            }
            // A cancelled task leaves the panel as it is, with no update().
            if (contentTask.isCancelled) {
                return
            }
            update()
        }
    }
    private val tickListener = object : EventDispatcher<Any> {
        override fun onEvent(event: Any) {
            val eventLoop = NetworkMonitor
            if (eventLoop.isConnected) {
                if (errorListening) {
                    errorListening = false
                    // The listener removes itself on the first connected notification, so it
                    // resumes loading at most once per registration.
                    eventLoop.onChange.remove(this)
                }
                val stage = checkNotNull(this@LandscapePanel.stage)
                // The resume is posted through the stage's threadController instead of running
                // inside the network callback.
                stage.threadController.post { resumeLoading(false) }
            }
        }
    }
    private val landscapeChangeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            // The cast throws if the dispatcher delivers any other event type.
            val e = event as LandscapeChangeEvent
            val oldValue = e.previous
            if (oldValue != null) {
                val oldContentTask = oldValue.contentTask
                // Detaching from the old task keeps its later signals from driving this panel.
                oldContentTask.onStartSignal.remove(startListener)
                oldContentTask.onProgressSignal.remove(progressListener)
                oldContentTask.onErrorSignal.remove(errorListener)
                oldContentTask.onFinishSignal.remove(finishListener)
                if (oldValue.haveContentTasks()) {
                    // Same call that doStageRemoved makes on a landscape this panel stops
                    // tracking.
                    oldValue.resumeContentTasks(false, true)
                }
            }

            // The change must carry a new landscape; a null current value throws.
            val newValue = checkNotNull(e.current)
            val contentTask = newValue.contentTask
            contentTask.onStartSignal.add(startListener)
            contentTask.onProgressSignal.add(progressListener)
            contentTask.onErrorSignal.add(errorListener)
            contentTask.onFinishSignal.add(finishListener)

            // Assigned after rewiring, so errorCheck and later handlers read the new task.
            landscape = newValue
            loadGuard.reset()
            // A new landscape whose task already failed is resumed at once with start set to true.
            if (contentTask.error != null) {
                resumeLoading(true)
            }
            update()
        }
    }

    init {
        name = "landscapePanel"

        val stage = checkNotNull(landscapeHost.stage)
        val uiManager = stage.uiManager
        val s = uiManager.scale
        val skin = checkNotNull(uiManager.skin)
        val content = checkNotNull(this.content)

        // Create message label
        val msgLabel = Button()
        msgLabel.name = "yo-transparent-button"
        msgLabel.setSkinMode("alpha")
        msgLabel.setLabelMode("color")
        // The label is a non-interactive Button used only to display text.
        msgLabel.setInteractive(false)
        msgLabel.init()
        val labelTextFormat = skin.smallFontStyle
        msgLabel.label.setFontStyle(labelTextFormat)
        msgLabel.setVisible(false)
        content.addChild(msgLabel)
        messageLabel = msgLabel

        // Create progress bar
        val pb = ProgressBar()
        pb.setColor(0xffffff)
        pb.setBackgroundColor(0xffffff)
        pb.setColorAlpha(0.8f)
        pb.setBackgroundAlpha(0.2f)
        pb.setHeight(8 * s)
        content.addChild(pb)
        progressBar = pb

        // Create retry button
        val rb = Button()
        rb.name = "yo-transparent-button"
        rb.setSkinMode("alpha")
        rb.setLabelMode("color")
        rb.init()
        rb.label.setFontStyle(labelTextFormat)
        rb.label.setText(RtlConfig.translate("Retry"))
        rb.setIconAlign(Button.ALIGN_LEFT)
        // The retry button is made focusable only on TV devices.
        if (DeviceFlags.isTv) {
            rb.setFocusable(true)
        }
        rb.pressFeedback = true
        rb.onTap.add(retryListener)
        val uiAtlas = CoreStage.threadInstance.uiAtlas
        rb.setIcon(uiAtlas.getTexture("reload"))
        val pivot = 0f * s
        rb.setPivotX(pivot)
        rb.setPivotY(pivot)
        // Minimum touch area is 44 by 44 scaled units, e.g. 88 by 88 at scale 2.
        rb.minTouchHeight = 44f * s
        rb.minTouchWidth = 44f * s
        rb.setVisible(false)
        content.addChild(rb)
        retryButton = rb

        // Initial landscape; later replacements arrive through landscapeChangeListener once the
        // panel is on stage.
        landscape = landscapeHost.landscape
        loadGuard = RetryTimer(errorCheck)
        loadGuard.name = "LandscapePanel, stage=" + stage.name
    }

    private fun resumeLoading(start: Boolean) {
        landscape.resumeContentTasks(true, start)
        update()
    }

    private fun updateErrorListener() {
        // Network waiting is wanted only for an error while offline; in every other case an
        // existing registration is removed.
        if (landscape.contentTask.error != null && !NetworkMonitor.isConnected) {
            if (!errorListening) {
                errorListening = true
                NetworkMonitor.onChange.add(tickListener)
            }
        } else if (errorListening) {
            errorListening = false
            NetworkMonitor.onChange.remove(tickListener)
        }
    }

    private fun update() {
        val contentTask = landscape.contentTask
        // This local shadows the field, so the name below comes from the host's landscape while
        // contentTask comes from the tracked one.
        val landscape = landscapeHost.landscape

        val stage = checkNotNull(landscapeHost.stage)
        val scale = stage.uiManager.scale

        val labelTf = checkNotNull(messageLabel.textField)
        // Keeps the text 10 scaled units from each screen edge.
        labelTf.setMaxWidth(DeviceFlags.screenWidth - 20 * scale)

        val error = contentTask.error
        val landscapeName = landscape.info?.let { it.getManifest().getName() }

        var isLabelVisible = true
        if (error != null) {
            var message = RtlConfig.translate("Landscape")
            if (landscapeName != null) {
                message += " \"${RtlConfig.translate(landscapeName)}\""
            }
            val errorMessage = error.userMessage
            // Example: with name N and user message M the label reads Landscape "N" and then M on
            // a second line; without M it reads Landscape "N" Error.
            message = if (errorMessage != null) {
                """
                    $message
                    ${RtlConfig.translate(errorMessage)}
                    """.trimIndent()
            } else {
                "$message ${RtlConfig.translate("Error")}"
            }
            messageLabel.setText(message)
        } else if (contentTask.isRunning) {
            val message = RtlConfig.translate("Loading landscape...")
            messageLabel.setText(message)
        } else {
            isLabelVisible = false
        }
        messageLabel.setVisible(isLabelVisible)

        // The bar shows only while loading with no error; an error hides it and shows the retry
        // button.
        val isProgressBarVisible = contentTask.isRunning && error == null
        progressBar.setVisible(isProgressBarVisible)

        var progress = contentTask.units.toFloat() / contentTask.totalUnits
        if (progress.isNaN()) {
            progress = 0f
        }
        progressBar.setProgress(progress * 100)

        val isRetryButtonVisible = error != null
        // Same consistency check as errorListener, but debug builds throw while release builds
        // only report the details with stack and log.
        if (error != null && contentTask.errorEvent == null) {
            val details = """
                    error=$error, contentTask.isFinished()=${contentTask.isFinished}, landscape=${this.landscape}, error.constructionStack...
                    ${DebugLog.formatStack(error.constructionStack)}
                    log...
                    ${Logger.dumpLog()}
                    """.trimIndent()

            if (BuildConfig.isDebug) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $details")
            } else {
                Logger.report("LandscapePanel, contentTask.getErrorEvent() is null", details)
            }
        }
        retryButton.setVisible(isRetryButtonVisible)

        // The panel is visible only when the label is; since an error always shows the label, the
        // retry button is never shown inside a hidden panel unless hidden is set.
        setVisible(if (hidden) false else isLabelVisible)

        // Invalidates and then applies the layout so the changed texts and visibilities are laid
        // out again.
        invalidate()
        apply()
    }

    override fun doDispose() {
        // Task signals are not removed here; doStageRemoved detaches them.
        loadGuard.dispose()
        if (errorListening) {
            errorListening = false
            NetworkMonitor.onChange.remove(tickListener)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateErrorListener()
        val contentTask = landscape.contentTask
        if (contentTask.error != null) {
            // A failed task that is still running is resumed; a failed task that is not running is
            // only logged.
            if (contentTask.isRunning) {
                resumeLoading(true)
            } else {
                Logger.warning("contentTask.getError() != null, but task not running, contentTask.getError()=" + contentTask.error)
            }
        }
        // Subscriptions are added only while on stage and undone in doStageRemoved.
        landscapeHost.changeDispatcher.add(landscapeChangeListener)
        contentTask.onStartSignal.add(startListener)
        contentTask.onProgressSignal.add(progressListener)
        contentTask.onErrorSignal.add(errorListener)
        contentTask.onFinishSignal.add(finishListener)
        // Starts hidden; update() then sets the real visibility.
        setVisible(false)
        update()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        landscapeHost.changeDispatcher.remove(landscapeChangeListener)
        val contentTask = landscape.contentTask
        contentTask.onStartSignal.remove(startListener)
        contentTask.onProgressSignal.remove(progressListener)
        contentTask.onErrorSignal.remove(errorListener)
        contentTask.onFinishSignal.remove(finishListener)
        // Stops the timed retry so errorCheck does not fire while off stage.
        if (loadGuard.isRunning()) {
            loadGuard.stop()
        }
        if (errorListening) {
            errorListening = false
            NetworkMonitor.onChange.remove(tickListener)
        }
        if (landscape.haveContentTasks()) {
            landscape.resumeContentTasks(false, true)
        }
    }

    companion object {
        private fun createLayout(stage: UiStage): BoxLayout {
            val s = stage.uiManager.scale
            return BoxLayout().also {
                it.setAlign(5)
                // The gap between children is 4 scaled units.
                it.setGap(4 * s)
            }
        }
    }
}
