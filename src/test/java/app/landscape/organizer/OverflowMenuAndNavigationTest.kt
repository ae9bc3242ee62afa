/*
 * Boots MainActivity under Robolectric and exercises the overflow menu opened from the header. It
 * covers the result codes other screens hand back, the radar entry per location, location choices,
 * the in-app update flow and a URL notification tap. openMenuFromHeader dispatches the header
 * button's action through the app's thread controller and returns the popup's list. clickItem
 * finds a row by its OverflowMenuItem id, so the tests do not rely on row positions. Screens
 * started by the main activity are built from their recorded intents, and their result codes are
 * fed back with receiveResult. Weather provider ids are reset after each test.
 */
package app.landscape.organizer

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.TvSettingsActivity
import com.google.android.play.core.install.model.AppUpdateType
import config.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import playcore.AppUpdateStandIn
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import searchresult.LocationSelection
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.wallpaper.WallpaperSettingsActivityForApp
import yo.lib.mp.model.weather.WeatherManager
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.radar.RadarActivity
import y7.RadarCategory
import app.core.YoHost
import java.time.Duration
import yo.host.TestYoWindowApplication

/** The overflow menu, the back stack, the update offer and notification taps, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class, shadows = [OverflowMenuAndNavigationTest.PlainWallpaperManager::class])
class OverflowMenuAndNavigationTest {
    /**
     * Robolectric's own WallpaperManager shadow needs a class of a later Android than the SDK 35 jar
     * has; the menu only asks the manager about the live wallpaper, so the plain manager will do.
     */
    @Implements(WallpaperManager::class)
    class PlainWallpaperManager

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragment

    /**
     * Advances the main looper's clock by 50 ms, running the tasks due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitUntil(condition: () -> Boolean) {
        // Allows up to 60 s of real time. Each round advances the looper by 50 ms and sleeps 5 ms
        // so work on other threads can proceed.
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        // Checked once more after the loop, so a timeout fails the test here instead of letting it
        // go on with the condition unmet.
        assertTrue(condition())
    }

    @Before
    fun start() {
        // The servers are started before the activity is built, so the app starts with them
        // running.
        StubServers.startForApp(0)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
    }

    @After
    fun restoreTheDefaultProviders() {
        // Null returns each kind to its default provider, because the tests below change "current"
        // and "forecast" through the settings screens.
        WeatherManager.setProviderId("current", null)
        WeatherManager.setProviderId("forecast", null)
    }

    /**
     * The hud must exist as well, since openMenuFromHeader reads the header from it.
     */
    private fun waitForApp() = waitUntil { fragment.isAppReady && fragment.getAppController().view.hud != null }

    /** Taps the header's ⋮ (on the GL thread, as a touch would) and returns the popup's list. */
    private fun openMenuFromHeader(): ListView {
        waitForApp()
        val app = fragment.getAppController()
        val button = app.view.hud!!.headerController.getHeader().rightButton
        // Posting returns at once and the popup only shows later, hence the wait below.
        app.threadController.post { button.onAction.dispatch(Event("action")) }
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        // The popup window is tracked by the application's shadow, not the activity's.
        waitUntil { shadowApp.latestPopupWindow?.isShowing == true }
        return shadowApp.latestPopupWindow.contentView.findViewById(R.id.overflow_menu_list)
    }

    private fun clickItem(list: ListView, id: Int) {
        val adapter = list.adapter
        // first throws if no item has the id, so a menu without that entry fails the test.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as OverflowMenuItem).id == id }
        // The null view is enough here, because the list's item click only needs the position and
        // the adapter's item id.
        list.performItemClick(null, position, adapter.getItemId(position))
        idle()
    }

    @Test
    fun theHeaderMenuButtonOpensTheMenuAndSettingsOpensTheOptionsWhoseResultOpensItsScreen() {
        val list = openMenuFromHeader()
        // Item 1 starts SettingsActivity here; the television test expects TvSettingsActivity for
        // the same item.
        clickItem(list, 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        // the settings finish with 5 (the advanced screen's city row): the city's properties open
        shadowOf(activity).receiveResult(started, 5, null)
        idle()
        assertEquals(LocationPropertiesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCurrentWeatherProviderChosenFromTheMenuIsTheOneTheMainScreenShows() {
        clickItem(openMenuFromHeader(), 20)
        val started = shadowOf(activity).nextStartedActivity
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java, started).setup().get()
        waitUntil { weather.fragment != null }
        val list = (weather.fragment as PreferenceFragmentCompat).findPreference<ListPreference>("current")!!
        // The change listener is called first, as a user's pick would do, and the value is set
        // only if the listener accepts. Setting value alone would bypass the listener.
        if (list.callChangeListener("yrno")) list.value = "yrno"
        // The weather screen's result goes back to the main activity. The wait below then requires
        // current weather to come from the chosen provider.
        shadowOf(activity).receiveResult(started, shadowOf(weather).resultCode, shadowOf(weather).resultIntent)
        val current = fragment.getAppController().glModel.location.weather.current
        waitUntil { current.getLastResponseProviderId() == "yrno" }
    }

    @Test
    fun theWallpaperScreensButtonMakesTheMainScreenOpenTheLiveWallpaperChooser() {
        clickItem(openMenuFromHeader(), 1)
        val started = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup()
        waitUntil { settings.get().fragment != null }
        settings.pause().resume()
        (settings.get().fragment as SettingsActivity.SettingsFragment).findPreference<Preference>("wallpaper")!!.performClick()
        val wallpaper = Robolectric.buildActivity(WallpaperSettingsActivityForApp::class.java, shadowOf(settings.get()).peekNextStartedActivity()).setup().get()
        ((wallpaper.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as Button).performClick()
        // Results travel back in order: the wallpaper screen's code to the settings, then the
        // settings' code to the main activity, which must then start the live wallpaper chooser.
        shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).nextStartedActivityForResult.intent, shadowOf(wallpaper).resultCode, null)
        shadowOf(activity).receiveResult(started, shadowOf(settings.get()).resultCode, null)
        idle()
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvTheSettingsAreTheTvSettingsWhereAForecastChoiceSurvivesBack() {
        clickItem(openMenuFromHeader(), 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TvSettingsActivity::class.java.name, started.component!!.className)
        val tv = Robolectric.buildActivity(TvSettingsActivity::class.java, started).setup().get()
        // Idles first, so a clicked action's next step is on the stack before it is read.
        fun step(): GuidedStepSupportFragment {
            idle()
            return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(tv.supportFragmentManager)!!
        }
        // Clicks the action whose title matches exactly; first throws if the current step has
        // none.
        fun choose(title: String) = step().let { s -> s.onGuidedActionClicked(s.actions.first { it.title.toString() == title }) }
        choose("Weather")
        choose("Weather forecast")
        choose("Norwegian Meteorological Institute (Yr.no)")
        // Back leaves the provider list. The choice must be saved by then, and the step shown
        // again carries it as its second action's description.
        tv.onBackPressed()
        assertEquals("yrno", WeatherManager.getProviderId("forecast"))
        assertEquals("Yr.no", step().actions[1].description.toString())
    }

    @Test
    fun problemHandsASupportMailWithTheDeviceAndLocationSummaryToAMailApp() {
        // Item 11 must start a chooser that wraps an ACTION_SENDTO mail intent.
        clickItem(openMenuFromHeader(), 11)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val subject = mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
        val homeId = YoModel.locationManager.resolveId("#home")
        // The subject must hold the device model, the resolved home id and " n=". The subject
        // itself is the failure message.
        assertTrue(subject, subject.contains(Build.MODEL) && subject.contains(homeId) && subject.contains(" n="))
    }

    @Test
    fun newYorksRadarLoadsTheRadarPageOfTheServedConfigAfterTheFreeUsersOfferAndLondonHasNone() {
        // as at a start: the config the server gives (other tests of this process change it)
        RemoteConfig.fetch()
        YoHost.getInstance().remoteConfig.load()
        waitForApp()
        val app = fragment.getAppController()
        // Selects a location and waits until the model shows it and the wait screen is gone,
        // before the menu is read.
        val select = { id: String ->
            app.selectLocation(id, true)
            waitUntil { app.glModel.location.id == id && !app.view.waitController.waitScreen.isVisible }
        }
        // London is outside the radar countries: no Radar item
        select("2643743")
        // Only checks whether any row of the list has id 12.
        val isOffered = { list: ListView -> (0 until list.adapter.count).any { (list.adapter.getItem(it) as OverflowMenuItem).id == 12 } }
        assertFalse(isOffered(openMenuFromHeader()))
        // Dismissed so that the next menu opened is again the latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        select("5128581")
        clickItem(openMenuFromHeader(), 12)
        // Free users see the radar offer first; closing it opens the radar.
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        idle()
        val radar = shadowOf(activity).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, radar.component!!.className)
        val radarActivity = Robolectric.buildActivity(RadarActivity::class.java, radar).setup().get()
        idle()
        // The first fragment's root view is the WebView, and its shadow records the last URL
        // loaded.
        val web = radarActivity.supportFragmentManager.fragments.first().requireView() as WebView
        // the radar base URL is the stand-in server's own, as its /remoteconfig answer gives it
        val url = shadowOf(web).lastLoadedUrl
        // The URL must start with the server's radar path and lat=40.71, and must carry
        // category=1.
        assertTrue(url, url.startsWith(StubServers.getUrl() + "/radar?lat=40.71") && url.contains("category=1"))
    }

    @Test
    fun tokyoAndSydneyOpenTheRadarOfTheirCountries() {
        // Sets the radar flag in the remote config directly, instead of fetching the config as the
        // previous test does.
        YoHost.getInstance().remoteConfig.update(JSONObject().put("foreca_radar_enabled", true))
        waitForApp()
        val app = fragment.getAppController()
        for ((id, category) in listOf("1850147" to RadarCategory.JAPAN, "2147714" to RadarCategory.AUSTRALIA)) {
            app.selectLocation(id, true)
            waitUntil { app.glModel.location.id == id && !app.view.waitController.waitScreen.isVisible }
            clickItem(openMenuFromHeader(), 12)
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            idle()
            // The radar intent's "extra_loc_cat" must equal the category's id. A missing extra
            // reads as -1, and the location id is the failure message.
            assertEquals(id, category.id, shadowOf(activity).nextStartedActivity.getIntExtra("extra_loc_cat", -1))
        }
    }

    @Test
    fun backAfterChoosingALocationReturnsToHome() {
        waitForApp()
        val manager = YoHost.getInstance().model.locationManager
        val homeId = manager.resolveId("#home")
        val selection = LocationSelection(homeId)
        selection.closeAfterChange = false
        fragment.onLocationOrganizerFinish(selection)
        assertEquals(homeId, manager.selectedId)
        // Back is reported as handled and restores "#home" as the selected id, in place of the
        // resolved home id chosen above.
        assertTrue(fragment.onBackPressed())
        assertEquals("#home", manager.selectedId)
    }

    @Test
    fun aHomeFixedInTheFirstSearchGetsTheLandscape() {
        waitForApp()
        LocationInfo(ServerLocationInfo().apply { id = "2988507"; name = "Paris"; countryId = "fr"; latitude = 48.85; longitude = 2.35; timeZone = "Europe/Paris" }).apply()
        val selection = LocationSelection("2988507")
        selection.closeAfterChange = true
        selection.userFixedHome = true
        fragment.onLocationOrganizerFinish(selection)
        // After the finish, the location carries that landscape id and the home resolves to it,
        // with userFixedHome set.
        assertEquals("com.yowindow.village", LocationInfoCollection.get("2988507").landscapeId)
        assertEquals("2988507", YoModel.locationManager.resolveHomeId())
    }

    @Test
    fun anAvailableUpdateStartsTheStoresUpdateFlow() {
        // getManager returns the update manager for this activity. Marking a flexible update
        // available lets the session reach the confirmation dialog.
        val store = AppUpdateStandIn.getManager(activity)
        store.setUpdateAvailable(1000, AppUpdateType.FLEXIBLE)
        var failed = false
        // The callback only flags a failure, and none may have come by the time the dialog shows.
        fragment.getAppUpdateController().startUpdateSession(AppUpdateType.FLEXIBLE) { failed = true }
        waitUntil { store.isConfirmationDialogVisible }
        assertTrue(!failed)
    }

    @Test
    fun anAcceptedUpdateFlowAnswersItsCallerWithNoError() {
        waitForApp()
        val store = AppUpdateStandIn.getManager(activity)
        store.setUpdateAvailable(1000, AppUpdateType.FLEXIBLE)
        var called = false
        var error: RsError? = null
        fragment.getAppUpdateController().startUpdateSession(AppUpdateType.FLEXIBLE) { called = true; error = it }
        waitUntil { store.isConfirmationDialogVisible }
        store.userAcceptsUpdate()
        // Delivers an OK result under request code 18, after which the session must have called
        // back with a null error.
        shadowOf(activity).callOnActivityResult(18, Activity.RESULT_OK, null)
        idle()
        assertTrue(called && error == null)
        // the store is one for the process: no download is left in progress for the later cases
        store.userCancelsDownload()
    }

    @Test
    fun withNoUpdateOnTheStoreTheCheckFailsToItsCaller() {
        val store = AppUpdateStandIn.getManager(activity)
        store.setUpdateNotAvailable()
        var failed = false
        fragment.getAppUpdateController().startUpdateSession(AppUpdateType.FLEXIBLE) { failed = true }
        // With no update on offer, the session calls back with a failure and no confirmation
        // dialog appears.
        waitUntil { failed }
        assertTrue(!store.isConfirmationDialogVisible)
    }

    @Test
    fun aUrlNotificationTapOpensTheBrowser() {
        waitForApp()
        val tap = Intent(activity, MainActivity::class.java)
            .putExtra(NotificationKeys.TYPE, "url")
            .putExtra("url", "http://127.0.0.1:1/news")
        // The tap carries the "url" type and a url extra and reaches the running activity through
        // newIntent.
        controller.newIntent(tap)
        idle()
        val browser = shadowOf(activity).nextStartedActivity
        // The app must turn it into a view intent for that URL.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:1/news", browser.dataString)
    }
}
