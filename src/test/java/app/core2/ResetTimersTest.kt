/*
 * Each test starts MainActivity against a stub server and waits for the main fragment to be ready.
 * The search helpers open the location search fragment, type into its EditText, and click the list
 * row whose text starts with the name. The timer tests leave the app with pause() and move the
 * main looper's clock 61 s ahead, one second past the 60 s reset. They then wait for the location
 * to be "#home" again or the moment to be live. Ids are the server's, for example 2950159 for
 * Berlin.
 */
package app.core2

import app.guide.TutorialStart
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import app.landscape.organizer.AppViewController
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import locationsearch.LocationSearchFragment
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * From the app's start: a place searched and picked (or fixed as home) is shown, and the reset timers
 * bring the app back to live time and to home 60 s after it is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class ResetTimersTest {
    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    /**
     * Gives the controller too, so tests can pause the activity and find its fragment again.
     */
    private fun start(): Pair<ActivityController<MainActivity>, AppViewController> {
        StubServers.startForApp(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        waitUntil { fragment.isAppReady }
        return controller to fragment.getAppController()
    }

    /**
     * Looked up on each call, so conditions polled in a loop see the fragment as it is now.
     */
    private fun mainFragment(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment

    /** Opens the location search and types [name]; gives the list of the places offered. */
    private fun search(controller: ActivityController<MainActivity>, name: String): ListView {
        val fragment = mainFragment(controller)
        fragment.openLocationSearch()
        // The search fragment is a child of the main fragment and may not exist yet, hence the
        // nullable cast and the wait for its view.
        val search = { fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment? }
        waitUntil { search()?.view != null }
        // Depends on the search layout: child 0 is the query EditText and child 1 the result
        // ListView; another order breaks these casts.
        val root = search()!!.requireView() as ViewGroup
        (root.getChildAt(0) as EditText).setText(name)
        return root.getChildAt(1) as ListView
    }

    /** Picks the place the server found for [name]. */
    private fun searchAndPick(controller: ActivityController<MainActivity>, name: String) {
        val list = search(controller, name)
        // Index of the first row whose String starts with the name, or null while no such row has
        // arrived.
        val position = { (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as String).startsWith(name) } }
        waitUntil { position() != null }
        // The row is clicked by position, with no view and id 0.
        list.performItemClick(null, position()!!, 0)
    }

    @Test
    fun aNameNoPlaceHasFindsNothingAndTheSearchSaysSo() {
        val (controller, _) = start()
        val list = search(controller, "Zzyzx")
        // The server's (empty) answer has come meanwhile.
        Thread.sleep(1000)
        // Idling after the sleep lets the answer reach the adapter before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(0, list.adapter.count)
        // With zero rows, the list's empty view must be the one shown.
        assertEquals(View.VISIBLE, list.emptyView.visibility)
    }

    @Test
    fun aPlaceSearchedByNameAndPickedIsShownWithItsWeather() {
        val (controller, app) = start()
        val manager = YoModel.locationManager
        // A home is fixed, so the search is the ordinary one, not the first home choice.
        if (manager.fixedHomeId == null) { manager.setFixedHomeId(manager.resolveHomeId()); manager.apply() }
        searchAndPick(controller, "Berlin")
        val location = app.getModel().location
        val current = location.weather.current
        // Waits until both the location and its current weather are on Berlin's id and the weather
        // has a download time.
        waitUntil { location.resolvedId == "2950159" && current.locationId == "2950159" && current.downloadGmt != 0L }
        assertEquals("2950159", manager.selectedId)
    }

    @Test
    fun aPlacePickedInTheFirstHomeSearchBecomesTheHomeShown() {
        val (controller, app) = start()
        val manager = YoModel.locationManager
        // With no fixed home, the next pick is the first home choice, and it must become the fixed
        // home.
        manager.setFixedHomeId(null)
        manager.apply()
        searchAndPick(controller, "Madrid")
        val location = app.getModel().location
        waitUntil { location.id == "#home" && location.resolvedId == "3117735" }
        assertEquals("3117735", manager.fixedHomeId)
    }

    @Test
    fun aPlaceOtherThanHomeReturnsToHome60sAfterTheAppIsLeft() {
        val (controller, app) = start()
        val location = app.getModel().location
        // The selection goes through the app's thread controller, not the test thread.
        app.threadController.post { app.selectLocation("524901", false) }
        waitUntil { location.resolvedId == "524901" }
        awayFor61s(controller)
        // Both the model's location and the manager's selection must come back to "#home".
        waitUntil { location.id == "#home" && YoModel.locationManager.selectedId == "#home" }
    }

    @Test
    fun backShowsThePreviousPlaceAndTheHomeStaysTheOneTheAppReturnsTo() {
        val (controller, app) = start()
        val manager = YoModel.locationManager
        manager.setFixedHomeId(null)
        manager.apply()
        val location = app.getModel().location
        // Tokyo, picked first with no fixed home, becomes home. Waiting for the search fragment to
        // close after each pick keeps the picks from overlapping.
        for ((name, id) in listOf("Tokyo" to "1850147", "Vienna" to "2761369", "Delhi" to "1273294")) {
            searchAndPick(controller, name)
            waitUntil { location.resolvedId == id && mainFragment(controller).childFragmentManager.findFragmentById(R.id.location_search_fragment) == null }
        }
        // Back goes from Delhi to Vienna, the place before it, while the fixed home stays Tokyo;
        // after 61 s away the app shows Tokyo as "#home".
        controller.get().onBackPressed()
        waitUntil { location.resolvedId == "2761369" }
        assertEquals("1850147", manager.fixedHomeId)
        awayFor61s(controller)
        waitUntil { location.id == "#home" && location.resolvedId == "1850147" }
    }

    /** The user leaves the app (pause) and stays away 61 s. */
    private fun awayFor61s(controller: ActivityController<MainActivity>) {
        // Pausing counts as leaving. idleFor moves the main looper's clock 61 s ahead, so delayed
        // work runs without real waiting.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    @Test
    fun aMomentMovedOffLiveReturnsToLive60sAfterTheAppIsLeft() {
        val (controller, app) = start()
        val moment = app.getModel().locationModel.moment
        // Moves local time 3 h (3 × 3600000 ms) ahead so the moment is no longer live.
        app.threadController.post { moment.setLocalTime(moment.getLocalTimeMs() + 3 * 3600000L); moment.apply() }
        waitUntil { !moment.isLive() }
        awayFor61s(controller)
        waitUntil { moment.isLive() }
    }
}
