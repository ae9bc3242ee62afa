/*
 * GuideOptions.getDueLaunchCount is read as "due now" at 0 and "not due" at -1. For a sale cycle
 * it returns the launch count at which the sale becomes due. The result comes from the stored next
 * time, the launch count and the launches a cycle waits.
 */
package app.guide

import android.app.Application
import options.GuideOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import settings.Prefs
import time.TimeUtil

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromoScheduleTest {
    @Test
    fun aShownPromoWaitsForItsReminderAndANewSaleCycleCountsLaunchesAgain() {
        Prefs.setLaunchCount(10)
        // With no next time stored, the promo is due now.
        assertEquals(0, GuideOptions.getDueLaunchCount("photoLandscape"))
        // Shown without "Remind Me Later": never again.
        GuideOptions.setNextTime("photoLandscape", -1)
        assertEquals(-1, GuideOptions.getDueLaunchCount("photoLandscape"))
        // "Remind Me Later": due once the reminder time has come.
        GuideOptions.setNextTime("photoLandscape", TimeUtil.now() + TimeUtil.DAY)
        // A reminder time one day ahead is not due yet.
        assertEquals(-1, GuideOptions.getDueLaunchCount("photoLandscape"))
        GuideOptions.setNextTime("photoLandscape", TimeUtil.now() - 1)
        assertEquals(0, GuideOptions.getDueLaunchCount("photoLandscape"))

        GuideOptions.setNextTime("sale", -1)
        GuideOptions.setDueAfterLaunches("sale", 4)
        // With 10 launches so far, due after 4 more gives 10 + 4 = 14.
        assertEquals(14, GuideOptions.getDueLaunchCount("sale"))
    }

    @Test
    fun anOfferedLandscapeIsNotOfferedAgain() {
        GuideOptions.markLandscapeOffered("com.example.ocean-update")
        assertTrue(GuideOptions.isDismissed("com.example.ocean-update"))
    }
}
