package app.guide

import android.os.Looper
import app.landscape.HudTestUtil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.Prefs
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The inspector tutorial from the app's start: a tap on the temperature it points at ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class InspectorTutorialTest {
    @Test
    fun aTapOnTheTemperatureEndsTheInspectorTutorial() {
        val fragment = TutorialStart.startAsADevice()
        Prefs.setLaunchCount(4)
        Prefs.setTutorialComplete(true)
        TutorialStart.waitFor("the first guide") { fragment.getAppController().view.hasHud() && fragment.guideController.currentGuide != null }
        assertTrue(fragment.guideController.currentGuide is GuideController.InspectorGuide)
        // The guide shows its tutorial 5 s after it starts; a tap on the temperature ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        HudTestUtil.tap(fragment.getAppController().view.hud.inspectorFolderController.getTemperatureIndicator())
        TutorialStart.waitFor("the tutorial's end") { Prefs.isInspectorTutorialSeen() && fragment.guideController.currentGuide == null }
    }
}
