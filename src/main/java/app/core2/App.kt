/*
 * Runs one screen's life around a GL landscape view: it preloads the content, then starts and
 * stops it as the host starts, stops, pauses and resumes, and keeps the shown location and
 * landscape in step with the location manager. requestPreload defers startPreload, which builds
 * the view, controllers, timers and sound and then runs a PreloadTask. When that task finishes,
 * onPreloadDone registers listeners and handles any pending interstitial, then posts afterPreload
 * to the GL thread. afterPreload applies the stop state, the landscape and the saved moment, then
 * fades out the wait screen, and readySignal is sent once the fade ends. The flags isPreloading,
 * isStopped, isPaused and isDisposing, together with the pending location and landscape tasks,
 * decide which steps run. Work moves between the main thread and threadController, and each posted
 * action that touches the view or model first checks isDisposing.
 */
package app.core2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.fragment.BaseFragment
import bitmap.BitmapManager
import control.AccelerometerController
import control.LocationTask
import controller.Controller
import m6.Action
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import platform.Platform
import data.DataController
import rs.lib.mp.thread.ThreadAssert as ThreadCheck
import geo.GeoLocator
import app.core.YoHost
import androidutil.IntentUtil
import app.landscape.organizer.MainFragment
import app.landscape.organizer.StartupArgs
import main.SavedMoment
import ads.GdprController
import permission.PermissionCallback
import main.MainController
import photo.PhotoController
import render.GlRenderer
import rs.lib.android.bitmap.RsBitmap
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import scene.GlModel
import shared.HostSettings
import sidebar.SidebarButtonView
import signal.Signal
import sound.SoundManager
import ads.NativeSplashOwner
import platform.Platform as SystemContext
import util.StringUtil
import rs.lib.mp.thread.ThreadController
import time.DelayedTimer
import time.TimeUtil
import ui.ViewController
import util.AppUtil
import util.InterstitialHistory
import util.LicenseState
import yo.app.view.ads.BannerController
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.gl.ui.screen.wait.WaitScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.repository.Options

/**
 * Subclasses supply permission requests, the sidebar and locations menus, and window opening;
 * clientItem is kept as given.
 */
@SuppressLint("RtlHardcoded")
abstract class App(context: Context, val clientItem: String) {
    /**
     * Flags in the companion are shared by every App instance.
     */
    companion object {
        @JvmField
        var debugLogging = false
        @JvmField
        var isTesting = false

        /**
         * Request current weather to reload itself every 5 seconds
         */
        private var weatherReloadEnabled = false

        /**
         * Resetting before starting makes the countdown begin again from the full 60 s.
         * resetToHomeTimer is lateinit and set in startPreload, so calling this earlier throws
         * UninitializedPropertyAccessException.
         */
        fun restartHomeTimer(app: App) {
            app.resetToHomeTimer.reset()
            app.resetToHomeTimer.start()
        }
    }

    var context: Context = context
        private set

    /**
     * Assigned in startPreload together with accelerometerController, view and the two reset
     * timers; reading any of them earlier throws.
     */
    lateinit var controller: Controller
        private set
    lateinit var soundManager: SoundManager
        private set
    /**
     * Non-null only from startPreload until afterPreload or dispose clears it.
     */
    private var preloadTask: PreloadTask? = null
    /**
     * Set true by requestPreload before startPreload even runs, and false again in afterPreload.
     * While it is true, openLandscape, atomicSelectLocation and selectLandscape throw, and
     * onStart/onStop leave the content alone.
     */
    var isPreloading = false
        private set
    /**
     * Stops startPreload from running twice, and tells dispose and isSurfaceReady whether the
     * lateinit members exist yet.
     */
    var isPreloadStarted = false
        private set
    /**
     * Set by onHostReady; until then, pause and resume leave high-accuracy geolocation alone.
     */
    private var hostReady = false
    @JvmField
    var stage: Stage? = null
    /**
     * Set through setInterstitialRequested; onPreloadDone acts on it, and only showInterstitial
     * clears it.
     */
    private var interstitialPending = false
    /**
     * At most one landscape opens at a time: openLandscape returns the running task for the same
     * id and cancels it for another id, and the task clears this field when it finishes.
     */
    private var openLandscapeTask: OpenLandscapeTask? = null
    /**
     * The most recent location load. While it is set, location changes and
     * selectLocationAndLandscape leave the landscape alone, because this task's finish updates it.
     */
    private var pendingLocationTask: LocationTask? = null
    /**
     * One-shot 60 s timer; when it fires, the moment goes back to live on the GL thread.
     */
    private lateinit var resetToLiveTimer: DelayedTimer
    /**
     * One-shot 60 s timer; when it fires, it dispatches resetToHomeSignal and selects "#home".
     */
    private lateinit var resetToHomeTimer: DelayedTimer
    lateinit var accelerometerController: AccelerometerController
    /**
     * Created on first use by the require… methods; dispose releases the banner and both
     * interstitial controllers.
     */
    private var dataController: DataController? = null
    private var photoController: PhotoController? = null
    private var bannerController: BannerController? = null
    var interstitialController: InterstitialController? = null
        private set
    private var nativeInterstitialController: NativeInterstitialController? = null
    var geoLocator: GeoLocator? = null

    /**
     * Count of native windows currently shown in front of the app.
     */
    var nativeWindowCounter = 0
        private set
    /**
     * Holds the 5 s weather reload loop once it is started, so reloadWeather never starts a second
     * one.
     */
    private var weatherRefreshTask: Runnable? = null
    @JvmField
    var pendingLocationId: String? = null
    /**
     * Becomes true on the main thread after afterPreload; resume refreshes stale weather only once
     * this is true.
     */
    var isContentVisible: Boolean = false
        private set
    /**
     * Set at the very start of dispose. Actions posted earlier may run after it, which is why they
     * check it first.
     */
    var isDisposing = false
        private set
    lateinit var fragment: BaseFragment
    lateinit var container: ViewGroup
    lateinit var glModel: GlModel
    lateinit var view: ViewController

