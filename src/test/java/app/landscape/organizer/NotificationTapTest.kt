/*
 * Starts MainActivity with launcher intents that carry notification data as string extras, and
 * checks what the app does with them. A landscape or update notice shows a dialog whose positive
 * button starts a view intent. A place-and-time notice switches the shown location and time. tap
 * builds the launch intent and resolves it, and startAndPress boots the app with it and presses
 * the dialog. The last test delivers later taps to the running activity by pausing, passing a new
 * intent and resuming.
 */
package app.landscape.organizer

import app.guide.TutorialStart
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServers
import time.TimeUtil
import java.time.Duration
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication

/**
 * A pushed notification's tap, as Android hands it to the launcher activity: its data as string
 * extras on the launch intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class NotificationTapTest {
    private fun idleUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    /**
     * Builds a main launcher intent for the app's package with each pair as a string extra.
     * TutorialStart.delivered must resolve it to MainActivity, which the assert checks.
     */
    private fun tap(vararg extras: Pair<String, String>): Intent {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("yo.app")
        extras.forEach { intent.putExtra(it.first, it.second) }
        return TutorialStart.delivered(intent).also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    /** Starts the app with the tap, waits for the dialog it names and presses its button. */
    private fun startAndPress(intent: Intent, title: String): Intent {
        StubServers.startForApp(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // The dialog is only read once the app is ready and an alert dialog is showing. Checking
        // either alone could let the next line read a missing or earlier dialog.
        idleUntil { fragment.isAppReady && (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the click's handler runs and starts the activity that is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun aLandscapeNotificationOffersTheLandscapeAndOpensIt() {
        val url = "http://127.0.0.1:1/landscape/com.example.beach"
        // The landscape extra's URL must come back unchanged as the data of a view intent.
        val opened = startAndPress(tap(NotificationKeys.TITLE to "New landscape", NotificationKeys.TEXT to "Beach", "landscape" to url), "New landscape")
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }

    @Test
    fun aNotificationForANewerVersionAsksForTheUpdate() {
        // With a versionCode of 100000 the dialog asks for the update, and its button opens a view
        // intent whose data names the package.
        val opened = startAndPress(tap(NotificationKeys.TITLE to "Update", NotificationKeys.TYPE to "sale", "versionCode" to "100000"), "Update")
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.contains("yo.app"))
    }

    @Test
    fun aPlaceAndTimeNotificationShowsThePlaceAtItsTimeAndTheNextStartIsHandledOnce() {
        StubServers.startForApp(0)
        // The first start carries no extras, so no dialog is waited for; the app only has to get
        // ready.
        val start = Robolectric.buildActivity(MainActivity::class.java, tap()).setup()
        val fragment = start.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        idleUntil { fragment.isAppReady }
        val app = fragment.getAppController()
        val location = app.getModel().location
        // Android hands a running activity its next intent between a pause and a resume.
        start.pause().newIntent(tap("locationId" to "2761369", "time" to "06:30")).resume()
        // Waits until the location resolves to the tapped id and the app is no longer busy, so the
        // name and time read next are settled.
        idleUntil { location.resolvedId == "2761369" && !app.isBusy() }
        assertEquals("Vienna", location.info!!.name)
        // The local time modulo one day must be 6.5 hours, the tap's "06:30". The delta of 0.0
        // demands it exactly.
        assertEquals(6.5 * TimeUtil.HOUR, (app.getModel().getMomentModel().moment.getLocalTimeMs() % TimeUtil.DAY).toDouble(), 0.0)

        var changes = 0
        // Counts location changes from here on. Ten or more would throw from check and fail the
        // test, as happens if the earlier tap is handled again and again.
        location.locationManager.onChange.add { check(++changes < 10) { "the selection keeps changing" } }
        start.pause().newIntent(tap()).resume()
        // Runs 40 rounds of 50 ms of looper time, 2 s in all, sleeping 5 ms of real time each, so
        // repeated handling has time to show.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        // The selection must still agree with the shown location, so it did not move away after
        // the plain tap.
        assertEquals(location.locationManager.selectedId, location.id)
    }
}
