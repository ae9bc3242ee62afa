/*
 * Builds a SimpleYoGlView subclass whose GL preload adds only the xhdpi UI atlas task. The test
 * creates the surface, drains the main looper, and checks that the view counts as preloaded and
 * that its stage has a SimpleTheme and a ButtonContainer child.
 */
package yo.lib.gl.ui.app

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.gl.ui.ButtonContainer
import rs.lib.mp.task.CompositeTask

@RunWith(RobolectricTestRunner::class)
class SimpleYoGlViewTest {
    class TestView(activity: Activity) : SimpleYoGlView(activity) {
        override fun doGlSurfaceCreated(glPreloadTask: CompositeTask) = preloadXhdpiUiAtlasTask(glPreloadTask)
        /**
         * Exposes isGlPreloaded to the test.
         */
        val preloaded get() = isGlPreloaded
    }

    @Test
    fun afterTheGlPreloadTheStageHasTheSimpleThemeAndTheButtonBar() {
        val view = TestView(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.renderer.onSurfaceCreated(null, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(view.preloaded)
        val stage = checkNotNull(view.renderer.stage)
        assertTrue(stage.getUiManager().theme is SimpleTheme)
        assertTrue(stage.children.any { it is ButtonContainer })
    }
}
