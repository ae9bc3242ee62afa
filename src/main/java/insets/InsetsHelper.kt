package insets

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.WindowCompat

object InsetsHelper {
    /**
     * A [fullScreen] window is laid out under the system bars (the screen keeps its content clear of
     * them itself); otherwise it is laid out between them. [lightBars]: dark bar icons, for a light screen.
     */
    @JvmStatic
    fun apply(activity: Activity, root: ViewGroup, fullScreen: Boolean, lightBars: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, !fullScreen)
        val controller = WindowCompat.getInsetsController(activity.window, root)
        controller.isAppearanceLightStatusBars = lightBars
        controller.isAppearanceLightNavigationBars = lightBars
    }
}
