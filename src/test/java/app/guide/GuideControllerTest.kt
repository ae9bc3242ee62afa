/*
 * Checks that GuideController keeps one current guide. Starting another guide cancels and finishes
 * the first, a late finish of the cancelled guide leaves the newer one current, and completion
 * clears it. The second test checks that the first-run choice gives no guide at launch count 1 and
 * throws if made twice.
 */
package app.guide

import android.app.Application
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import settings.Prefs

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GuideControllerTest {
    /**
     * A minimal LocationGuide subclass, so the tests have concrete guides tied to the controller.
     */
    private class Guide(controller: GuideController) : LocationGuide(controller)

    @Test
    fun aNewGuideCancelsTheCurrentOneAndAFinishedGuideIsNoLongerCurrent() {
        /**
         * A bare MainFragment, not attached to any activity, is enough for these calls.
         */
        val controller = GuideController(MainFragment())
        val first = Guide(controller)
        val second = Guide(controller)
        controller.startGuide(first)
        assertSame(first, controller.currentGuide)

        controller.startGuide(second)
        assertTrue(first.isCancelled && first.isFinished)
        assertSame(second, controller.currentGuide)

        // The cancelled guide's late finish does not drop the newer one.
        first.finish()
        assertSame(second, controller.currentGuide)

        second.complete()
        assertFalse(second.isCancelled)
        assertNull(controller.currentGuide)
    }

    @Test
    fun theFirstRunGetsNoGuideAndTheChoiceIsMadeOnlyOnce() {
        Prefs.setLaunchCount(1)
        val controller = GuideController(MainFragment())
        controller.startFirstGuide()
        assertNull(controller.currentGuide)
        // A second call to startFirstGuide throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { controller.startFirstGuide() }
    }
}
