package app.landscape.organizer

import android.widget.RelativeLayout
import app.core.YoHost
import app.core2.App
import app.landscape.MainHudScreen
import core.DebugLog
import m6.Action
import main.MainController
import permission.PermissionCallback
import places.PlacesController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import sidebar.SidebarButtonView

/**
 * The main screen's [App]: attached to the fragment's root layout it preloads the GL view, the home
 * location and its landscape, and tells the fragment when it is ready. It turns the fragment's
 * calls (dialogs, sub-screens, back, brightness, reset) into the app's own.
 */
class AppViewController(private val mainFragment: MainFragment) : App(mainFragment.requireContext(), "app"), MainController {
    @JvmField
    var input: AppReadyInput? = null
    @JvmField
    val onSplash = EventSignal<Event>()
    @JvmField
    val onBrightnessChange = EventSignal<Event>()
    @JvmField
    val onReady = EventSignal<Event>()
    @JvmField
    val onUpdate = EventSignal<Event>()
    /** Back offered to the GL interface first; a listener that uses it marks the event consumed. */
    @JvmField
    val onBack = EventSignal<Event>()
    private val placesController = PlacesController()
    var brightness = 1f
        private set

    init {
        fragment = mainFragment
    }

    fun init() {
        onCreate()
        startOptions.startLocationId = input?.locationId
        readySignal.add(EventListener { onReady.dispatch(Event("ready")) })
        contentStartSignal.add(EventListener { threadController.post { createHud() } })
    }

    /** The HUD goes over the landscape once it is on screen. */
    private fun createHud() {
        if (isDisposing || view.hasHud()) return
        val hud = MainHudScreen(this)
        view.stage.addChild(hud)
        view.hud = hud
        hud.afterPreload()
    }

    /** Puts the GL view into [root] and starts the preload; the host's model load makes the host ready. */
    fun attach(root: RelativeLayout) {
        requestPreload(root)
        YoHost.getInstance().loadModelThen(Action { if (!isDisposing) onHostReady() })
    }

    fun getGlRoot() = view

    fun getModel() = glModel

    fun getGlThread() = threadController

    fun isGlViewCreated() = isPreloadStarted

    fun isGlThreadReady() = isSurfaceReady()

    fun onResume() = resume()

    fun onPause() = pause()

    /** The user left the app (not for one of its own screens): back to live time and home after a while. */
    fun onApplicationPause() {
        if (!isPreloadStarted) return
        restartResetToLiveTimer()
        restartHomeTimer(this)
    }

    /** Back to live time at the home location. */
    fun reset() {
        requestReset()
        if (!isSurfaceReady()) return
        threadController.post {
            if (isDisposing) return@post
            momentController.goLive()
            atomicSelectLocation("#home", false)
        }
    }

    fun getResetController() = this

    fun getDataLossController() = this

    /** Test of state restore (data-loss builds): the activity is recreated as after being killed. */
    fun onDataLost() = mainFragment.requireActivity().recreate()

    fun getBrightnessController() = this

    fun setBrightness(value: Float) {
        if (brightness == value) return
        brightness = value
        onBrightnessChange.dispatch(Event("brightness"))
    }

    fun getUiController() = this

    /** Back is offered to the GL interface (a panel or dialog it closes); true when used. */
    fun onBackPressed(): Boolean {
        val e = Event("back")
        onBack.dispatch(e)
        return e.consumed
    }

    fun getPlacesController() = placesController

    fun selectLocation(locationId: String, force: Boolean) = atomicSelectLocation(locationId, force)

    /** A location picked by the user (already selected in the host's model): the main screen follows it; an interstitial may follow. */
    fun onLocationSelected(interstitial: Boolean) {
        setInterstitialRequested(interstitial)
        updateLandscape(true)
    }

    fun onDialogOpened(pauseContent: Boolean) = beforeNativeWindowOpen(pauseContent)

    fun onDialogClosed(resumeContent: Boolean) = afterNativeWindowClosed(resumeContent)

    fun onUiOperationStart() = beforeNativeWindowOpen()

    fun onUiOperationEnd() = afterNativeWindowClosed()

    fun setUiOperationCount(count: Int) {
        if (count > 0) restoreNativeWindowCounter(count)
    }

    override fun getHost(): MainController = this

    override fun showDebugTools() = DebugMenuController(this).open()

    /** Options changed from the HUD: the system bars and brightness follow them. */
    override fun updateOptions() {
        mainFragment.updateSystemUi()
        mainFragment.updateBrightness()
    }

    override fun onWaitScreenShown() {
        onSplash.dispatch(Event("splash"))
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) = mainFragment.requestPermissions(permissions, callback)

    override fun showSidebarMenu(sidebarButtonView: SidebarButtonView) = mainFragment.getOverflowMenuController().open()

    override fun showLocationsMenu(locationIds: Array<String>, sidebarButtonView: SidebarButtonView) = mainFragment.openLocationSearch()

    override fun openWindow(windowId: Int) {
        DebugLog.warn("AppViewController.openWindow(), no window $windowId")
    }
}
