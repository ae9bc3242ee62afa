package app.guide

import android.os.Looper
import app.landscape.HudTestUtil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import settings.Prefs
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The HUD swipe tutorial from the app's start: the first close of the HUD starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class HudSwipeTutorialTest {
    @Test
    fun theFirstCloseOfTheHudStartsTheTutorial() {
        val fragment = TutorialStart.startAsADevice()
        Prefs.setLaunchCount(4)
        Prefs.setTutorialComplete(true)
        // The start's own guide (the inspector tutorial) is on when the user closes the HUD.
        TutorialStart.waitFor("the first guide") { fragment.getAppController().view.hasHud() && fragment.guideController.currentGuide != null }
        val hud = fragment.getAppController().view.hud.hud
        val stage = hud.requireStage()
        val screen = fragment.getAppController().view.hud
        val shown = screen.children.size
        // The user drags the HUD up, closing it.
        val p = hud.localToGlobal(Point(hud.width / 2, hud.height / 2), Point())
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, p.x, p.y)
        for (i in 1..5) HudTestUtil.touch(stage, RsMotionEvent.ACTION_MOVE, p.x, p.y - hud.height * 0.12f * i)
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_UP, p.x, p.y - hud.height * 0.6f)
        TutorialStart.waitFor("the HUD swipe guide") { !hud.isOpen && fragment.guideController.currentGuide is LandscapeGuide }
        // The guide shows its tutorial (finger, hint and close button over the HUD) 5 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(screen.children.size > shown)
        assertTrue(fragment.guideController.currentGuide is LandscapeGuide)
    }
}