    /**
     * Each lifecycle signal here is dispatched with null as its payload.
     */
    @JvmField
    val createdSignal = Signal<Any>()
    @JvmField
    val hostReadySignal = Signal<Any>()
    @JvmField
    val readySignal = Signal<Any>()
    @JvmField
    val contentStartSignal = Signal<Any>()
    @JvmField
    val startSignal = Signal<Any>()
    @JvmField
    val stopSignal = Signal<Any>()
    @JvmField
    val resumeSignal = Signal<Any>()
    @JvmField
    val pauseSignal = Signal<Any>()
    @JvmField
    val nativeWindowSignal = Signal<Any>()
    @JvmField
    val nativeWindowClosedSignal = Signal<Any>()
    @JvmField
    val spareSignal = Signal<Any>()
    /**
     * Dispatched only through requestReset.
     */
    private val resetSignal = Signal<Any>()
    @JvmField
    val resetToHomeSignal = Signal<Any>()
    @JvmField
    var extraSignal = Signal<Any>()
    /**
     * Its local day and time are applied to the moment after preload; a value of 0 means "not
     * saved" and leaves the moment's own value.
     */
    @JvmField
    var savedMoment = SavedMoment()

    /**
     * Activity role, 1 is the main activity.
     */
    var role = 1
    /**
     * Both flags start true, so the first onStart and resume log no "already" warning.
     */
    var isStopped: Boolean = true
        private set
    var isPaused: Boolean = true
        private set

    /**
     * Time until which the app stays in live mode after an intent, -1 when not set
     */
    private var liveUntilMs = -1L

    /**
     * Reports a stuck launch when it fires.
     */
    val idleTimer = DelayedTimer(60000L, 1)

    /**
     * The listener removes itself on its first tick, so a launch reports at most once. The session
     * count is set on the reporter before the report so that it travels with it, and some devices
     * and debug builds are not reported.
     */
    init {
        idleTimer.onTick.add(object : EventDispatcher<Event> {
            override fun onEvent(event: Event) {
                idleTimer.onTick.remove(this)
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                val skipDebug = manufacturer == "TrendMicro" || model == "vivo X9" || BuildConfig.isDebug
                if (!skipDebug) {
                    val counter = AppUtil.getActivitySessionCount()
                    ErrorReporter.reporter.setValue("activity session count", counter)
                    val error = IllegalStateException("Launch stuck")
                    ErrorReporter.reporter.report(error)
                }
            }
        })
        idleTimer.start()
    }

