package yo.lib.mp.model

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import stubserver.StubServers
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.YoServer

/** Starts the stand-in servers and points the app at them; runs a task until it finishes. */
object ModelTestUtil {
    fun startServers() {
        StubServers.startForApp(0)
        // landscape infos outlive a test in this JVM; a fresh cache each test keeps their files apart
        LandscapeInfoCollection.clear()
        LandscapeServer.cacheRoot = null
        YoServer.instantiate("https://android1.server.example", "test-client")
        YoServer.setLocationServerUrl("https://location1.server.example")
    }

    fun <T : Task2> run(task: T, start: Boolean = true): T {
        if (start) task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(task.isFinished) { "task did not finish: $task" }
        return task
    }
}
