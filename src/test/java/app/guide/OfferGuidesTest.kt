package app.guide

import android.app.Dialog
import android.os.Looper
import android.view.View
import app.landscape.organizer.MainFragment
import ocean.OceanLandscape
import options.GuideOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import settings.Prefs
import yo.app.R
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The offers a returning user's start may make, each under the conditions it is made on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class OfferGuidesTest {
    /** Starts the main screen of a returning user for whom the guides before the offers are done, and the offers [quiet] too. */
    private fun start(setUp: () -> Unit): MainFragment {
        val fragment = TutorialStart.startAsADevice()
        Prefs.setLaunchCount(4)
        Prefs.setTutorialComplete(true)
        Prefs.setTutorialDone(true)
        Prefs.setHudTutorialClosed(true)
        Prefs.setBoolean("notable_date_enabled", false)
        Prefs.putInt("last_version_code", 1046)
        GuideOptions.setNextTime("photoLandscape", -1)
        setUp()
        TutorialStart.waitFor("the start's guide") { fragment.isAppReady }
        return fragment
    }

    /** Waits out the 5 s a timed promo waits for, and returns the dialog it shows. */
    private fun shownDialog(): Dialog {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun theOceanOfferOpensTheOceanAndIsNotMadeAgain() {
        val fragment = start {
            GuideOptions.setDismissed("com.yowindow.ocean-update", false)
            Prefs.putInt("last_version_code", 1045)
        }
        assertTrue(fragment.navigationController.currentGuide is NewLandscapeOffer)
        val dialog = shownDialog()
        // The offer counts as made once it was up for 2 s.
        Thread.sleep(2100)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        val app = fragment.getAppController()
        TutorialStart.waitFor("the ocean") { app.view.stageView.landscape is OceanLandscape }
        assertFalse(dialog.isShowing)
        assertFalse(start { Prefs.putInt("last_version_code", 1045) }.navigationController.currentGuide is NewLandscapeOffer)
    }
}
