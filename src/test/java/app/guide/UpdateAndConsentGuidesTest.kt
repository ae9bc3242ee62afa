package app.guide

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.core.YoHost
import app.landscape.HudTestUtil
import com.google.android.play.core.install.model.AppUpdateType
import options.AppOptions
import options.GuideOptions
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import playcore.AppUpdateStandIn
import rs.lib.gl.ui.Tooltip
import settings.Prefs
import yo.app.R
import yo.host.TestYoWindowApplication
import java.io.File

/** The late startup guides (store update, landscape offer, weather button tooltip, storage migration), each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class UpdateAndConsentGuidesTest {
    /**
     * A returning user past the tutorials opens the app, the guides before [guide]'s in the chain
     * done or not due (the ocean offer made, exact alarms allowed ...) and those after it too;
     * [guide] sets its own conditions.
     */
    private fun start(guide: () -> Unit): GuideController {
        val fragment = TutorialStart.startAsADevice {
            Prefs.setLaunchCount(11)
            Prefs.setTutorialComplete(true)
            Prefs.setHudTutorialClosed(true)
            Prefs.setTutorialDone(true)
            Prefs.setBoolean("notable_date_enabled", false)
            GuideOptions.setDismissed("com.yowindow.ocean-update", true)
            AppOptions.backgroundLocationPrompt.setEnabled(false)
            // Notifications off: new landscapes are not announced (nor is the missing notification).
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            GuideOptions.setNextTime("temperatureNotificationMissing", -1)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            AppOptions.migrationPrompt.setEnabled(false)
            YoHost.getInstance().remoteConfig.update(JSONObject().put("release_version_code", 0))
            GuideOptions.setOpenAnyLandscapeOffered(true)
            guide()
        }
        TutorialStart.waitFor("the start") { fragment.isAppReady }
        return fragment.guideController
    }

    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun aNewReleaseIsOfferedThroughTheStoreOnce() {
        val guides = start { YoHost.getInstance().remoteConfig.update(JSONObject().put("release_version_code", Int.MAX_VALUE)) }
        assertTrue("${guides.currentGuide}", guides.currentGuide is FlexibleUpdateGuide)
        val store = AppUpdateStandIn.getManager(guides.host.requireContext())
        store.setUpdateAvailable(Int.MAX_VALUE, AppUpdateType.FLEXIBLE)
        TutorialStart.waitFor("the store's offer") { store.isConfirmationDialogVisible }
        // The user declines it: the store's answer ends the guide, and this release is not offered again.
        shadowOf(guides.host.requireActivity()).callOnActivityResult(18, Activity.RESULT_CANCELED, null)
        TutorialStart.waitFor("the guide's end") { guides.currentGuide == null }
        assertFalse(FlexibleUpdateGuide.needUpdate())
        // Robolectric destroys no main screen: this one stops listening to the store, so a later start's snackbar is not replaced by its own
        guides.host.getAppUpdateController().dispose()
    }

    @Test
    fun anAcceptedUpdateSaysItIsDownloadedWhileTheAppStaysOpen() {
        val store = AppUpdateStandIn.getManager(RuntimeEnvironment.getApplication())
        val guides = start {
            store.userRejectsUpdate() // an offer left open by an earlier start in this process
            store.setUpdateAvailable(Int.MAX_VALUE, AppUpdateType.FLEXIBLE)
            YoHost.getInstance().remoteConfig.update(JSONObject().put("release_version_code", Int.MAX_VALUE))
        }
        TutorialStart.waitFor("the store's offer") { store.isConfirmationDialogVisible }
        // The user accepts: the store's flow answers, then the download runs to its end.
        store.userAcceptsUpdate()
        shadowOf(guides.host.requireActivity()).callOnActivityResult(18, Activity.RESULT_OK, null)
        store.downloadStarts()
        store.downloadCompletes()
        val coordinator = guides.host.requireActivity().findViewById<android.view.ViewGroup>(R.id.coordinatorLayout)
        TutorialStart.waitFor("the RESTART snackbar") { coordinator.findViewById<Button>(com.google.android.material.R.id.snackbar_action)?.text == "RESTART" }
    }

    @Test
    fun theOpenAnyLandscapeOfferOpensTheOrganizerAndIsMadeOnce() {
        val guides = start { GuideOptions.setOpenAnyLandscapeOffered(false) }
        assertTrue("${guides.currentGuide}", guides.currentGuide is OpenAnyLandscapeOffer)
        TutorialStart.waitFor("the offer") { shownDialog()?.findViewById<Button>(R.id.ok_button) != null }
        // Seen long enough to count as made.
        Thread.sleep(2100)
        shownDialog()!!.findViewById<Button>(R.id.ok_button).performClick()
        TutorialStart.waitFor("the organizer") { guides.host.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) != null }
        assertTrue(GuideOptions.isOpenAnyLandscapeOfferShown())
    }

    @Test
    fun theWeatherButtonTooltipGoesOnceTappedAndIsNotShownAgain() {
        val guides = start {}
        assertTrue("${guides.currentGuide}", guides.currentGuide is WeatherButtonGuide)
        val hud = guides.host.getAppController().view.hud
        TutorialStart.waitFor("the tooltip") { hud.children.any { it is Tooltip } }
        val tooltip = hud.children.first { it is Tooltip }
        HudTestUtil.tap(tooltip)
        TutorialStart.waitFor("the guide's end") { guides.currentGuide == null && tooltip.parent == null }
        assertTrue(GuideOptions.isShown("reportWeatherButton"))
    }

    @Test
    fun theMigrationOfferMovesTheOldLandscapesIntoTheAppsStorage() {
        val context = RuntimeEnvironment.getApplication()
        val old = File(context.getExternalFilesDir(null), "landscapes").apply { mkdirs() }.resolve("a.ywlj").apply { writeText("x") }
        val guides = start {
            AppOptions.migrationPrompt.setEnabled(true)
            shadowOf(context).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        }
        assertTrue("${guides.currentGuide}", guides.currentGuide is MigrationStep)
        TutorialStart.waitFor("the offer") { shownDialog() is AlertDialog }
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TutorialStart.waitFor("the move") { !old.exists() && File(context.filesDir, "landscapes/a.ywlj").exists() }
        assertNull(guides.currentGuide)
    }
}
