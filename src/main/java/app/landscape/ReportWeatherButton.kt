/*
 * A HUD button that opens the weather report dialog, shown only when several conditions hold.
 * Visibility is worked out in two steps: refreshVisibilityFlag recomputes shouldShow from the
 * role, report support, a selected location id of "#home" and two UGC flags, then posts
 * updateVisibility to the button's thread controller, which also requires HUD view mode 0 and a
 * swipe state other than 1. Listeners on the location manager and on Options.read are attached in
 * a post after staging and removed in a post after unstaging. The action posts analytics, source
 * tracking and the dialog opening to the main controller.
 */
package app.landscape

import common.Analytics
import common.BuildConfig as Flags
import platform.Platform as MainThread
import platform.Platform as AppContext
import platform.Platform
import app.core2.App
import app.core.YoHost
import app.landscape.organizer.MainFragment
import app.report.ReportWeatherSupport
import app.report.ReportWeatherTracker
import rs.lib.gl.ui.Button
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.repository.Options

/**
 * Button that opens the weather report dialog.
 */
class ReportWeatherButton(val app: App) : Button() {
    /**
     * Cached result of the last refreshVisibilityFlag, read by updateVisibility; false until the
     * first refresh.
     */
    private var shouldShow: Boolean = false

    // ---- Listeners ----------------------------------------------------------

    val selectedTabListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(value: Event) {
            refreshVisibilityFlag()
        }
    }

    private val readListener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(value: Event) {
            refreshVisibilityFlag()
        }
    }

    // ---- Init ---------------------------------------------------------------

    init {
        isInteractive = true
        tabEnabled = true
        setIcon(CoreStage.threadInstance.uiAtlas.createImage("report_weather"))

        setHudReadConflict(app.view.hud.readConflict())
    }

    // ---- Visibility ---------------------------------------------------------

    private fun refreshVisibilityFlag() {
        val selectedId = YoHost.getInstance().model.locationManager.selectedId
        val isHomeTabVisible = selectedId == "#home"
        // E.g. role 1 with support on, "#home" selected and both flags off gives true; roles 2 and
        // 3 or any other selected id give false.
        val shouldShow =
            app.role != 3 && app.role != 2 && ReportWeatherSupport.isEnabled() && isHomeTabVisible &&
                    !Flags.isUgcDisabled &&
                    !Flags.isUgcHidden

        this.shouldShow = shouldShow

        // The flag is computed on the calling thread; applying it is posted and skipped once the
        // button is disposed.
        threadController.post {
            if (isDisposed) return@post
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        val hud = app.view.hud
        // Swipe state 1, like any view mode other than 0, hides the button even when the flag is
        // set.
        val isSwipeInProgress = app.view.hud.hud.getSwipeController().getState() == 1
        val newShowForVisibility = shouldShow && hud.viewMode == 0 && !isSwipeInProgress

        setVisible(newShowForVisibility)
    }

    /**
     * Refreshes the button visibility.
     */
    fun refresh() {
        // Reuses the cached flag without recomputing it.
        updateVisibility()
    }

    // ---- Lifecycle ----------------------------------------------------------

    override fun doInit() {
        val stage = checkNotNull(this.stage)
        val uiManager = stage.uiManager
        /// scale reference
        val f = uiManager.getDensity()
        // Size is scaled by density and truncated, e.g. density 2 gives 52 on a phone and 80 on a
        // tablet.
        val outerSize = if (Platform.isTablet) (40f * f).toInt().toFloat() else (26f * f).toInt().toFloat()
        setMinWidth(outerSize)
        setMinHeight(outerSize)
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Posted work is skipped if the button is disposed first; the flag is refreshed before the
        // listeners attach, so the initial state does not wait for a change event.
        AppContext.getInstance().getThreadController().post {
            if (isDisposed) return@post
            refreshVisibilityFlag()
            YoHost.getInstance().model.locationManager.onChange.add(selectedTabListener)
            Options.read.onChange.add(readListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        AppContext.getInstance().getThreadController().post {
            YoHost.getInstance().model.locationManager.onChange.remove(selectedTabListener)
            Options.read.onChange.removeListener(readListener)
        }
    }

    // ---- Action -------------------------------------------------------------

    override fun doAction() {
        MainThread.getController().post {
            Analytics.logEvent("ugc_weather_button_action", null)
            ReportWeatherTracker.trackSource("reportWeatherButton")
            // If the fragment is null, no dialog opens, though the event and source were already
            // recorded.
            val fragment = app.fragment as MainFragment?
            fragment?.openReportWeatherDialog()
        }
    }
}
