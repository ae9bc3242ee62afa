/*
 * These tests open the main screen through TutorialStart.startAsADevice as a returning user, then
 * check which guide the guide controller picked and how that guide ends. The start helper lays
 * down a baseline that keeps the other guides from being picked: the notable date is off, the
 * ocean update is dismissed, and the tutorials are done. Each test's conditions block runs after
 * that baseline, so it can turn one case back on. Dialogs are found by the text they show. restore
 * undoes the clock offset, the external storage flag, the notification state and any dialogs left
 * open, because all of these outlast a single test.
 */
package app.guide

import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RatingBar
import android.widget.TextView
import app.core.YoHost
import app.landscape.HudTestUtil
import app.landscape.organizer.MainFragment
import options.GuideOptions
import options.HudOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import settings.Prefs
import time.TimeUtil
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import java.util.Calendar
import java.util.TimeZone

/**
 * The landscape guides the main screen's start picks (GuideController.startFirstGuide), each from the
 * start of a returning user (home fixed, the tutorials done unless the test says otherwise).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class LandscapeGuidesTest {
    /**
     * Kept as a function reference so the calls read as in the other tests. It idles the main
     * looper in 50 ms steps until the condition holds, and throws once 60 s have passed without
     * it.
     */
    private val waitFor = TutorialStart::waitFor

    /** The [launch]th start of the main screen, with [conditions] set before it; waits for its guide. */
    private fun start(launch: Int = 5, conditions: () -> Unit = {}): MainFragment {
        // The block runs after the model and the fixed home exist but before MainActivity is
        // built. So everything set in it is already in place when the guide controller makes its
        // first pick.
        val fragment = TutorialStart.startAsADevice {
            // Home's landscapes are known and announced (a collection opened before adds an info of
            // each landscape it lists, unannounced, unless one is there).
            for (id in arrayOf("2469", "3101")) LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl(id)).also { it.isNotified = true }.apply()
            // The stored count is one less than [launch], so the default of 5 stores 4.
            Prefs.setLaunchCount(launch - 1)
            Prefs.setTutorialComplete(true)
            Prefs.setTutorialDone(true)
            Prefs.setHudExpanded(true)
            // Notable dates are off so the egg hunt isn't picked. The egg hunt test turns them
            // back on in its conditions.
            Prefs.setBoolean("notable_date_enabled", false)
            // Marking the ocean update as dismissed keeps that landscape offer out of the pick.
            GuideOptions.setDismissed("com.yowindow.ocean-update", true)
            // These run last, so a test's conditions override any baseline value above.
            conditions()
        }
        // The tests read currentGuide right after start returns, so the start must be finished
        // first.
        waitFor("the start") { fragment.isAppReady }
        return fragment
    }

    /**
     * Time, application flags, notification state and shown dialogs are process-wide in
     * Robolectric. Each test that changes one of them relies on this method to put it back.
     */
    @After
    fun restore() {
        // The egg hunt test shifts TimeUtil's clock. Zero puts it back to the system time.
        TimeUtil.setDebugGmtOffset(0)
        val app = RuntimeEnvironment.getApplication()
        // Clears only the FLAG_EXTERNAL_STORAGE bit by and-ing with its inverse, so the other
        // flags keep their values.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE.inv()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // Dialogs still open would otherwise match a later test's shownDialog.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
    }

    /** The dialog on screen that shows [text]. */
    private fun shownDialog(text: String): Dialog {
        // A dialog matches only while it is showing. findViewsWithText fills the list with views
        // under the decor view whose text contains [text], so a non-empty list means a match.
        fun shows(d: Dialog) = d.isShowing && ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        waitFor(text) { ShadowDialog.getShownDialogs().any(::shows) }
        // If more than one dialog matches, the last one in ShadowDialog's list is taken.
        return ShadowDialog.getShownDialogs().last(::shows)
    }

    @Test
    fun onANotableDateTheEggHuntIsAnnouncedAndStartDismissesIt() {
        // This start turns notable dates on and moves the clock to 31 December, 12:00 UTC, of the
        // current year.
        val fragment = start {
            Prefs.setBoolean("notable_date_enabled", true)
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.set(c.get(Calendar.YEAR), Calendar.DECEMBER, 31, 12, 0)
            // The offset is the target time minus now, so TimeUtil.now() reads the target instant
            // from here on.
            TimeUtil.setDebugGmtOffset(c.timeInMillis - System.currentTimeMillis())
        }
        val guide = fragment.guideController.currentGuide as EggHuntDialog
        val dialog = shownDialog("Easter egg hunt")
        // The hunt counts as started on the landscape's info as soon as the dialog is up, before
        // any button is pressed.
        assertTrue(fragment.getAppController().view.stageView.landscape.requireInfo().eggHuntStarted)
        dialog.findViewById<TextView>(R.id.ok_button).performClick()
        HudTestUtil.idle()
        // Pressing OK closes the dialog and finishes the guide. No other guide takes its place.
        assertTrue(!dialog.isShowing && guide.isFinished)
        assertEquals(null, fragment.guideController.currentGuide)
    }

    @Test
    fun onExternalStorageTheWarningShowsAndOkStoresItsShowAgainBox() {
        val context = RuntimeEnvironment.getApplication()
        // The flag is set in conditions, so the storage check sees it on the first pick. restore
        // clears it again.
        start { context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_EXTERNAL_STORAGE }
        val dialog = shownDialog("installed on an external storage") as android.app.AlertDialog
        // Unticking the box and then pressing the positive button stores the warning as off.
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HudTestUtil.idle()
        assertFalse(Prefs.isExternalStorageWarningEnabled())
    }

    @Test
    fun newLandscapesOfHomeOpenTheLandscapeCollectionAndAreMarkedNotified() {
        // This info is built without isNotified. Applying it in conditions, after the baseline
        // loop, makes 2469 an unannounced landscape of home again.
        val lake = LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("2469"))
        val fragment = start { lake.apply() }
        assertTrue(fragment.guideController.currentGuide is NewLandscapesGuide)
        // Passes once the organizer's fragment in its container exists and isn't hidden.
        waitFor("the collection") { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isHidden == false }
        assertTrue(lake.isNotified)
    }

    @Test
    fun aPendingNewLandscapesNoticeShowsItsDialogAndTryOpensTheCollection() {
        val fragment = start {
            // The showcase is known (the collection downloaded it before) and one of its landscapes is new.
            YoModel.showcaseRepo.downloadShowcase()
            YoModel.showcaseRepo.flush()
            // The short id 3103 is not one of the two the baseline announces. It is flagged new so
            // the dialog has something to list.
            LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("3103")).also { it.isNew = true }.apply()
            Prefs.setBooleanFlag("new_landscapes_notification_pending", true)
        }
        val guide = fragment.guideController.currentGuide as NewLandscapesGuide
        val dialog = shownDialog("New landscapes added")
        val tryButton = dialog.findViewById<Button>(R.id.ok_button)
        // The Try button stays disabled until the list behind the dialog has loaded.
        waitFor("the list") { tryButton.isEnabled }
        tryButton.performClick()
        waitFor("the collection") { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isHidden == false }
        assertTrue(guide.isFinished && !dialog.isShowing)
        // Opening the collection clears the pending notice flag.
        assertFalse(Prefs.getBooleanFlag("new_landscapes_notification_pending"))
    }

    @Test
    fun withoutNotificationsNewLandscapesAreMarkedNotifiedAndThePendingNoticeDropped() {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val lake = LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("2469"))
        val fragment = start {
            // With notifications off, the guide isn't picked. The landscape is still marked
            // notified and the pending flag is still cleared, as the asserts below check.
            manager.setNotificationsEnabled(false)
            lake.apply()
            Prefs.setBooleanFlag("new_landscapes_notification_pending", true)
        }
        assertFalse(fragment.guideController.currentGuide is NewLandscapesGuide)
        assertTrue(lake.isNotified)
        assertFalse(Prefs.getBooleanFlag("new_landscapes_notification_pending"))
    }

    @Test
    fun theStoreGuideAsksForARatingAndFiveStarsOpenTheStorePage() {
        // Its start gate needs the free edition (this build is the full one): the guide itself runs
        // on the started main screen.
        val fragment = start()
        // The guide is built and started directly, so the free-edition gate on its pick is never
        // consulted.
        fragment.guideController.startGuide(GuideController.StoreGuide(fragment, fragment.guideController))
        val dialog = shownDialog("Rate the app") as android.app.AlertDialog
        (shadowOf(dialog).view as RatingBar).rating = 5f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HudTestUtil.idle()
        // Only the action is checked, not the target the intent points to.
        assertEquals(Intent.ACTION_VIEW, shadowOf(fragment.requireActivity()).nextStartedActivity.action)
    }

    @Test
    fun aFullVersionUserGetsTheHudTutorialLastAndItsCloseButtonEndsIt() {
        // From the 15th launch no prompt is due, and the start ends with the tutorial not yet seen.
        val fragment = start(15) {
            // A collapsed HUD, an open HudOptions and a tutorial not yet closed make the HUD
            // tutorial the guide this start ends with.
            Prefs.setHudExpanded(false)
            Prefs.setHudTutorialClosed(false)
            HudOptions.setOpen(true)
        }
        val guide = fragment.guideController.currentGuide as LandscapeGuide
        val hud = fragment.getAppController().view.hud
        // The close button shows 2 s into the tutorial, by the landscape's frame clock.
        waitFor("the close button") { hud.children.any { it.name == "close-button" && it.isVisible } }
        // Taps the first child named close-button, the same one the wait above found visible.
        HudTestUtil.tap(hud.children.first { it.name == "close-button" })
        waitFor("the tutorial's end") { guide.isFinished && Prefs.isLandscapeTutorialSeen() }
    }
}