    /**
     * A cancelled preload, or one that finishes during dispose, ends here; only a normal finish
     * reaches onPreloadDone.
     */
    private val preloadFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (debugLogging) {
                DebugLog.log("App.onPreloadFinish()")
            }
            if (e.task.isCancelled) {
                if (debugLogging) {
                    DebugLog.log("App.onPreloadFinish(), cancelled")
                }
                return
            }
            if (isDisposing) return
            onPreloadDone()
        }
    }

    /**
     * Completion callback handed to both interstitial display paths; nothing has to happen after
     * they close.
     */
    private val noopTask = Runnable {
    }

    /**
     * Registered in afterPreload and removed in dispose. Only changes to home or info matter, and
     * the landscape update is posted to the main thread and skipped if disposal began meanwhile.
     */
    private val locationChangeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            if (isDisposing) return
            val delta = (event as DeltaEvent).delta as LocationDelta
            if (!delta.home && !delta.info) return
            if (pendingLocationTask == null) {
                SystemContext.getInstance().mainThread.post(object : Action {
                    override fun run() {
                        if (isDisposing) return
                        updateLandscape(false)
                    }
                })
            }
        }
    }

    /**
     * Registered in onPreloadDone; any settings change re-reads whether the accelerometer is
     * allowed.
     */
    private val settingsChangeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            updateAccelerometer()
        }
    }

    /**
     * When the wait screen's fade-out ends, readySignal is sent through firePreloadDone.
     */
    private val waitScreenCallback = object : WaitScreen.FinishCallback {
        override fun onFinish(isLocal: Boolean) {
            firePreloadDone()
        }
    }

    /**
     * Registered in onPreloadDone and removed in dispose.
     */
    private val licenseChangeListener = object : EventDispatcher<Any?> {
        override fun onEvent(event: Any?) {
            if (isDisposing) return
            onLicenseChange()
        }
    }

    /**
     * pendingLocationTask is cleared only when it is this task, so a cancelled older task never
     * clears a newer one. The main screen's location is selected and the event queue flushed before
     * the location is selected on the main thread (unless another has been selected since), where
     * the landscape then follows it. The "#home" id marks the selection as home.
     */
    private val locationLoadListener = object : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as LocationTask
            if (task == pendingLocationTask) {
                pendingLocationTask = null
            }
            // pendingLocationTask has already been cleared above, so a cancelled or failed load
            // still releases it but leaves the selection unchanged.
            if (task.isCancelled) return
            if (task.error != null) return
            val id = LocationId.normalizeId(task.locationId)
            glModel.location.select(id)
            val q = threadController
            q.eventQueue.flush()

            SystemContext.getInstance().mainThread.invokeLater {
                // A location selected since (its task pending or done) is followed by its own finish:
                // selecting this one again would start it anew, and the two would take turns for ever.
                if (isDisposing || pendingLocationTask != null || glModel.location.id != id) return@invokeLater
                val model = YoHost.getInstance().model
                val manager = model.locationManager
                // The id has already been normalized, so the "#home" comparison uses that
                // normalized form.
                val isHome = "#home" == id
                manager.selectLocation(id, isHome)
                manager.apply()
                updateLandscape(false)
            }
        }
    }

    /**
     * Subscribed by updateLandscape only while the landscape is "#random" and the app is resumed;
     * pause and dispose unsubscribe it.
     */
    private val randomLandscapeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            DebugLog.log("onRandomLandscapeChange(), currentId=" + YoHost.getInstance().landscapeManager.randomController.currentId)
            updateLandscape(false)
        }
    }

    private val shakeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            DebugLog.log("onShake()")
            val gl = threadController
            gl.post(object : Action {
                override fun run() {
                    if (isDisposing) return
                }
            })
        }
    }

    /**
     * threadController reads view.surfaceView, so nothing is posted before the surface exists.
     */
    private val resetToLiveListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            if (!isSurfaceReady()) return
            threadController.post(object : Action {
                override fun run() {
                    glModel.locationModel.momentController.goLive()
                }
            })
        }
    }

    /**
     * The signal goes out even when the surface isn't ready; only the switch to "#home" needs the
     * GL thread.
     */
    private val resetToHomeListener = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            DebugLog.log("onResetToHomeTick")
            resetToHomeSignal.dispatch(null)
            if (!isSurfaceReady()) return
            threadController.post(object : Action {
                override fun run() {
                    atomicSelectLocation("#home", false)
                }
            })
        }
    }

    /**
     * Clears the pending flag and records the request. An available native splash is shown instead
     * of the regular interstitial, and only the regular path records a display, which
     * isInterstitialTimeoutExpired later reads.
     */
    private fun showInterstitial() {
        InterstitialHistory.markRequested()
        interstitialPending = false
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashOwner
        if (owner.isAvailable()) {
            requireNativeInterstitialController().openDialog(noopTask)
            return
        }
        requireInterstitialController().showYoInterstitial(noopTask)
        InterstitialHistory.markDisplayed()
    }

    /**
     * A max age of -1 turns the refresh off, and an undefined download time skips it. Otherwise
     * the weather reloads only when its age exceeds the max age: with 600,000 ms, a download
     * 700,000 ms old reloads and one 500,000 ms old does not.
     */
    private fun refreshCurrentWeather() {
        val weatherController = YoHost.getInstance().remoteConfig.getWeatherMaxAgeMs("current")
        if (weatherController == -1L) {
            return
        }

        val cw = glModel.location.weather.current
        val now = TimeUtil.now()
        val downloadTime = cw.downloadGmt
        if (TimeUtil.isUndefined(downloadTime)) {
            return
        }
        val age = now - downloadTime
        if (weatherController >= age) {
            return
        }

        cw.loadWeather(false, true, false)
    }

    /**
     * The limit is read on the calling thread and handed to the weather controller on the GL
     * thread.
     */
    private fun updateLimitedDaysCount() {
        val limit = YoModel.licenseManager.getLimitedDaysCount()
        threadController.invokeLater {
            if (isDisposing) return@invokeLater
            glModel.locationModel.weatherController.setLimitedDaysCount(limit)
        }
    }

    /**
     * Same rule as refreshCurrentWeather, with the forecast's max age and its long-term download
     * time.
     */
    private fun refreshForecastWeather() {
        val weatherForecastController = YoHost.getInstance().remoteConfig.getWeatherMaxAgeMs("forecast")
        if (weatherForecastController == -1L) {
            return
        }

        val fw = glModel.location.weather.forecast
        val now = TimeUtil.now()
        val downloadTime = fw.downloadLongtermGmt
        if (TimeUtil.isUndefined(downloadTime)) {
            return
        }
        val age = now - downloadTime
        if (weatherForecastController >= age) {
            return
        }

        fw.loadWeather(false, true, false)
    }

    private fun updateAccelerometer() {
        accelerometerController.setAllowed(AppUtil.isAccelerometerEnabled())
    }

    /**
     * During the live window set by handleIntent, no stale weather is refreshed.
     */
    private fun refreshExpiredWeather() {
        if (liveUntilMs != -1L) return
        refreshCurrentWeather()
        refreshForecastWeather()
    }

    /**
     * The fade starts only after the next frame, so it follows a frame drawn with the landscape
     * that afterPreload has just set.
     */
    private fun fadeOutWaitScreen() {
        view.frameWatcher.onNextFrame(object : Action {
            override fun run() {
                if (isDisposing) return
                view.waitController.waitScreen.fadeOut(waitScreenCallback)
            }
        })
    }

    /**
     * Created on first call and kept until dispose.
     */
    private fun requireInterstitialController(): InterstitialController {
        var result = interstitialController
        if (result == null) {
            result = InterstitialController(this)
            interstitialController = result
        }
        return result
    }

    /**
     * The accelerometer is enabled and both reset timers are stopped, so neither fires while the
     * content runs. Then the renderer is unpaused and the surface resumed on this thread, and the
     * GL thread resumes the content and activates the model.
     */
    private fun startContent() {
        if (debugLogging) {
            DebugLog.log("App.startContent()")
        }
        accelerometerController.setEnabled(true)
        stopResetToLiveTimer()
        stopResetToHomeTimer()
        val t = view
        val content = t.stageView
        val stage = content.requireStage()
        val renderer = stage.renderer as GlRenderer
        renderer.setPaused(false)
        val thread = t.surfaceView
        thread.onResume()
        threadController.post(object : Action {
            override fun run() {
                if (isDisposing) return
                view.content.requestResume()
                glModel.setActive(true)
            }
        })
    }

    /**
     * A second call is reported, not thrown, and does nothing. view is built first because
     * threadController and isSurfaceReady read it; container and the onPreloadStart hook are set
     * before the PreloadTask starts.
     */
    private fun startPreload(root: ViewGroup) {
        if (debugLogging) {
            DebugLog.log("App.startPreload(), role=$role")
        }
        if (isPreloadStarted) {
            val error = IllegalStateException("startPreload() started for the second time, skipped")
            ErrorReporter.reporter.report(error)
            return
        }
        isPreloadStarted = true
        view = ViewController(this)

        controller = Controller(this)
        accelerometerController = AccelerometerController()
        resetToLiveTimer = DelayedTimer(60000L, 1)
        resetToLiveTimer.onTick.add(resetToLiveListener)
        resetToHomeTimer = DelayedTimer(60000L, 1)
        resetToHomeTimer.onTick.add(resetToHomeListener)

        soundManager = SoundManager(context, "sound")
        onPreloadStart()

        container = root

        val preloadTask = PreloadTask(this).apply {
            onFinishCallback = preloadFinishListener
            start()
        }
        this.preloadTask = preloadTask
    }

    /**
     * The content is paused on the GL thread first; then the main thread pauses the surface and
     * renderer, but only if the app is still paused by then, so a resume in between keeps them
     * running.
     */
    private fun stopContent() {
        if (debugLogging) {
            DebugLog.log("App.stopContent()")
        }
        accelerometerController.setEnabled(false)
        threadController.post(object : Action {
            override fun run() {
                if (isDisposing) return
                if (debugLogging) {
                    DebugLog.log("App.stopContent(), before requestPause()")
                }
                view.content.requestPause()
                glModel.setActive(false)
                SystemContext.getInstance().mainThread.post(object : Action {
                    override fun run() {
                        if (!isDisposing && isPaused) {
                            view.surfaceView.onPause()
                            (view.stageView.requireStage().renderer as GlRenderer).setPaused(true)
                        }
                    }
                })
            }
        })
    }

    private fun stopResetToHomeTimer() {
        resetToHomeTimer.stop()
    }

    /**
     * Called when preloading is finished or cancelled.
     */
    private fun afterPreload() {
        // Throws if dispose cleared the task before this posted call ran.
        val preloadTask = preloadTask ?: throw IllegalStateException("Required value was null.")
        val landscape = preloadTask.getLandscape()
        // A landscape without info stops the launch here, and its disposed and initialised state
        // goes into the message.
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialised}")
        }
        isPreloading = false
        val cancelled = preloadTask.isCancelled
        // The finish callback is detached before dispose, and the field is cleared whether or not
        // the task was cancelled.
        preloadTask.onFinishCallback = null
        preloadTask.dispose()
        this.preloadTask = null
        if (cancelled) {
            if (debugLogging) {
                DebugLog.log("App.afterPreload(), isPreloadCancelled")
            }
            return
        }

        // onStop and onStart skipped stopContent and startContent while preloading, so a stop that
        // happened during preload is applied here; otherwise the moment starts keeping live.
        if (isStopped) {
            stopContent()
        } else {
            glModel.setActive(true)
        }
        view.setLandscape(landscape)

        // The launch now counts as finished, so the stuck-launch report can no longer fire.
        idleTimer.stop()
        val moment = glModel.locationModel.moment
        val savedMoment = savedMoment
        val localDay = savedMoment.localDay
        val localTime = savedMoment.localTime
        // 0 means nothing was saved, so that part of the moment is left as is before apply().
        if (localDay != 0L) moment.setLocalDay(localDay)
        if (localTime != 0L) moment.setLocalTime(localTime)
        moment.apply()

        // Location changes are followed only from here, once the landscape is in place, and
        // pending events are flushed before the fade starts.
        glModel.location.onChange.add(locationChangeListener)
        threadController.eventQueue.flush()

        fadeOutWaitScreen()
        // Content counts as visible only on the main thread, after this GL step.
        SystemContext.getInstance().mainThread.post {
            onContentVisible()
        }
    }

    private fun stopResetToLiveTimer() {
        resetToLiveTimer.stop()
    }

    /**
     * Compares the wanted location with the one that is loading, or the selected one if none is
     * loading. If they differ, it loads the location, whose finish calls updateLandscape again. If
     * they match, it waits while a load is pending, then compares normalized landscape ids,
     * preferring the one being opened over the one shown. For example, shown "a" and wanted "b"
     * opens "b"; a reload-pending flag reopens even when both are the same.
     */
    private fun selectLocationAndLandscape(current: String?, normalizedCurrent: String, reloadPending: Boolean, force: Boolean) {
        val location = glModel.location
        val selectedId = location.id
        val deferredLocationId = if (pendingLocationTask != null) pendingLocationTask!!.locationId else selectedId
        val isPlaylistPlaying = StringUtil.equal(deferredLocationId, current)
        if (!isPlaylistPlaying) {
            atomicSelectLocation(current, force)
        } else {
            if (pendingLocationTask != null) {
                return
            }
            var runningWorkerLandscapeId = view.stageView.landscape.requireInfo().id
            if (openLandscapeTask != null) {
                runningWorkerLandscapeId = openLandscapeTask!!.landscapeId
            }
            val changed = if (reloadPending) true else LandscapeInfo.Companion.normalizeId(runningWorkerLandscapeId) != LandscapeInfo.Companion.normalizeId(normalizedCurrent)
            if (changed) {
                openLandscape(normalizedCurrent, force)
            }
        }
    }

    /**
     * Returns true when the interstitial should not be shown now.
     */
    private fun shouldSkipInterstitial(): Boolean {

        if (LicenseState.isUnlimited()) {
            return true
        }
        if (role == 1) {
            val activity = fragment as MainFragment
            if (StartupArgs.hasArgs(activity.requireActivity().intent)) {
                return true
            }
        }
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashOwner
        if (owner.isAvailable()) {
            return false
        }
        val lastCloseTime = InterstitialHistory.lastPurchaseOfferTime()
        val timeout = YoHost.getInstance().remoteConfig.getLong("psi_buy_unlimited_timeout_sec")
        if (!TimeUtil.isUndefined(lastCloseTime) && TimeUtil.now() < lastCloseTime + timeout * 1000L) {
            return true
        }

        return false
    }

    /**
     * Does nothing after dispose, so contentStartSignal never reaches a torn-down app.
     */
    private fun onContentVisible() {
        if (isDisposing) return
        isContentVisible = true
        contentStartSignal.dispatch(null)
    }

    private fun createBannerController() {
        val controller = BannerController(this)
        controller.start()
        bannerController = controller
    }

    /**
     * readySignal is always dispatched from the main thread, and never after dispose.
     */
    private fun firePreloadDone() {
        SystemContext.getInstance().mainThread.post {
            if (isDisposing) return@post
            readySignal.dispatch(null)
        }
    }

    /**
     * The limited days count is applied first; then the stage is redrawn on the GL thread.
     */
    private fun onLicenseChange() {
        updateLimitedDaysCount()

        val gl = threadController

        gl.post(object : Action {
            override fun run() {
                if (isDisposing) return
                view.stageView.invalidate()
            }
        })
    }

    protected open fun onPreloadStart() {
    }

    /**
     * Listeners and the accelerometer are set up first. Each version-gated digest discard runs at
     * most once because of its done flag, and both may run in the same launch. A pending
     * interstitial is shown only while started and resumed and not skipped; otherwise the flag
     * stays set.
     */
    private fun onPreloadDone() {
        updateLimitedDaysCount()
        val lm = YoModel.licenseManager
        lm.onChange.add(licenseChangeListener)
        val ac = accelerometerController
        ac.setEnabled(true)
        ac.onShake.add(shakeListener)
        ac.setAllowed(AppUtil.isAccelerometerEnabled())
        refreshExpiredWeather()
        if (AppUtil.getPreviousVersionCode() < 461) {
            if (!AppUtil.isDigestUpgradeDone()) {
                AppUtil.setDigestUpgradeDone()
                discardDigestsForAllLocations()
            }
        }
        if (AppUtil.getPreviousVersionCode() < 535) {
            if (!AppUtil.isRegionUpgradeDone()) {
                DebugLog.log("Upgrading regions")
                AppUtil.setRegionUpgradeDone()
                discardDigestsForAllLocations()
            }
        }
        updateAccelerometer()
        Options.read.onChange.add(settingsChangeListener)
        if (role == 1 && !LicenseState.isUnlimited()) {
            requireInterstitialController().start()
        }
        if (interstitialPending) {
            if (!isStopped && !isPaused) {
                if (!shouldSkipInterstitial()) {
                    showInterstitial()
                }
            }
        }
        // afterPreload has to run on the GL thread; if disposal has begun, only the idle timer is
        // stopped.
        threadController.post(object : Action {
            override fun run() {
                if (isDisposing) {
                    idleTimer.stop()
                    return
                }
                afterPreload()
            }
        })
        updateLandscape(false)
    }

    private fun releaseHighAccuracy() {
        val geoLocationMonitor = YoHost.getInstance().model.locationManager.geoLocationMonitor
        geoLocationMonitor.releaseHighAccuracy()
    }

    private fun requestHighAccuracy() {
        val geoLocationMonitor = YoHost.getInstance().model.locationManager.geoLocationMonitor
        geoLocationMonitor.requestHighAccuracy()
    }

    /**
     * Discards the digest of every stored location, then applies the collection once.
     */
    private fun discardDigestsForAllLocations() {
        DebugLog.log("App.discardDigestsForAllLocations()...")
        for (entry in LocationInfoCollection.getMap().entries) {
            val location = entry.value
            val info = location.serverInfo
            DebugLog.log("digest discarded: " + info.id + ", " + info.name)
            info.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    /**
     * isDisposing is set first so queued actions return early. If preload never started, the
     * lateinit members are unset and nothing more is released. The GL model is torn down only when
     * the surface exists, and each task and controller is cancelled or disposed and its field
     * cleared.
     */
    open fun dispose() {
        if (debugLogging) DebugLog.log("App.dispose(), this=$this")
        isDisposing = true
        idleTimer.stop()
        if (!isPreloadStarted) return

        if (isSurfaceReady()) {
            view.surfaceView.threadController.markDisposed()
            glModel.location.onChange.remove(locationChangeListener)
            glModel.dispose()
        }
        preloadTask?.cancel()
        preloadTask = null

        resetToLiveTimer.onTick.remove(resetToLiveListener)
        resetToLiveTimer.stop()
        resetToHomeTimer.onTick.remove(resetToHomeListener)
        resetToHomeTimer.stop()
        pendingLocationTask?.cancel()
        pendingLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        geoLocator?.dispose()
        geoLocator = null

        bannerController?.dispose(); bannerController = null

        interstitialController?.dispose(); interstitialController = null

        nativeInterstitialController?.dispose(); nativeInterstitialController = null

        accelerometerController.onShake.removeListener(shakeListener)
        accelerometerController.setEnabled(false)
        YoModel.licenseManager.onChange.remove(licenseChangeListener)
        val randomLandscapeManager = YoHost.getInstance().landscapeManager.randomController
        if (randomLandscapeManager.changeEvent.hasListener(randomLandscapeListener)) {
            randomLandscapeManager.changeEvent.remove(randomLandscapeListener)
        }
        if (Options.read.onChange.contains(settingsChangeListener)) {
            Options.read.onChange.removeListener(settingsChangeListener)
        }
        soundManager.dispose()
        controller.dispose()
        if (view.uiHost != null) {
            val dialog = view.requireUiHost().uiManager.currentDialog
            dialog?.dispose()
        }
        view.dispose()
        stage?.dispose()
        stage = null

        // In development builds, the leak check is posted so it runs after the releases above, and
        // it reports bitmaps or pixel buffers still held.
        Platform.getInstance().post {
            if (BuildConfig.isDevelopment && YoHost.isCreated()) {
                if (BitmapManager.hasItems()) {
                    val text = """
    BitmapManager...
    ${BitmapManager.dump()}
    """.trimIndent()
                    DebugLog.log(text)
                    ErrorReporter.reporter.setString("items", BitmapManager.dump())
                    DebugLog.warn("App.dispose() Items left in BitmapManager")
                }
                if (RsBitmap.pixelBufferCount > 0L) {
                    val value = RsBitmap.Companion
                    val text = """
    RsBitmap.keys...
    ${value.dumpKeys()}
    """.trimIndent()

                    DebugLog.log(text)
                    ErrorReporter.reporter.setString("buffers", value.dumpKeys())
                    DebugLog.warn("App.dispose() Pixel buffers left in memory.")
                }
            }
        }
    }

    /**
     * isPreloading is set at once, but startPreload runs only after two nested posts to the
     * platform, and not at all if dispose came first.
     */
    fun requestPreload(container: ViewGroup) {
        isPreloading = true
        Platform.getInstance().post {
            Platform.getInstance().post {
                if (!isDisposing) {
                    startPreload(container)
                }
            }
        }
    }

    /**
     * Casts fragment to MainFragment, so it throws ClassCastException for any other fragment.
     */
    fun requireNativeInterstitialController(): NativeInterstitialController {
        val content = fragment as MainFragment
        var result = nativeInterstitialController
        if (result == null) {
            result = NativeInterstitialController(content)
            nativeInterstitialController = result
        }
        return result
    }

    val activity: Activity
        get() = fragment.requireActivity()

    fun requireDataController(): DataController {
        var result = dataController
        if (result == null) {
            result = DataController(this)
            dataController = result
        }
        return result
    }

    fun requirePhotoController(): PhotoController {
        var result = photoController
        if (result == null) {
            result = PhotoController(this)
            photoController = result
        }
        return result
    }

    /**
     * Works only from a counter of 0; otherwise the value is reported and it throws. One
     * requestPause is posted per restored window, the same as beforeNativeWindowOpen does for each
     * window it opens.
     */
    fun restoreNativeWindowCounter(count: Int) {
        val current = nativeWindowCounter
        if (current != 0) {
            ErrorReporter.reporter.setValue("myNativeWindowCounter", current)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = count
        nativeWindowSignal.dispatch(null)
        threadController.post(object : Action {
            override fun run() {
                DebugLog.log("requesting pause, count=$count")
                var i = 0
                while (i < count) {
                    i++
                    view.content.requestPause()
                }
            }
        })
    }

    /**
     * Reads view, so it can be used only after startPreload.
     */
    val threadController: ThreadController
        get() = view.surfaceView.threadController

    fun setInterstitialRequested(pending: Boolean) {
        interstitialPending = pending
    }

    val momentController: MomentController
        get() = glModel.locationModel.momentController

    /**
     * Reset before start, so the 60 s countdown begins again in full.
     */
    fun restartResetToLiveTimer() {
        resetToLiveTimer.reset()
        resetToLiveTimer.start()
    }

    /**
     * Throws during preload. For the id already opening, it returns that task; otherwise it
     * cancels the running task and starts a new one through the wait controller.
     */
    fun openLandscape(landscapeId: String, force: Boolean): OpenLandscapeTask {
        if (isPreloading) {
            throw IllegalStateException("still preloading")
        }

        val task = openLandscapeTask
        if (task != null) {
            if (StringUtil.equal(task.landscapeId, landscapeId)) {
                return task
            }
            task.cancel()
        }
        val content = view.content
        val thread = content.landscapeContainer
        val task1 = OpenLandscapeTask(thread, landscapeId)
        task1.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                task1.dispose()
                openLandscapeTask = null
            }
        }
        view.waitController.runTask(task1, force)
        openLandscapeTask = task1
        return task1
    }

    /**
     * Throws when the location has no main id yet; otherwise it reloads the current weather and
     * the forecast. When the companion flag is on, the current weather also reloads every 5 s on
     * the GL thread, and the loop is started at most once.
     */
    fun reloadWeather() {
        val location = glModel.location
        val locationId = location.mainId
        if (locationId == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=$isDisposing")
        }

        val weather = location.weather
        weather.current.loadWeather(true)
        weather.forecast.loadWeather(true)
        if (weatherReloadEnabled && weatherRefreshTask == null) {
            weatherRefreshTask = object : Runnable {
                override fun run() {
                    weather.current.loadWeather(true)
                    threadController.postDelayed({ this.run() }, 5000L)
                }
            }.also { it.run() }
        }
    }

    /**
     * Must run on the GL thread. A null id is logged and skipped, and the id already selected does
     * nothing. An older pending task is cancelled before it is replaced, so its finish leaves the
     * new one in place; the progress page is reset here and shows the id on the main thread.
     */
    fun atomicSelectLocation(locationId: String?, force: Boolean) {
        threadController.assertThread()
        if (isPreloading) {
            throw IllegalStateException("still preloading")
        }

        if (locationId == null) {
            DebugLog.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        if (StringUtil.equal(locationId, glModel.location.id)) return

        val t = view
        val thread = t.content.landscapeContainer
        val task = LocationTask(thread, locationId)
        pendingLocationTask?.cancel()
        pendingLocationTask = task
        task.onFinishCallback = locationLoadListener
        val progress = t.waitController.waitScreen.requestProgressPage()
        progress.resetLocation()
        SystemContext.getInstance().mainThread.invokeLater {
            if (isDisposing) return@invokeLater
            progress.selectLocation(locationId)
        }
        t.waitController.runTask(task, force)
    }

    /**
     * Only dispatches resetSignal.
     */
    fun requestReset() {
        resetSignal.dispatch(null)
    }

    /**
     * Every intent clears the live window first, so only a live intent opens one: now = 2,000,000
     * ms gives 2,300,000 ms.
     */
    fun handleIntent(intent: Intent) {
        liveUntilMs = -1
        if (IntentUtil.isLiveIntent(intent)) {
            liveUntilMs = TimeUtil.now() + 5 * 60000
        }
    }

    /**
     * False before startPreload, because view is not assigned yet.
     */
    fun isSurfaceReady(): Boolean {
        if (!isPreloadStarted) return false
        return view.surfaceView.isSurfaceCreated
    }

    val isNativeWindowOpen: Boolean
        get() = nativeWindowCounter > 0

    /**
     * True when nothing has been displayed yet. With a timeout of 600 s and the last display at
     * 1,000,000 ms, it becomes true after 1,600,000 ms.
     */
    fun isInterstitialTimeoutExpired(): Boolean {
        val resultControllerValue = YoHost.getInstance().remoteConfig
        val nowMs = TimeUtil.now()
        val displayTimeoutSec = resultControllerValue.getLong("psi_display_timeout_sec")
        val previousActivityCloseTime = InterstitialHistory.lastDisplayTime()

        return TimeUtil.isUndefined(previousActivityCloseTime) || nowMs > previousActivityCloseTime + displayTimeoutSec * 1000
    }

    fun onCreate() {
        if (debugLogging) {
            DebugLog.log("App.onCreate()")
        }
    }

    fun startBanner() {
        createBannerController()
    }

    /**
     * Must run on the main thread. A close without a matching open drives the counter to -1, which
     * is reported and reset to 0. The signal goes out even when the surface isn't ready; content
     * resumes on the GL thread only when requested.
     */
    @JvmOverloads
    fun afterNativeWindowClosed(shouldRequestContent: Boolean = true) {
        if (debugLogging) {
            DebugLog.log("App.afterNativeWindowClosed(), nativeWindowCounter=$nativeWindowCounter")
        }
        SystemContext.getInstance().mainThread.assertThread()
        val counter = nativeWindowCounter - 1
        nativeWindowCounter = counter
        if (counter < 0) {
            val reporter = ErrorReporter.reporter
            reporter.setInt("nativeWindowCounter", counter)
            reporter.report(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowClosedSignal.dispatch(null)
        if (!isSurfaceReady()) return
        threadController.post(object : Action {
            override fun run() {
                if (shouldRequestContent) {
                    view.content.requestResume()
                }
            }
        })
    }

    /**
     * Called before a native window is shown in front of the app.
     */
    @JvmOverloads
    fun beforeNativeWindowOpen(b: Boolean = true) {
        if (debugLogging) {
            DebugLog.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=$nativeWindowCounter")
        }

        SystemContext.getInstance().mainThread.assertThread()

        // The counter rises on the main thread before the pause is posted, so isNativeWindowOpen
        // is already true when nativeWindowSignal goes out.
        nativeWindowCounter++
        nativeWindowSignal.dispatch(null)

        threadController.post(object : Action {
            override fun run() {
                if (debugLogging) {
                    DebugLog.log("App.beforeNativeWindowOpen(), before requestPause()")
                }
                // Disposal checked on the GL thread; the pause is requested only when b is true.
                if (isDisposing) return
                if (b) view.content.requestPause()
            }
        })
    }

    /**
     * A resume that came before this point skipped high accuracy, so it is requested here if the
     * app is already resumed.
     */
    fun onHostReady() {
        if (debugLogging) {
            DebugLog.log("App.onHostReady()")
        }
        hostReady = true
        hostReadySignal.dispatch(null)
        if (!isPaused) {
            requestHighAccuracy()
        }
    }

    /**
     * A repeated pause logs a warning and returns without dispatching again. The first pause
     * releases high accuracy once the host is ready and stops following random landscape changes.
     */
    fun pause() {
        if (debugLogging) {
            DebugLog.log("App.pause()")
        }
        if (isPaused) {
            DebugLog.warn("App.pause(), already paused")
            return
        }
        isPaused = true
        pauseSignal.dispatch(null)
        if (hostReady) {
            releaseHighAccuracy()
        }

        val randomLandscapeManager = YoHost.getInstance().landscapeManager.randomController
        if (randomLandscapeManager.changeEvent.hasListener(randomLandscapeListener)) {
            randomLandscapeManager.changeEvent.remove(randomLandscapeListener)
        }
    }

    /**
     * Reads the selected location and its landscape id on the calling thread. "#random" is
     * followed only while resumed. The reload-pending flag is cleared here so it acts just once,
     * and the selection is applied on the GL thread only if the surface exists; test builds skip
     * all of this.
     */
    fun updateLandscape(forceContent: Boolean) {
        if (BuildConfig.isUnitTest || BuildConfig.isTest) return
        val locationMonitor = YoHost.getInstance().model
        val mainLocationInfo = locationMonitor.locationManager
        val landscapeOriginId = mainLocationInfo.selectedId
        val controller = YoHost.getInstance().landscapeManager
        val landscapeId = controller.findLandscapeIdForLocationId(landscapeOriginId)
        val room = controller.randomController
        val isRandomLandscapeOnChangeSubscribed = room.changeEvent.hasListener(randomLandscapeListener)
        if ("#random" == landscapeId && !isPaused) {
            if (!isRandomLandscapeOnChangeSubscribed) {
                room.changeEvent.add(randomLandscapeListener)
            }
            room.resolveCurrentId()
        } else if (isRandomLandscapeOnChangeSubscribed) {
            room.changeEvent.remove(randomLandscapeListener)
        }
        val resolvedId = controller.resolveRandomId(landscapeId)
        var reloadPending = false
        val info = LandscapeInfoCollection.get(resolvedId)
        if (info != null) {
            reloadPending = info.isReloadPending
            if (reloadPending) {
                info.isReloadPending = false
            }
        }
        if (isSurfaceReady()) {
            threadController.invokeLater {
                if (isDisposing) return@invokeLater
                selectLocationAndLandscape(landscapeOriginId, resolvedId, reloadPending, forceContent)
            }
        }
    }

    /**
     * Must run on the main thread and throws during preload. Content ids are rejected unless host
     * settings allow them. The choice is stored on the location, and native ids are recorded,
     * before the landscape opens on the GL thread.
     */
    fun selectLandscape(locationId: String?, force: Boolean) {
        ThreadCheck.assertMainThread()
        if (isPreloading) {
            throw IllegalStateException("still preloading")
        }
        if (locationId == null) return

        if (!HostSettings.allowContentLandscape) {
            val isContentId = locationId.startsWith("content")
            if (isContentId) {
                throw IllegalArgumentException("content landscape is NOT supported at this level")
            }
        }

        val q = glModel.location
        q.mainSelectLandscape(locationId)
        if (NativeLandscapeIds.isNative(locationId)) {
            AppUtil.onNativeLandscapeSelected(locationId)
        }

        threadController.post(object : Action {
            override fun run() {
                if (isDisposing) return
                openLandscape(locationId, force)
            }
        })
    }

    /**
     * Unlike pause, a repeated resume only warns and still runs. An expired live window is cleared
     * before high accuracy is requested, the landscape updates only after preload, and weather
     * refreshes only once content is visible.
     */
    fun resume() {
        if (debugLogging) {
            DebugLog.log("App.resume(), myIsPreloadig=$isPreloading")
        }
        if (!isPaused) {
            DebugLog.warn("App.resume(), already resumed")
        }
        isPaused = false
        resumeSignal.dispatch(null)
        if (liveUntilMs != -1L && TimeUtil.now() > liveUntilMs) {
            liveUntilMs = -1
        }
        if (hostReady) {
            requestHighAccuracy()
        }
        if (!isPreloading) {
            updateLandscape(false)
        }
        if (isContentVisible) {
            refreshExpiredWeather()
        }
    }

    /**
     * While the preload task is running, the stuck-launch timer restarts from zero; content starts
     * only once preload is over and if the app is not disposing.
     */
    fun onStart() {
        if (debugLogging) {
            DebugLog.log("App.onStart()")
        }
        if (!isStopped) {
            DebugLog.warn("App.onStart(), already started")
        }
        isStopped = false
        startSignal.dispatch(null)
        val task = preloadTask
        if (task != null) {
            if (task.isRunning) {
                idleTimer.reset()
                idleTimer.start()
            }
        }
        if (!isPreloading) {
            if (!isDisposing) startContent()
        }
    }

    /**
     * The stuck-launch timer stops with the screen. Content is stopped only after preload;
     * afterPreload applies a stop that happened during preload.
     */
    fun onStop() {
        if (debugLogging) {
            DebugLog.log("App.onStop()")
        }
        if (isStopped) {
            DebugLog.warn("App.onStop(), already stopped")
        }
        isStopped = true
        stopSignal.dispatch(null)
        idleTimer.stop()
        if (!isPreloading) {
            if (!isDisposing) stopContent()
        }
    }

    // What the preload, the HUD and the main screen read of the app.
    @JvmField
    val startOptions = StartOptions()
    var gdprController: GdprController? = null
    var isSplashAdAllowed = true
    var splashAdRequested = false
    var tutorialResult: Any? = null
    val launchTimer = Stopwatch()
    var isLaunchMeasured = false
    /** Given to the renderer in GL-debug builds. */
    var glErrorHandler: Any? = null

    open fun onPreloadTasksAdded() {}

    open fun onGdprDone() {}

    open fun onWaitScreenShown() {}

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    /**
     * Returns null when fragment is unset or isn't a MainFragment, instead of throwing.
     */
    fun getMainFragment(): MainFragment? = if (this::fragment.isInitialized) fragment as? MainFragment else null

    fun getLandscapeContainer() = view.content.landscapeContainer

    /**
     * True while preloading or while a landscape or location task is pending.
     */
    fun isBusy(): Boolean = isPreloading || openLandscapeTask != null || pendingLocationTask != null

    open fun getHost(): MainController? = null

    abstract fun showSidebarMenu(sidebarButtonView: SidebarButtonView)

    abstract fun showLocationsMenu(
        locationIds: Array<String>,
        sidebarButtonView: SidebarButtonView
    )

    abstract fun openWindow(windowId: Int)

    /**
     * Created on first access and kept for the life of this App.
     */
    val videoCapture by lazy { data.VideoCapture(this) }
}
