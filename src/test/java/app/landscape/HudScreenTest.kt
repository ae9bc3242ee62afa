/*
 * Tests the main screen's HUD the way a user reaches it: before each test the stub servers start,
 * the model loads, a home location is fixed and selected, MainActivity is built and the test waits
 * for its HUD. Tests then send touches to the GL stage through HudTestUtil and read the resulting
 * model, display objects, fragments and started activities. Location choices, the debug clock
 * offset and the weather provider outlive a test in this process, so setup re-selects home and the
 * tests that change the clock or provider put them back. stopApp destroys the activity after each
 * test.
 */
package app.landscape

import app.guide.TutorialStart
import android.app.AlertDialog
import androidx.fragment.app.DialogFragment
import locale.RtlConfig
import options.WeatherReportOptions
import ui.TextPopup
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.core.YoHost
import app.landscape.organizer.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import app.font.TextLabel
import app.astronomy.SunCalc
import org.robolectric.RuntimeEnvironment
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlMotionEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.ScaleEvent
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import time.TimeFormat
import time.TimeTextUtil
import time.TimeUtil
import time.TimeFormatter
import java.util.TimeZone
import kotlin.math.abs
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.weather.WeatherIconControl
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import java.time.Duration
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

/** The HUD of the main screen, reached as users reach it: the app starts, then touches on the stage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class HudScreenTest {
    /**
     * Built in startApp and taken through pause, stop and destroy in stopApp; one test also pauses
     * and resumes it to simulate leaving the app.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The fragment in main_fragment_container, through which tests reach the app controller and
     * the child fragments that a tap opens.
     */
    private lateinit var fragment: MainFragment
    /**
     * The cast throws if the view's HUD is of another type, so every test can rely on
     * MainHudScreen's controllers.
     */
    private lateinit var hud: MainHudScreen

    /**
     * A function reference, so the tests call waitFor(label) { condition } without naming
     * TutorialStart each time.
     */
    private val waitFor = TutorialStart::waitFor

    @Before
    fun startApp() {
        // The model and the IP-based location lookup below are served by these stub servers, so
        // they must be running first.
        StubServers.startForApp(0)
        // A returning user: the home is known (the stub server's place for this address) before the app opens.
        waitFor("the model") { YoHost.getInstance().isModelLoaded() }
        val locations = YoModel.locationManager
        // The fixed home lasts across tests in the process, so the IP lookup runs only when no
        // home is fixed yet.
        if (locations.fixedHomeId == null) {
            locations.startIpLocationDetectTask()
            waitFor("the home location") { locations.ipLocationInfo != null }
            // The wait above has already seen ipLocationInfo set; checkNotNull turns a later null
            // into an immediate failure.
            locations.setFixedHomeId(checkNotNull(locations.ipLocationInfo).locationId)
            locations.apply()
        }
        // each test starts at home, whatever place an earlier one selected
        locations.selectLocation("#home", true)
        // Applied before the activity is built, so the app opens on home.
        locations.apply()
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // Both conditions are needed: the cast on the next line fails if the view has no HUD yet.
        waitFor("the HUD") { fragment.isAppReady && fragment.getAppController().view.hasHud() }
        hud = fragment.getAppController().view.hud as MainHudScreen
        // Runs the main looper's pending tasks so that layout posted during startup is done before
        // the first touch.
        HudTestUtil.idle()
    }

    @After
    fun stopApp() {
        // Destroying the activity keeps the next test's freshly built one from sharing its screen.
        controller.pause().stop().destroy()
    }

    @Test
    fun aTapOnTheLocationTitleOpensTheLocationSearch() {
        HudTestUtil.tap(hud.headerController.getLocationButtonController().getButton())
        waitFor("the location search") { fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) != null }
    }

    @Test
    fun aTapOnTheLandscapeButtonOpensTheOrganizer() {
        HudTestUtil.tap(hud.headerController.landscapeButton)
        waitFor("the organizer") { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) != null }
    }

    @Test
    fun pullingTheLandscapeDownReloadsTheWeather() {
        // Any change event on the current weather after the pull counts as a reload.
        val current = fragment.getAppController().glModel.location.weather.current
        var changes = 0
        current.onChange.add(EventListener { changes++ })
        val stage = hud.requireStage()
        // The probe tries heights from 90% of the stage upward, e.g. 1728, 1536, 1344 ... on a
        // 1920 tall stage, and takes the first where a down touch finds no touch target; the
        // cancel ends each probe gesture. If every height is covered, first throws.
        val x = stage.width / 2
        // A point of the landscape that no HUD control covers.
        val y = listOf(0.9f, 0.8f, 0.7f, 0.6f, 0.5f).map { stage.height * it }.first { candidate ->
            HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, x, candidate)
            val free = stage.touchTarget == null
            HudTestUtil.touch(stage, RsMotionEvent.ACTION_CANCEL, x, candidate)
            free
        }
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, x, y)
        // Moves run from y - 40 (i = 1) to y + 140 (i = 10) in steps of 20, so the finger first
        // rises a little, then pulls 140 down.
        for (i in 1..10) HudTestUtil.touch(stage, RsMotionEvent.ACTION_MOVE, x, y - 60f + i * 20f)
        // the refresh indicator follows the finger, fully shown past the refresh distance
        val indicator = hud.refreshSwitchController.getView()
        // Alpha 1, the same stage and a position below contentTop together show the indicator is
        // on screen and fully shown.
        assertTrue(indicator.alpha == 1f && indicator.stage === stage && indicator.y > hud.contentTop)
        // The up is where the last move ended, so the release adds no extra distance.
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_UP, x, y + 140f)
        waitFor("the reloaded weather") { changes > 0 }
    }

    @Test
    fun weatherOlderThanTheServedMaxAgeIsReloadedOnResume() {
        // The max age is the remote config's, as the stub server serves it (stubs/stubserver/data/remote-config.json).
        val maxAge = YoHost.getInstance().remoteConfig.getWeatherMaxAgeMs("current")
        val current = fragment.getAppController().glModel.location.weather.current
        // A downloadGmt of 0 means no weather has loaded yet, so this waits for the first load and
        // keeps its time as the baseline.
        waitFor("the weather") { current.downloadGmt != 0L }
        val shown = current.downloadGmt
        // Time passes beyond the max age (the server's answer expires with it) while the app is away.
        controller.pause()
        // Shifts the app's clock one minute past the max age, so the shown weather is older than
        // allowed when the app resumes.
        TimeUtil.setDebugGmtOffset(maxAge + TimeUtil.MINUTE)
        // With the cache empty the resume cannot reuse the stored answer and must fetch again,
        // which moves downloadGmt.
        WeatherManager.getCache().clear()
        controller.resume()
        try {
            waitFor("the reloaded weather") { current.downloadGmt > shown }
        } finally {
            TimeUtil.setDebugGmtOffset(0)
        }
    }

    @Test
    fun aTapOnTheTemperatureOpensTheInspectorWithItsPages() {
        val folderController = hud.inspectorFolderController
        HudTestUtil.tap(folderController.getTemperatureIndicator())
        // The tap opens the folder and shows its panel with a width, attached to a parent.
        assertTrue(folderController.getFolder().isOpen)
        val panel = folderController.getPanel()
        assertTrue(panel.isVisible && panel.width > 0f)
        assertNotNull(panel.parent)
        // a swipe to the left turns to the next page, which the crumb bar marks
        val selectedCrumb = panel.children.filterIsInstance<CrumbBar>().single().children.last()
        val firstX = selectedCrumb.x
        // 80% of the panel's width converts to stage coordinates, because touches are given in
        // stage space.
        val p = panel.localToGlobal(Point(panel.width * 0.8f, panel.height / 2), Point())
        // dy is 0 and dx is negative: for a 1000 wide panel the finger moves 600 to the left.
        HudTestUtil.drag(hud.requireStage(), p.x, p.y, 0f, -panel.width * 0.6f)
        waitFor("the next page") { selectedCrumb.x > firstX }
        // the pages lie side by side, and the swipe settles with the next page in view
        val pages = panel.children.first { it.name == "pages" } as DisplayObjectContainer
        assertEquals(pages.getChildAt(0).y, pages.getChildAt(1).y)
        // Settled means page 1's left edge lies within a twentieth of the panel's width of the
        // panel's left edge, e.g. under 50 for a 1000 wide panel.
        waitFor("the page to settle") { abs(pages.getChildAt(1).localToGlobal(Point(), Point()).x - panel.localToGlobal(Point(), Point()).x) < panel.width / 20 }
    }

    /**
     * Depth-first, parent before children, listing the object itself and every descendant.
     */
    private fun tree(o: DisplayObject): List<DisplayObject> = listOf(o) + (o as? DisplayObjectContainer)?.children?.flatMap { tree(it) }.orEmpty()

    /**
     * Filters tree with the reified type, so all<TextLabel>(panel) finds labels at any depth.
     */
    private inline fun <reified T> all(o: DisplayObject): List<T> = tree(o).filterIsInstance<T>()

    /** Selects the place [id] and waits until it is shown with its weather. */
    private fun select(id: String) {
        val app = fragment.getAppController()
        app.selectLocation(id, true)
        // The id alone is not enough: the weather must be present and the wait screen gone before
        // a test reads what the HUD shows.
        waitFor("the location") { app.glModel.location.id == id && app.glModel.getMomentModel().weather.have && !app.view.waitController.waitScreen.isVisible }
    }

    @Test
    fun aLeftSwipeOnTheForecastBringsTheLaterDaysIn() {
        val panel = hud.forecastPanelController.getView()
        val tiles = panel.getTileContainer()
        waitFor("the day tiles") { tiles.children.size > 1 && tiles.getChildAt(1).isVisible }
        // Tiles past the panel's edge are not visible; the swipe must make at least one of them
        // visible.
        val hidden = tiles.children.filter { !it.isVisible }
        assertTrue(hidden.isNotEmpty())
        val p = panel.localToGlobal(Point(panel.width * 0.8f, panel.height / 2), Point())
        HudTestUtil.drag(hud.requireStage(), p.x, p.y, 0f, -panel.width * 0.5f)
        // One second of looper time lets the scroll run to its end before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first tile's left edge now lies left of the panel's, so the row has scrolled left.
        assertTrue(tiles.getChildAt(0).localToGlobal(Point(), Point()).x < panel.localToGlobal(Point(), Point()).x)
        assertTrue(hidden.any { it.isVisible })
    }

    @Test
    fun theInspectorShowsTheSunTimesOfThePlaceSelected() {
        select("1816670")
        HudTestUtil.tap(hud.inspectorFolderController.getTemperatureIndicator())
        val model = fragment.getAppController().glModel
        // The zone's offset now, in milliseconds; subtracting it from the local day start gives
        // the GMT instant passed to SunCalc.
        val offset = TimeZone.getTimeZone("Asia/Shanghai").getOffset(System.currentTimeMillis()).toLong()
        val day = model.getMomentModel().moment.getLocalDay()
        val sun = SunCalc.riseSet(day - offset, offset, checkNotNull(model.location.getEarthPosition()))
        // Formatted with the app's own formatter and flags so the expected strings match the
        // labels exactly; containsAll needs both times shown somewhere in the panel.
        val expected = listOf(sun.sunrise, sun.sunset).map { TimeFormatter.getInstance().format(it, false, true) }
        waitFor("Beijing's sun times") { all<TextLabel>(hud.inspectorFolderController.getPanel()).map { it.getText() }.containsAll(expected) }
    }

    @Test
    fun aPlaceByTheWaterShowsItsWaterAndTheProviderButtonOpensTheWeathersLink() {
        select("2147714")
        HudTestUtil.tap(hud.inspectorFolderController.getTemperatureIndicator())
        val panel = hud.inspectorFolderController.getPanel()
        // Only a visible label counts, since the panel may hold hidden labels for other places.
        waitFor("the water") { all<TextLabel>(panel).any { it.isVisible && it.getText().startsWith("Water ") } }
        val link = checkNotNull(fragment.getAppController().glModel.getMomentModel().weather.link).url
        // The weather's link must point at the stub server, so the started activity below is
        // compared with that link.
        assertTrue(link.startsWith(StubServers.getUrl()))
        // the provider's button (the station's name) is on the next page
        val p = panel.localToGlobal(Point(panel.width * 0.8f, panel.height / 2), Point())
        HudTestUtil.drag(hud.requireStage(), p.x, p.y, 0f, -panel.width * 0.6f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // single fails if no button, or more than one, has a label ending this way.
        val button = all<Button>(panel).single { it.getLabel().getText().endsWith("YSSY") }
        assertTrue(button.isEnabled)
        HudTestUtil.tap(button)
        // The peeked intent's data string is the link, so the tap asked the system to open that
        // page.
        waitFor("the provider's page") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.dataString == link }
    }

    @Test
    fun aTapOnAForecastDayMovesTheMomentToThatDay() {
        val tiles = hud.forecastPanelController.getView().getTileContainer()
        waitFor("the day tiles") { tiles.children.size > 1 && tiles.getChildAt(1).isVisible }
        val tomorrow = tiles.getChildAt(1) as DayTile
        // the day shows its weather icon and temperature
        fun icons(o: DisplayObject): List<WeatherIconControl> =
            if (o is WeatherIconControl) listOf(o) else (o as? DisplayObjectContainer)?.children?.flatMap { icons(it) }.orEmpty()
        val icon = icons(tomorrow).single()
        // A frame index of 0 or more means the icon has a frame chosen; the temperature label must
        // not be empty.
        assertTrue(icon.isVisible && icon.frameIndex >= 0 && tomorrow.getTemperatureLabel().getText().isNotEmpty())
        HudTestUtil.tap(tomorrow)
        val moment = fragment.getAppController().glModel.getMomentModel().moment
        assertFalse(moment.isLive())
        // The moment jumps to the tile's day, the landscape's own moment follows it, and the HUD
        // stays open.
        assertEquals(tomorrow.getMoment().getDayStart(), moment.getLocalDay())
        assertEquals(moment.getLocalDay(), fragment.getAppController().view.landscapeController.landscapeContext.moment.getLocalDay())
        assertTrue(hud.hud.isOpen)
        // the LIVE button shown off live takes the app back to now
        HudTestUtil.tap(hud.liveButtonController.getView())
        assertTrue(moment.isLive())
        // Back to live also leaves the model active.
        assertTrue(fragment.getAppController().glModel.isActive)
    }

    @Test
    fun draggingTheHudUpHidesTheWeatherInfo() {
        val forecast = hud.forecastPanelController.getView()
        val stage = hud.requireStage()
        val x = stage.width / 2
        val y = forecast.localToGlobal(Point(0f, forecast.height / 2), Point()).y
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, x, y)
        // Moves go up 20 at a time, to 200 above the start, and the up ends there.
        for (i in 1..10) HudTestUtil.touch(stage, RsMotionEvent.ACTION_MOVE, x, y - i * 20f)
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_UP, x, y - 200f)
        // Read only after the swipe animation ends, otherwise the HUD could still be moving.
        waitFor("the panel to settle") { !hud.hud.getSwipeController().isSwiping() }
        assertFalse(hud.hud.isOpen)
        // The forecast's bottom edge at or above 0 means the panel is entirely above the stage.
        assertTrue(forecast.localToGlobal(Point(0f, forecast.height), Point()).y <= 0f)
        assertFalse(hud.infoFlowController.getView().isVisible)
    }

    @Test
    fun draggingTheHiddenHudDownByTheTemperatureShowsTheWeatherInfoAgain() {
        val forecast = hud.forecastPanelController.getView()
        val folder = hud.inspectorFolderController
        val stage = hud.requireStage()
        // A drag of 200 up from the forecast's middle hides the HUD, which leaves the inspector
        // folder open.
        HudTestUtil.drag(stage, stage.width / 2, forecast.localToGlobal(Point(0f, forecast.height / 2), Point()).y, -200f)
        waitFor("the panel to settle") { !hud.hud.getSwipeController().isSwiping() }
        assertFalse(hud.hud.isOpen)
        assertTrue(folder.getFolder().isOpen)
        val t = folder.getTemperatureIndicator()
        val p = t.localToGlobal(Point(t.width / 2, t.height / 2), Point())
        // Dragging 200 down from the temperature indicator brings the HUD back to y 0 and closes
        // the folder again.
        HudTestUtil.drag(stage, p.x, p.y, 200f)
        waitFor("the panel to settle") { !hud.hud.getSwipeController().isSwiping() }
        assertTrue(hud.hud.isOpen)
        assertFalse(folder.getFolder().isOpen)
        assertEquals(0f, hud.hud.y)
        assertTrue(hud.infoFlowController.getView().isVisible)
    }

    @Test
    fun aTapOnReportWeatherOpensItsDialogOnce() {
        val button = hud.reportWeatherButton
        waitFor("the report-weather button") { button.isVisible }
        HudTestUtil.tap(button)
        // A second tap before the dialog appears must not add a second dialog; the count by tag
        // checks there is only one.
        HudTestUtil.tap(button)
        val fragments = controller.get().supportFragmentManager
        waitFor("the report dialog") { fragments.findFragmentByTag("send_weather_dialog") != null }
        assertEquals(1, fragments.fragments.count { it.tag == "send_weather_dialog" })
    }

    @Test
    fun eachWeatherReportIsCountedSoThatLaterReportsShowAnotherTextThanThanks() {
        val button = hud.reportWeatherButton
        val fragments = controller.get().supportFragmentManager
        val thanks = RtlConfig.get("Thank you!")
        val countBefore = WeatherReportOptions.instance.getReportCount()
        val seen = mutableSetOf<TextPopup>()
        val texts = mutableListOf<String>()
        // Past the first report half the reports are thanked (chosen at random), so a few reports show another text.
        while (texts.size < 3 || texts.all { it == thanks } && texts.size < 20) {
            // Each round waits for the previous dialog to close, so each tap opens a new one.
            waitFor("the report-weather button") { button.isVisible && fragments.findFragmentByTag("send_weather_dialog") == null }
            HudTestUtil.tap(button)
            waitFor("the report dialog") { (fragments.findFragmentByTag("send_weather_dialog") as? DialogFragment)?.dialog?.isShowing == true }
            val dialog = (fragments.findFragmentByTag("send_weather_dialog") as DialogFragment).dialog as AlertDialog
            // Picks the first item of the dialog's list, which makes the report.
            dialog.listView.performItemClick(null, 0, 0)
            // seen holds earlier popups, so only the popup this report showed is read.
            waitFor("the report's text") { hud.children.any { it is TextPopup && it !in seen } }
            val popup = hud.children.filterIsInstance<TextPopup>().first { it !in seen }
            seen.add(popup)
            texts.add(popup.getTextField().getText())
        }
        // Every report adds exactly one to the stored count.
        assertEquals(countBefore + texts.size, WeatherReportOptions.instance.getReportCount())
        // Only a first-ever report is sure to be thanked.
        if (countBefore == 0) assertEquals(thanks, texts[0])
        assertTrue(texts.toString(), texts.any { it != thanks })
    }

    @Test
    fun thePrecipitationChanceShowsItsValueAtTheFootOfTheStage() {
        val precipitation = fragment.getAppController().glModel.getMomentModel().weather.sky.precipitation
        val view = hud.precipitationChanceController.getView()
        waitFor("the precipitation chance") { precipitation.have() && view.isVisible }
        HudTestUtil.idle()
        // The value is the second child of the layout inside the skinned view; the casts fail if
        // that layout changes.
        val value = ((view as SkinnedContainer).content as LayoutContainer).getChildAt(1) as Button
        // The chance is shown as a rounded percentage: a probability of 0.35 reads 35%.
        assertEquals("${Math.round(precipitation.probability * 100)}%", value.getLabel().getText())
        val bottom = view.localToGlobal(Point(0f, view.height), Point()).y
        // The bottom edge lies within the stage and below contentTop, so the value sits low on the
        // stage.
        assertTrue(view.stage === hud.stage && view.height > 0f && bottom <= hud.requireStage().height && bottom > hud.contentTop)
    }

    @Test
    fun aPinchOnTheLandscapeShowsRestoreViewWhoseTapRestoresTheView() {
        val view = hud.landscape.view
        val button = hud.restoreLandscapeViewButtonController.getView()
        // Pinches wait until the view can transform and starts from its default.
        waitFor("the landscape") { view.isReadyToTransform && view.transform == view.defaultTransform }
        val stage = hud.requireStage()
        // Three scale events at (500, 900) with phases 1, 0 and 2 and factors 1, 1.5 and 1; the
        // scale read below is 1.5.
        for ((phase, factor) in listOf(1 to 1f, 0 to 1.5f, 2 to 1f)) {
            val ms = System.currentTimeMillis()
            stage.handleScaleEvent(ScaleEvent(GlMotionEvent(null, RsMotionEvent.ACTION_MOVE, 500f, 900f, ms), 500f, 900f, factor, phase))
        }
        assertEquals(1.5f, checkNotNull(view.transform).scale)
        // x of 0 or more keeps the button from being counted while it is still left of the stage.
        waitFor("the restore button") { button.isVisible && button.x >= 0f }
        HudTestUtil.tap(button)
        // well within the ten seconds the button stays after a pinch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(view.defaultTransform, view.transform)
        assertFalse(button.isVisible)
    }

    @Test
    fun anotherLocationLoadsUnderTheWaitScreenThatShowsItsName() {
        val app = fragment.getAppController()
        val waitScreen = app.view.waitController.waitScreen
        app.selectLocation("2988507", true)
        // Idling once lets the wait screen appear before the new place has loaded.
        HudTestUtil.idle()
        assertTrue(waitScreen.isVisible && waitScreen.alpha > 0f)
        val page = checkNotNull(waitScreen.progressPage)
        // The progress page shows the place's name while it loads.
        waitFor("the name on the wait screen") { page.children.any { (it as? TextLabel)?.getText()?.startsWith("Paris") == true } }
        waitFor("the location") { app.glModel.location.id == "2988507" && !waitScreen.isVisible }
    }

    @Test
    fun aTouchOnTheTimeBarMovesTheMomentToThatTime() {
        val bar = hud.timeBarController.getTimeBar()
        // The time the bar maps to its middle; a tap at the bar's centre uses the same local x.
        val expected = bar.getTimeForX(bar.width / 2)
        HudTestUtil.tap(bar)
        val moment = fragment.getAppController().glModel.getMomentModel().moment
        assertFalse(moment.isLive())
        assertEquals(expected, moment.getLocalTimeMs())
        // the clock under the bar shows that time
        val clock = hud.timeIndicatorController.getView().getTimeLabel().children.map { (it as TextLabel).getText() }
        // Children 0 and 2 of the label are the hours and minutes; for 45,000,000 ms the minutes
        // are 45,000,000 / 60,000 % 60 = 30.
        assertEquals(listOf(TimeFormat.getFormatter().formatHours(expected), TimeTextUtil.formatMinutes((expected / 60000 % 60).toInt())), listOf(clock[0], clock[2]))
    }

    @Test
    fun thePhotoLandscapesNightViewFollowsTheTimeShown() {
        val app = fragment.getAppController()
        // "City roofs" has a night photo
        app.selectLandscape(LandscapeServer.resolvePhotoLandscapeUrl("3102"), true)
        // A lambda, because the stage view's landscape object is replaced when a landscape loads
        // and must be read again each time.
        val landscape = { app.view.stageView.landscape }
        waitFor("the photo landscape") { landscape()?.toString() == "City roofs" }
        val bar = hud.timeBarController.getTimeBar()
        val day = app.glModel.getMomentModel().moment.getLocalDay()
        fun touchBarAt(hour: Int) {
            // The x for day plus the hour, e.g. 12 gives day + 43,200,000 ms, converted to stage
            // coordinates.
            val p = bar.localToGlobal(Point(bar.getXForTime(day + hour * 3600000L), bar.height / 2), Point())
            HudTestUtil.touch(bar.requireStage(), RsMotionEvent.ACTION_DOWN, p.x, p.y)
            HudTestUtil.touch(bar.requireStage(), RsMotionEvent.ACTION_UP, p.x, p.y)
        }
        touchBarAt(12)
        // An info id of null is the day view, and "night" the night view, whose photo must also be
        // installed.
        waitFor("the day view") { landscape().view.info.id == null }
        touchBarAt(23)
        waitFor("the night view") { landscape().view.info.id == "night" && (landscape().view as PhotoLandscapeView).isContentInstalled }
    }

    @Test
    fun aTapOnTheWeatherStateInTheInfoFlowOpensTheCurrentWeatherSettings() {
        val state = hud.infoFlowController.getView().children.first { it is WeatherStatePanel }
        waitFor("the weather state") { state.isVisible }
        HudTestUtil.tap(state)
        waitFor("the current weather settings") {
            // Peek leaves the started intent in place, so it can be used below to build the
            // settings screen.
            shadowOf(controller.get()).peekNextStartedActivity()?.component?.className == CurrentWeatherSettingsActivity::class.java.name
        }
        // it is the weather screen: a current weather provider chosen there comes back as data
        val screen = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        waitFor("its rows") { screen.fragment != null }
        val list = (screen.fragment as PreferenceFragmentCompat).findPreference<ListPreference>("current")!!
        // The value is set only if the preference's change listener accepts it, as a tap in the
        // list would do.
        if (list.callChangeListener("owm")) list.value = "owm"
        assertNotNull(shadowOf(screen).resultIntent)
        // Resets the current weather provider so that later tests use the default one.
        WeatherManager.setProviderId("current", null)
    }
}
