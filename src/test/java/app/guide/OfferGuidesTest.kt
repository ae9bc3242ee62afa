/*
 * Each test starts a returning user's main screen in which the guides before the offers are done
 * and every offer is kept from being due. Its setUp block then makes exactly one offer due. The
 * helpers wait out the 5 s a timed offer waits, press a button in the latest dialog, and read the
 * next activity the fragment started. There is no @After here, so tests that change the clock,
 * options, the remote config or the license put them back at their own end.
 */
package app.guide

import android.app.Dialog
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.core.LocationPermissionRequest
import app.core.YoHost
import app.landscape.organizer.MainFragment
import ocean.OceanLandscape
import options.AppOptions
import options.GuideOptions
import options.OptionValues
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import platform.Platform
import settings.Prefs
import subscription.SubscriptionActivity
import time.TimeUtil
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import java.time.Duration

/** The offers a returning user's start makes, each under the conditions it is made on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class OfferGuidesTest {
    /** A returning user's main screen with the guides before the offers done and the offers not due; [setUp] makes one due. */
    private fun start(setUp: () -> Unit): MainFragment {
        // The baseline below is set first and setUp runs last, so setUp can override any of it.
        val fragment = TutorialStart.startAsADevice {
            Prefs.setLaunchCount(4)
            Prefs.setTutorialComplete(true)
            Prefs.setTutorialDone(true)
            Prefs.setHudTutorialClosed(true)
            Prefs.setBoolean("notable_date_enabled", false)
            // The ocean offer test lowers this to 1045 to make its offer due. Left at 1046, that
            // offer isn't made.
            Prefs.putInt("last_version_code", 1046)
            // A next time of -1 keeps the photo offer from being due; see PromoScheduleTest.
            GuideOptions.setNextTime("photoLandscape", -1)
            AppOptions.backgroundLocationPrompt.setEnabled(false)
            setUp()
        }
        TutorialStart.waitFor("the start") { fragment.isAppReady }
        return fragment
    }

    private fun guide(fragment: MainFragment) = fragment.guideController.currentGuide

    /** Waits out the 5 s a timed offer waits for and returns the dialog it shows. */
    private fun shownDialog(): Dialog {
        // Six seconds of looper time pass the 5 s the offer waits, provided nothing touches the
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The newest dialog is the one the offer just showed.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun press(id: Int) {
        shownDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pops the next intent the activity started. A second call would return the one after it.
     */
    private fun opened(fragment: MainFragment) = shadowOf(fragment.requireActivity()).nextStartedActivity

    @Test
    fun theOceanOfferOpensTheOceanAndIsNotMadeAgain() {
        val fragment = start {
            GuideOptions.setDismissed("com.yowindow.ocean-update", false)
            Prefs.putInt("last_version_code", 1045)
        }
        assertTrue(guide(fragment) is NewLandscapeOffer)
        val dialog = shownDialog()
        // The offer counts as made once it was up for 2 s.
        Thread.sleep(2100)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        val app = fragment.getAppController()
        TutorialStart.waitFor("the ocean") { app.view.stageView.landscape is OceanLandscape }
        assertFalse(dialog.isShowing)
        // A second start with the same version code no longer makes the offer, because taking it
        // marked it dismissed.
        assertFalse(guide(start { Prefs.putInt("last_version_code", 1045) }) is NewLandscapeOffer)
    }

    private fun startWithThePhotoOfferInDaylight() = start {
        Prefs.setBoolean("photo_landscape_enabled", false)
        GuideOptions.setNextTime("photoLandscape", 0)
        val home = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        // Picks the smallest whole-hour offset from 0 to 23 at which home is in daylight, and
        // shifts the clock by it. first throws if no such hour exists.
        TimeUtil.setDebugGmtOffset((0..23L).first { home.isDaylight(System.currentTimeMillis() + it * TimeUtil.HOUR) } * TimeUtil.HOUR)
    }

    @Test
    fun thePhotoOfferInDaylightOpensTheCollectionWithTheGalleryAndCamera() {
        val fragment = startWithThePhotoOfferInDaylight()
        assertTrue(guide(fragment) is PhotoLandscapeStep)
        press(R.id.add_button)
        // The collection's callout comes 5 s later and stays 4 s; then the organizer opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TutorialStart.waitFor("the organizer") {
            fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.arguments?.getBoolean("extra_gallery_and_camera_buttons_discovery") == true
        }
        // Puts the clock back, since this class has no restore step.
        TimeUtil.setDebugGmtOffset(0)
    }

    @Test
    fun aCancelledPhotoOfferEndsWhenRemindersAreDisabled() {
        val fragment = startWithThePhotoOfferInDaylight()
        val step = guide(fragment) as PhotoLandscapeStep
        OptionValues.setBoolean("reminder_disabled", true)
        // Cancelling while reminders are disabled ends the step, and no other guide takes its
        // place.
        shownDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(step.isFinished)
        assertNull(guide(fragment))
        OptionValues.setBoolean("reminder_disabled", false)
        TimeUtil.setDebugGmtOffset(0)
    }

    @Test
    fun aNewSaleCycleOffersTheSaleFourLaunchesOnAndItsButtonOpensThePurchase() {
        val first = start {
            // A sale that never ends, at 30 percent, on a license that isn't unlimited.
            YoHost.getInstance().remoteConfig.update(JSONObject().put("sale_end_time", Long.MAX_VALUE).put("sale_percent", 30))
            YoModel.licenseManager.isUnlimited = false
            GuideOptions.setSaleCycleStart(0)
        }
        // A cycle start of 0 means the first start only begins the count, so the sale isn't
        // offered yet.
        assertFalse(guide(first) is SaleDialogCard)
        // Launch count 8 is four more than the 4 of the first start, and now the sale is due.
        val fragment = start { Prefs.setLaunchCount(8) }
        assertTrue(guide(fragment) is SaleDialogCard)
        press(R.id.add_button)
        assertEquals(SubscriptionActivity::class.java.name, opened(fragment).component!!.className)
        // An empty config and an unlimited license undo this test's setUp.
        YoHost.getInstance().remoteConfig.update(JSONObject())
        YoModel.licenseManager.isUnlimited = true
    }

    @Test
    fun theBackgroundLocationStepAsksForThePermission() {
        val fragment = start {
            AppOptions.backgroundLocationPrompt.setEnabled(true)
            AppOptions.backgroundLocationPrompt.setLastTime(0)
            YoModel.locationManager.setGeoLocationEnabled(true)
        }
        assertTrue(guide(fragment) is LocationPermissionStep)
        // button1 is the dialog's positive button.
        press(android.R.id.button1)
        assertEquals(LocationPermissionRequest.PERMISSION, shadowOf(fragment.requireActivity()).lastRequestedPermission.requestedPermissions.single())
        // Geolocation is turned back off after the test.
        YoModel.locationManager.setGeoLocationEnabled(false)
    }

    @Test
    fun theNotificationPromoOpensTheNotificationSettings() {
        val fragment = start {
            GuideOptions.setNextTime("temperatureNotificationMissing", 0)
            shadowOf(Platform.getContext().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        }
        assertTrue(guide(fragment) is NotificationPromo)
        press(android.R.id.button1)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened(fragment).action)
    }

    @Test
    fun theExactAlarmPromoOpensTheExactAlarmSettings() {
        // With exact alarms not allowed, the exact alarm promo becomes the offer that is due.
        val fragment = start { ShadowAlarmManager.setCanScheduleExactAlarms(false) }
        assertTrue(guide(fragment) is ExactAlarmPromo)
        press(android.R.id.button1)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened(fragment).action)
    }
}
