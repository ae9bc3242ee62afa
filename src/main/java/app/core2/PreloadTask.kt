package app.core2

import android.view.ViewGroup
import android.widget.RelativeLayout
import bd.LandscapeContext
import permission.PermissionCallback
import c6.IntentLauncher
import scene.GlModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import d7.SplashAds
import time.TimeUtil
import app.landscape.organizer.StartupArgs
import app.ui.theme.DefaultUiTheme as AppTheme
import app.ui.theme.WaitScreenController
import java.util.HashMap
import app.core.YoHost
import m6.Action
import common.Analytics
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import platform.Platform
import device.DeviceFlags
import platform.Logger
import platform.Platform as ThreadHub
import o6.Diagnostics
import app.font.GlyphFontManager
import ads.AdsFactory
import ads.NativeSplashOwner as PsiOwner
import pc.PsiTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.TutorialTask
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import s9.AppModel
import util.StringUtil
import settings.Prefs
import u8.UiBridge
import y5.Permissions
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.core.AtlasLoadTask
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Composite startup task whose children are the steps of launching the app. doInit adds a
 * host-ready gate and waits for the model. runHostReady then adds the GL surface watcher, picks
 * the start location and adds consent and ad work. When the surface exists, a nested glPreloadTask
 * loads textures, the UI atlas and then the landscape. The landscape step needs both the surface
 * and a chosen location, and whichever arrives last calls onGlLocationKnown. Callbacks check
 * isFinished or isCancelled because they can fire after the preload has ended.
 */
class PreloadTask(val app: App) : CompositeTask() {
    /**
     * Added and started in doInit and marked done only at the end of runHostReady, after every
     * other startup child has been queued.
     */
    private lateinit var hostReadyTask: CallbackTask
    /**
     * Set in addSurfaceTask and cleared to null once the surface-created handler marks it done, so
     * a null value also flags a repeated surface-created call.
     */
    private var surfaceCreatedTask: Task? = null
    /**
     * Assigned only inside surfaceCreatedListener; reading it earlier throws
     * UninitializedPropertyAccessException, and loadLandscape also requires it to be running.
     */
    lateinit var glPreloadTask: CompositeTask
    /**
     * Kept open inside glPreloadTask until onLandscapeTasksDone has queued the landscape load, so
     * glPreloadTask cannot end before a location is selected in the GL model.
     */
    lateinit var glLocationKnownTask: CallbackTask
    lateinit var uiLoadTask: AtlasLoadTask
    /**
     * Set by loadLandscapeForLocation; onUiLoaded checks isInitialized because the UI atlas can
     * finish before any location is chosen.
     */
    lateinit var locationId: String
    /**
     * Becomes true in loadLandscapeForLocation; the surface listener reads it through
     * isLandscapeSelected to continue at once when the location was picked before the surface
     * existed.
     */
    private var landscapeSelected = false
    @JvmField
    var locationDetecting: Boolean = false
    /**
     * Initialized only when createLocationDetectComposite decides to ask for location permission;
     * touched only on that path.
     */
    private lateinit var firstLocationPermissionTask: CallbackTask
    /**
     * Both the surface listener and loadLandscapeForLocation can reach onGlLocationKnown, so this
     * flag lets only the first call proceed.
     */
    private var glLocationKnownCalled: Boolean = false
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Recreated on each loadLandscapeForLocation call and marked done on the main thread by
     * LandscapeLoadCallback once the landscape load finishes, whatever its outcome.
     */
    private lateinit var mainLoadLandscapeTask: CallbackTask
    /**
     * Landscape id after "#random" has been resolved to a concrete landscape; passed to
     * loadLandscape from onLandscapeTasksDone.
     */
    lateinit var landscapeId: String

    init {
        setName("MainActivity.preload task")
    }


