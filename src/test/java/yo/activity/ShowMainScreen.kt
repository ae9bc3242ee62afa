package yo.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.landscape.organizer.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServers
import yo.app.R
import java.io.File
import java.time.Duration

/**
 * Starts the app as its users do (the launcher activity) against the stub servers, lets the wait
 * screen finish, saves a screenshot of the window (target/main-screen.png) and prints what the main
 * screen shows. Not part of the suite (its name doesn't end in Test): run it by name, see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowMainScreen {
    @Test
    fun show() {
        StubServers.startForApp(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        val deadline = System.currentTimeMillis() + 60000
        while (!fragment.isAppReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        check(fragment.isAppReady) { "the app did not get ready in 60 s" }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val app = fragment.getAppController()
        val location = app.getModel().location
        val temperature = app.getModel().getMomentModel().weather.temperature
        println("Main screen: location=${location.info?.formatTitleWithSubtitle()} (${location.resolvedId})" +
            ", temperature=${if (temperature.isProvided()) "${temperature.value} °C" else "n/a"}" +
            ", landscape=${app.view.stageView.landscape.info?.id}, screenshot=${file.absolutePath}")
        controller.pause().stop()
        StubServers.stop()
    }
}
