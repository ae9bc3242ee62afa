package app.guide

import android.os.Looper
import app.landscape.HudTestUtil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.gl.ui.ButtonSkin
import rs.lib.mp.pixi.RsMotionEvent
import settings.Prefs
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The time-swipe tutorial from the app's start: two swipes move the time, LIVE ends it and the inspector tutorial follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class TimeSwipeTutorialTest {
    @Test
    fun swipingTheLandscapeTwiceMovesTheTimeAndLeadsToTheLiveStep() {
        val fragment = TutorialStart.startAsADevice()
        Prefs.setLaunchCount(4)
        TutorialStart.waitFor("the HUD") { fragment.isAppReady && fragment.getAppController().view.hasHud() }
        assertTrue(fragment.guideController.currentGuide is SwipeTutorial)
        // The tutorial shows 5 s after its guide starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val app = fragment.getAppController()
        val moment = app.glModel.getMomentModel().moment
        val stage = app.view.stage
        val y = stage.height * 0.8f
        for (swipe in 1..2) {
            val before = moment.getLocalTimeMs()
            HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, stage.width * 0.2f, y)
            for (i in 1..6) HudTestUtil.touch(stage, RsMotionEvent.ACTION_MOVE, stage.width * (0.2f + i * 0.1f), y)
            HudTestUtil.touch(stage, RsMotionEvent.ACTION_UP, stage.width * 0.8f, y)
            assertTrue(moment.getLocalTimeMs() - before >= 2 * 3600000L)
        }
        // The second swipe moved the tutorial on to its LIVE step: the LIVE button blinks.
        assertTrue((app.view.hud.liveButtonController.getView().defaultSkin as ButtonSkin).isBlinking)
        // LIVE ends the tutorial (its completion is applied on the worker thread) and the inspector tutorial follows.
        HudTestUtil.tap(app.view.hud.liveButtonController.getView())
        TutorialStart.waitFor("the inspector tutorial") { fragment.guideController.currentGuide is GuideController.InspectorGuide }
        assertTrue(Prefs.isTutorialComplete())
    }
}