    /**
     * Finish handler for a landscape load. It marks the landscape as loaded only when launchView
     * is true and the load succeeded, so the call from onLandscapeTasksDone, which passes false,
     * always stores false. It then closes mainLoadLandscapeTask on the main thread and disposes
     * the load task.
     */
    class LandscapeLoadCallback(private val loadTask: LandscapeTask, private val landscapeContext: LandscapeContext, private val launchView: Boolean, private val preloadTask: PreloadTask) : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val success = loadTask.isSuccess
            landscapeContext.isLandscapeLoaded = launchView && success
            ThreadHub.getInstance().mainThread.post {
                // The post may run after the preload has ended; in that case the watcher is left
                // alone.
                if (preloadTask.isFinished) return@post
                preloadTask.mainLoadLandscapeTask.done()
            }
            // Disposed only after isSuccess has been read at the top of onFinish.
            loadTask.dispose()
        }
    }

    /**
     * Order matters: every child is added before hostReadyTask is marked done, so the composite
     * never reaches a state with no open child in between.
     */
    private fun runHostReady() {
        addSurfaceTask()
        resolveStartLocation()
        addSplashTasks()
        app.onPreloadTasksAdded()

        hostReadyTask.done()
    }

    /**
     * Creates a GDPR controller for free builds when the remote flag "support_gdpr" is set. Ad
     * work runs only for free, non-trial, non-ad-free builds outside screenshot, auto-test and
     * test runs. The psi task is added only for role 1 with the remote switch on, no local
     * opt-out, splash allowed, no startup arguments and splash ads available.
     */
    private fun addSplashTasks() {
        val startOptions = app.startOptions
        val remoteConfig = YoHost.getInstance().remoteConfig
        if (YoModel.isFree && remoteConfig.getBooleanParameter("support_gdpr")) {
            val controller = AdsFactory.instance.createGdprController()
            app.gdprController = controller
        }
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree() && !licenseManager.isTrial && !BuildConfig.isScreenshotMode && !BuildConfig.isAutoTest && !AppModel.isAdFree && !DeviceFlags.isTestRun) {
            if (app.role == 1 && remoteConfig.isPsiEnabled() && !Prefs.isPsiDisabled() && startOptions.splashAllowed) {
                val intent = app.activity.intent
                if (!StartupArgs.hasArgs(intent) && SplashAds.isAvailable() && app.isSplashAdAllowed) {
                    app.splashAdRequested = true
                    val loadTimeoutSec = remoteConfig.getLongParameter("psi_load_timeout_sec")
                    val psi = PsiTask(YoModel.ad.nativeSplashOwner as PsiOwner)
                    psi.setName("psi")
                    // The remote timeout is in seconds, so for example 8 becomes 8000 ms.
                    psi.timeoutMs = loadTimeoutSec * 1000
                    add(psi, true)
                }
            }
            val gdprController = app.gdprController
            if (gdprController != null) {
                // The GDPR task is started on its own and not added to this composite, so the
                // preload does not wait for it; its end is reported through
                // gdprTaskFinishListener.
                gdprController.prepare()
                val gdprTask = gdprController.createTask()
                gdprTask.onFinishCallback = gdprTaskFinishListener
                gdprTask.start()
            } else {
                // Without a controller, consent is reported as done at once; this call and the
                // listener are both reached only inside the licence branch above.
                app.onGdprDone()
            }
        }
    }

    /**
     * Does nothing if the app no longer holds a controller. Otherwise it logs the task's run time
     * in seconds, e.g. 2500 ms after start gives 2.5, and reports consent as done.
     */
    private val gdprTaskFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (app.gdprController == null) return
            val task = e.task
            Logger.info("gdprTaskSec=" + (TimeUtil.currentTimeMs() - task.startMs) / 1000.0f)
            app.onGdprDone()
        }
    }

    /**
     * A build value of -1 keeps MATCH_PARENT; for example surfaceWidth 720 with surfaceHeight -1
     * gives a 720-pixel-wide view that fills the container's height.
     */
    private fun addSurfaceTask() {
        val rp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val width = BuildConfig.surfaceWidth
        if (width != -1) {
            rp.width = width
        }
        val height = BuildConfig.surfaceHeight
        if (height != -1) {
            rp.height = height
        }

        val surfaceView = app.view.surfaceView
        if (BuildConfig.debugGl) {
            surfaceView.renderer.setErrorHandler(app.glErrorHandler)
            surfaceView.setDebugFlags(3)
        }
        app.container.addView(surfaceView, rp)
        // Started before it is added, and it stays open until the surface listener marks it done
        // on the main thread.
        val task = CallbackTask()
        task.setName("Surface Created")
        task.start()
        add(task)
        surfaceCreatedTask = task

        // Registered after the view is attached; doFinish removes it if the surface was never
        // created.
        surfaceView.onSurfaceCreated.add(surfaceCreatedListener)
    }

    /**
     * Runs when the GL surface is created. It builds the GL model, the UI bridge and the wait
     * screen, removes itself so it fires only once, and creates glPreloadTask with three children:
     * the location gate, core textures and the UI atlas.
     */
    private val surfaceCreatedListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            if (App.debugLogging) {
                DebugLog.log("App.onGLSurfaceCreated()")
            }
            DebugLog.log(Diagnostics.getReport())
            app.glModel = GlModel(app)
            val glContext = app.view
            glContext.surfaceView.onSurfaceCreated.remove(this)
            val stage = glContext.stage
            stage.name = "App stage"
            stage.setBackgroundColor(0x117eb1)
            glContext.uiBridge = UiBridge(app)
            val waitController = WaitScreenController(glContext.renderer)
            waitController.name = "WaitScreenController.App"
            glContext.waitController = waitController
            val waitStage = waitController.waitScreen
            stage.addChild(waitStage)
            waitStage.setVisible(true)
            waitController.start()

            glPreloadTask = CompositeTask()
            glPreloadTask.setName("App.glPreloadTask")

            glLocationKnownTask = CallbackTask()
            glLocationKnownTask.setName("App.myLocationKnownTask")
            glPreloadTask.add(glLocationKnownTask)
            // Started right away so glPreloadTask keeps an open child until onLandscapeTasksDone
            // marks it done.
            glLocationKnownTask.start()

            val texturesTask = CoreStage.threadInstance.coreTexturesRepo.createLoadTask(app.view.renderer)
            glPreloadTask.add(texturesTask)

            uiLoadTask = createUiLoadTask()
            uiLoadTask.onFinishCallback = uiLoadFinishListener
            glPreloadTask.add(uiLoadTask)

            add(glPreloadTask)

            // If a location was chosen before the surface existed, continue now. Otherwise
            // loadLandscapeForLocation calls onGlLocationKnown later, once it sees the surface is
            // ready.
            if (isLandscapeSelected()) onGlLocationKnown()
            // Posted to the main thread; a null surfaceCreatedTask means this already ran once,
            // and a cancelled preload leaves the watcher alone.
            Platform.getMainThread().post {
                if (surfaceCreatedTask == null) {
                    Logger.warn("App.onGLSurfaceCreated() called for the second time")
                    return@post
                }
                if (isCancelled) return@post
                surfaceCreatedTask?.done()
                surfaceCreatedTask = null
            }
        }
    }

    /**
     * Continues to onUiLoaded only when the preload is still running and the atlas task ended
     * without cancellation or error.
     */
    private val uiLoadFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task
            if (!isFinished && !task.isCancelled && task.error == null) {
                onUiLoaded()
            }
        }
    }

    /**
     * Picks the start location. An explicit start id is downloaded or looked up. "#home" with no
     * fixed home id starts detection. Any other selection loads its landscape directly. After
     * that, if the last exit was more than 120000 ms ago, for example 150000 ms, "#home" is
     * selected again, but the landscape already requested for the previous selection is kept.
     */
    private fun resolveStartLocation() {
        val locationManager = YoHost.getInstance().model.locationManager
        val app = app
        val startLocationId = app.startOptions.startLocationId
        if (startLocationId != null) {
            downloadLocationInfo(startLocationId)
            return
        }
        // Role 2 always starts at the home location.
        if (app.role == 2) {
            locationManager.selectLocation("#home", true)
        }
        val selectedId = locationManager.getSelectedId()
        // A "#home" selection with no fixed home id means no home location is known yet.
        if ("#home" == selectedId && locationManager.fixedHomeId == null) {
            onFirstLocationMissing2()
            return
        }
        loadLandscapeForLocation(selectedId)

        val lastExitMs = Prefs.getLastExitTimeMs()
        // A value of 0 means no exit time was stored, so the age check is skipped.
        if (lastExitMs != 0L) {
            val now = TimeUtil.currentTimeMs()
            if (now - lastExitMs > 120000L) {
                locationManager.selectLocation("#home", true)
                locationManager.apply()
            }
        }
    }

    /**
     * Must run on the main thread. It adds a fresh watcher that LandscapeLoadCallback later closes
     * and resolves the landscape for the location. "#random" advances the random controller before
     * being resolved. If the surface is ready it schedules onGlLocationKnown; otherwise the
     * surface listener picks it up through isLandscapeSelected.
     */
    private fun loadLandscapeForLocation(s: String) {
        Platform.getMainThread().checkThread()

        locationId = s
        landscapeSelected = true
        mainLoadLandscapeTask = CallbackTask()
        mainLoadLandscapeTask.setName("Load Landscape watcher")
        mainLoadLandscapeTask.setRestartAllowed(true)
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()

        val landscapeManager = YoHost.getInstance().landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(s)
        if (landscapeId == "#random") {
            landscapeManager.randomController.selectNext()
        }
        this.landscapeId = landscapeManager.resolveRandomId(landscapeId)

        if (app.isSurfaceReady()) {
            app.threadController.invokeLater(object : Action {
                override fun run() {
                    // The scheduled action can run after the preload ended, so it stops there.
                    if (isFinished) return
                    onGlLocationKnown()
                }
            })
        }
    }

    /**
     * Selects the start location, passing true as the second argument only for "#home". If the
     * resolved id cannot be found, checkNotNull throws IllegalStateException. Cached info leads
     * straight to the landscape; otherwise the info is requested from the server and
     * downloadFinishListener continues.
     */
    private fun downloadLocationInfo(s: String) {
        val locationManager = YoHost.getInstance().model.locationManager
        val s1 = locationManager.resolveId(s)
        checkNotNull(s1)

        locationManager.selectLocation(s, "#home" == s)
        locationManager.apply()

        val info = LocationInfoCollection.getOrNull(s1)
        if (info != null) {
            loadLandscapeForLocation(s)
            return
        }
        val request = ServerLocationInfoRequest(s1)
        request.clientItem = "app"

        val downloadTask = LocationInfoDownloadTask(request)
        downloadTask.onFinishSignal.addOnce(this.downloadFinishListener)
        add(downloadTask, true)
    }

    /**
     * After a cancelled or failed download it falls back to whatever is currently selected. On
     * success it selects and loads the id returned by the server, which may differ from the
     * requested one.
     */
    private val downloadFinishListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            val t = ((e as TaskEvent).task as LocationInfoDownloadTask)
            val locationManager = YoHost.getInstance().model.locationManager
            t.onFinishSignal.removeOnce(this)
            val id: String
            if (t.isCancelled || t.error != null) {
                id = locationManager.getSelectedId()
            } else {
                val info = checkNotNull(t.info)
                id = info.id
                locationManager.selectLocation(id)
            }
            loadLandscapeForLocation(id)
        }
    }

    /**
     * Builds an optional permission gate plus a geolocation request with a 5000 ms timeout.
     * Permission is asked only when location onboarding was not seen and asking is possible. The
     * gate is closed whatever the user answers, and the launch timer stops while the prompt is
     * open; onFirstLocationKnown2 restarts it.
     */
    private fun createLocationDetectComposite(): Task {
        val onboardingSeen = Prefs.getBoolean("pref_location_onboarding_seen", false)
        val requestLocationPermission = !onboardingSeen && IntentLauncher.canRequestLocationPermission
        val composite = CompositeTask()
        composite.setName("GeoLocation auto-detect composite")

        if (requestLocationPermission) {
            firstLocationPermissionTask = CallbackTask()
            firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask")
            composite.add(firstLocationPermissionTask)
        }

        val geoLocationMonitor = YoHost.getInstance().model.locationManager.geoLocationMonitor

        // Paired with releaseHighAccuracy in autoDetectListener, which runs when the request task
        // finishes.
        geoLocationMonitor.requestHighAccuracy()
        val locationDetectTask = GeoLocationRequestTask(geoLocationMonitor)
        locationDetectTask.fastDetection = true
        locationDetectTask.onFinishSignal.add(autoDetectListener)
        locationDetectTask.timeoutMs = 5000
        composite.add(locationDetectTask, false, "successive")

        if (requestLocationPermission) {
            firstLocationPermissionTask.start()
            val permissions = Permissions.getLocationPermissions()
            app.launchTimer.stop()
            app.requestPermissions(permissions, object : PermissionCallback {
                override fun onResult(grantResults: IntArray) {
                    firstLocationPermissionTask.done()
                }
            })
        }
        return composite
    }

    /**
     * If IP-based info is already known, it reports that location at once through
     * onFirstLocationKnown2 and returns a task that completes as soon as it starts. If an IP
     * lookup is pending, that task is returned with ipLocationListener attached. Otherwise it
     * returns null. The !! on locationId throws if the info has no id.
     */
    private fun createIpLocationTask(): Task? {
        val locationManager = YoHost.getInstance().model.locationManager
        val ipLocationInfo = locationManager.getIpLocationInfo()
        if (ipLocationInfo != null) {
            val locationId = ipLocationInfo.locationId
            onFirstLocationKnown2(LocationInfoCollection.get(locationId!!))
            val ipLocationDetectTask = CallbackTask(object : CallbackTask.Listener {
                override fun onStart(task: CallbackTask) {
                    task.done()
                }
            })
            ipLocationDetectTask.setName("App.createIpLocationDetectTask()")
            return ipLocationDetectTask
        }
        val ipLocationDetectTask = locationManager.ipLocationDetectTask
        if (ipLocationDetectTask != null) {
            ipLocationDetectTask.onFinishSignal.add(ipLocationListener)
            return ipLocationDetectTask
        }

        return null
    }

    /**
     * Play services count as usable on SUCCESS or when only a version update is needed. If they
     * are unusable, or permission is missing and cannot or should no longer be asked for, only
     * role 3 falls back to IP lookup and every other role gets null. Example: services OK,
     * permission missing, onboarding unseen, prompt allowed gives the detect composite with a
     * permission prompt.
     */
    private fun createLocationAutoDetectTask(): Task? {
        Analytics.logEvent("create_location_autodetect_task", null)
        val context = app.context
        val api = GoogleApiAvailability.getInstance()
        val resultCode = api.isGooglePlayServicesAvailable(context)
        val usePlayServices = resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        if (!usePlayServices || (!IntentLauncher.hasLocationPermission(context) && (Prefs.getBoolean("pref_location_onboarding_seen", false) || !IntentLauncher.canRequestLocationPermission))) {
            val appMode = app.role
            if (appMode == 3) {
                return createIpLocationTask()
            }
            Analytics.logEvent("location_detection_unavailable", null)
            return null
        }
        Analytics.logEvent("location_detection_available", null)
        return createLocationDetectComposite()
    }

    /**
     * The tutorial child is added when any tutorial is still unseen or in screenshot, auto-test or
     * debugGl builds, and never during a test run. Its result is stored on the app only when it
     * succeeds.
     */
    private fun createUiLoadTask(): AtlasLoadTask {
        val glContext = app.view
        val task = AtlasLoadTask(glContext.renderer)
        task.setName("App.uiLoadTask")
        val showTutorial = !DeviceFlags.isTestRun && (!Prefs.isTutorialLandscapeSwipeSeen() || !Prefs.isTutorialLocationSwipeSeen() || !Prefs.isTutorialTimeSwipeSeen() || !Prefs.isTutorialDaySwipeSeen() || !Prefs.isTutorialMenuSeen() || BuildConfig.isScreenshotMode || BuildConfig.isAutoTest || BuildConfig.debugGl)
        if (showTutorial) {
            val tutorialTask = TutorialTask(glContext.renderer, "tutorial", 2)
            tutorialTask.onFinishCallbackFun = {
                if (tutorialTask.isSuccess) app.tutorialResult = tutorialTask.result
            }

            task.add(tutorialTask)
        }
        return task
    }

    /**
     * Throws if the GL model has no location info. Snowfall is requested only on the notable date,
     * when the landscape can snow, outside roles 2 and 3 and outside screenshot and auto-test
     * builds. The landscape load is added to glPreloadTask before glLocationKnownTask is marked
     * done, so glPreloadTask still has an open child when loadLandscape checks isRunning.
     */
    private fun onLandscapeTasksDone() {
        val lc = app.glModel
        val glContext = app.view

        if (lc.location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=${lc.location.id}" + ", resolvedLocationId=${lc.location.resolvedId}")
        }

        val landscapeContext = glContext.landscapeController.landscapeContext
        val snowfall = landscapeContext.snowfall
        val mode = app.role
        val isSnowfallRequested = landscapeContext.calendar.day.isNotableDate(4) && landscapeContext.canSnow() && mode != 3 && mode != 2 && !BuildConfig.isScreenshotMode && !BuildConfig.isAutoTest
        snowfall.setRequested(isSnowfallRequested)

        loadLandscape(landscapeId, false)
        glLocationKnownTask.done()
    }

    /**
     * Ignored once the preload has finished. A second call is reported as an error and dropped. It
     * shows the location on the progress page if that page exists, then selects the location in
     * the GL model and continues in onLandscapeTasksDone when that selection completes.
     */
    private fun onGlLocationKnown() {
        if (isFinished) return
        if (glLocationKnownCalled) {
            ErrorReporter.report(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        glLocationKnownCalled = true


        val glContext = app.view
        val progressPage = glContext.waitController.waitScreen.progressPage
        progressPage?.selectLocation(locationId)

        app.glModel.location.select(locationId, object : Action {
            override fun run() {
                if (isFinished) return
                onLandscapeTasksDone()
            }
        })
    }

    /**
     * Installs the loaded atlas as the shared UI atlas and in the stage's font manager, applies
     * the app theme and its font styles to the wait screen, shows the progress page and clears the
     * background color. If the atlas is missing, checkNotNull throws.
     */
    private fun onUiLoaded() {
        val glContext = app.view
        val wait = glContext.waitController
        val waitScreen = wait.waitScreen
        if (uiLoadTask.isCancelled) return
        val uiAtlas = checkNotNull(uiLoadTask.getAtlas())

        CoreStage.threadInstance.uiAtlas = uiAtlas
        val stage = glContext.stage
        (stage.fontManager as GlyphFontManager).setAtlas(uiAtlas)

        uiLoadTask.release()

        val uiManager = stage.uiManager
        val d: ControlTheme = AppTheme(uiManager)
        uiManager.setTheme(d)
        waitScreen.mediumFontStyle = d.mediumFontStyle
        waitScreen.smallFontStyle = d.smallFontStyle
        waitScreen.temperatureFontStyle = d.temperatureFontStyle
        val page = waitScreen.requestProgressPage()
        // The atlas may load before any location has been chosen; in that case onGlLocationKnown
        // fills the page in later.
        if (::locationId.isInitialized) {
            page.selectLocation(locationId)
        }

        waitScreen.setPage(page)
        stage.setBackgroundColor(0)
        // The app is told the wait screen is shown only after the renderer has run this action,
        // and then on the main thread.
        glContext.renderer.invokeLater(object : Action {
            override fun run() {
                Platform.getMainThread().post {
                    app.onWaitScreenShown()
                }
            }
        })
    }

    /**
     * Always releases high accuracy first. A cancelled detection continues with no location.
     * Otherwise it stores whether geolocation is enabled in the system and allowed, then passes on
     * the detected info, which may itself be null.
     */
    private val autoDetectListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            val yoHost = YoHost.getInstance()
            val model = yoHost.model
            val locationManager = model.locationManager
            locationManager.geoLocationMonitor.releaseHighAccuracy()
            val t = ((e as TaskEvent).task)
            val geoLocationDetectTask = t as GeoLocationRequestTask
            if (geoLocationDetectTask.isCancelled) {
                onFirstLocationKnown2(null)
            } else {
                DebugLog.log("onGeoLocationAutoDetectFinish()")
                val geoLocationEnabled = IntentLauncher.isGeoLocationEnabled(app.context) && Permissions.isGeoLocationAllowed()
                locationManager.setGeoLocationEnabled(geoLocationEnabled)
                onFirstLocationKnown2(geoLocationDetectTask.locationInfo)
            }
        }
    }

    /**
     * Passes on whatever the IP lookup produced; a null info goes through the same no-location
     * path.
     */
    private val ipLocationListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            val t = ((e as TaskEvent).task as LocationInfoDownloadTask)
            onFirstLocationKnown2(t.info)
        }
    }

    /**
     * Starts an IP lookup when none is known or pending, so it runs next to the platform
     * detection. When no detection task can be built, it continues at once with no location.
     */
    private fun onFirstLocationMissing2() {
        val lm = YoHost.getInstance().model.locationManager
        Logger.info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + lm.ipLocationInfo)
        if (lm.ipLocationInfo == null && !lm.isIpLocationDetectTaskPending) {
            lm.startIpLocationDetectTask()
        }
        locationDetecting = true
        val t = createLocationAutoDetectTask()
        if (t == null) {
            onFirstLocationKnown2(null)
            return
        }
        add(t, true)
    }

    /**
     * @param info the detected location, or null when detection failed or was cancelled
     */
    fun onFirstLocationKnown2(info: LocationInfo?) {
        // Public and reachable from several listeners, so it is ignored once the preload has
        // finished. It restarts the launch timer if it was stopped and launch time is not yet
        // measured, for example after the permission prompt. It stores the detected location, logs
        // whether a fixed home id now exists, and loads "#home".
        if (isFinished) return
        locationDetecting = false
        val launchTimer = app.launchTimer
        if (!launchTimer.isRunning() && !app.isLaunchMeasured) {
            launchTimer.reset()
            launchTimer.start()
        }
        val model = YoHost.getInstance().model
        val lm = model.locationManager
        val s = if (info == null) "info=null" else ("location: " + info.formatTitleWithSubtitle() + ", id=" + info.id)
        Logger.info("onFirstLocationKnown(), $s")

        lm.addFirstAutoDetectedLocation(info)
        lm.apply()

        val locationFound = lm.fixedHomeId != null
        Analytics.logEvent("on_first_location_known", null)
        Analytics.logEvent(if (locationFound) "geo_location_found" else "geo_location_not_found", null)
        var pars = HashMap<String, String>()
        pars.put("found", StringUtil.formatBoolean(locationFound))
        Analytics.logEvent("geo_location_result", pars)

        val context = app.context
        val api = GoogleApiAvailability.getInstance()
        // 0 is ConnectionResult.SUCCESS, so here, unlike in createLocationAutoDetectTask, an
        // update-required result counts as not enabled.
        val enabled = api.isGooglePlayServicesAvailable(context) == 0 && IntentLauncher.hasLocationPermission(context) && Permissions.isGeoLocationAllowed()
        pars = HashMap()
        pars.put("result", StringUtil.formatBoolean(enabled))
        Analytics.logEvent("geo_location_enabled", pars)

        loadLandscapeForLocation("#home")
    }


    /**
     * If the surface was never created, the listener is removed so it cannot build GL state after
     * the preload has ended.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val surfaceView = app.view.surfaceView
        if (surfaceView.onSurfaceCreated.has(surfaceCreatedListener)) {
            surfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
        }
    }

    /**
     * The gate is added before the model load starts, so the composite has an open child while
     * waiting; runHostReady is skipped if the preload was cancelled meanwhile.
     */
    override fun doInit() {
        hostReadyTask = CallbackTask()
        add(hostReadyTask)
        hostReadyTask.start()
        YoHost.getInstance().loadModelThen(object : Action {
            override fun run() {
                if (isCancelled) return
                runHostReady()
            }
        })
    }

    /**
     * Must run on the thread checked by threadController. It builds the landscape load task, keeps
     * it for getLandscape and adds it to glPreloadTask. It throws IllegalStateException if
     * glPreloadTask is no longer running.
     */
    fun loadLandscape(landscapeId: String, launchView: Boolean) {
        app.threadController.checkThread()
        val glContext = app.view
        val landscapeContext = glContext.landscapeController.landscapeContext
        val l = LandscapeLoadTaskFactory.build(landscapeContext, landscapeId)
        l.onFinishCallback = LandscapeLoadCallback(l, landscapeContext, launchView, this)
        landscapeLoadTask = l

        if (!glPreloadTask.isRunning) throw IllegalStateException("Check failed.")
        glPreloadTask.add(l, true)
    }

    /**
     * Throws if no landscape load has been started yet.
     */
    fun getLandscape(): Landscape {
        return checkNotNull(landscapeLoadTask).landscape
    }


    /**
     * True once loadLandscapeForLocation has run; the flag is never reset.
     */
    fun isLandscapeSelected(): Boolean {
        return landscapeSelected
    }
}
