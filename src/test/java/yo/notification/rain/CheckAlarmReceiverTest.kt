/*
 * Tests the rain reminder end to end under TestYoWindowApplication. Paris is selected with weather
 * put straight into the cache, WeatherUpdateWorker runs, and the broadcast it sends to
 * CheckAlarmReceiver is delivered by hand, so the rain check can post or skip
 * RAIN_NOTIFICATION_ID. The process keeps one YoHost, so the application comes from the host and
 * the umbrella option is restored after each test. A second check in the same rain spell must not
 * notify again, and snow or a switched-off reminder must not notify at all.
 */
package yo.notification.rain

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import app.core.YoHost
import options.NotificationOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sync.SyncController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class CheckAlarmReceiverTest {
    /**
     * One hour in milliseconds, used for cache times and interval lengths.
     */
    private val hour = 3600000L

    private fun idleUntil(done: () -> Boolean) {
        // Gives up silently after 60 s, so callers check their condition themselves afterwards.
        val deadline = System.currentTimeMillis() + 60000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Lets the background weather tasks finish and post their results. */
    private fun settle() {
        // Idles for a fixed 500 ms. It is used where the expected outcome is that no notification
        // appears, so there is no condition to wait for.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * Builds one six-hour forecast interval with the given precipitation mode and probability. The
     * description repeats the mode.
     */
    private fun interval(start: Long, mode: String, probability: Double) = JSONObject().put("start", start).put("end", start + 6 * hour)
        .put("weather", JSONObject().put("temperature", 12).put("description", "$mode")
            .put("sky", JSONObject().put("precipitation", JSONObject().put("mode", mode).put("probability", probability))))

    /** Paris selected, with fresh cached weather: dry now, then [laterMode] from two hours on. */
    private fun selectParisWithForecast(laterMode: String) {
        // Waits until the host model is loaded, because locationManager and the cache are used
        // next.
        idleUntil { YoHost.getInstance().isModelLoaded }
        val server = ServerLocationInfo()
        server.id = "2988507"; server.name = "Paris"; server.countryId = "fr"; server.timeZone = "Europe/Paris"
        LocationInfoCollection.put(LocationInfo(server))
        YoModel.locationManager.selectLocation("2988507")
        // Both answers carry downloadTime now and expireTime one hour ahead.
        val now = System.currentTimeMillis()
        val cache = WeatherManager.getCache()
        cache.putAnswer(WeatherRequest("2988507", WeatherRequest.CURRENT), JSONObject().put("downloadTime", now)
            .put("expireTime", now + hour).put("weather", JSONObject().put("temperature", 14)))
        // The first interval began four hours ago and is dry at probability 0.1, so it covers the
        // present. The second starts two hours ahead with laterMode at 0.8.
        cache.putAnswer(WeatherRequest("2988507", WeatherRequest.FORECAST), JSONObject().put("downloadTime", now)
            .put("expireTime", now + hour).put("intervals", JSONArray().put(interval(now - 4 * hour, "no", 0.1))
                .put(interval(now + 2 * hour, laterMode, 0.8))))
    }

    /** Runs the worker as WorkManager would, then delivers the broadcast it sends as Android would. */
    private fun runWorkerAndReceiver(app: Application) {
        val worker = TestWorkerBuilder.from(app, WeatherUpdateWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // doWork runs on the test thread. The last broadcast the app sent must target
        // CheckAlarmReceiver.
        assertTrue(worker.doWork() is ListenableWorker.Result.Success)
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals(CheckAlarmReceiver::class.java.name, broadcast.component!!.className)
        // The receiver is created by reflection from the intent's component class, then given the
        // intent through onReceive.
        val receiver = Class.forName(broadcast.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.onReceive(app, broadcast)
    }

    @After
    fun restoreReminder() {
        // The host is shared, and the second test switches the reminder off, so it is switched
        // back on here.
        NotificationOptions.setUmbrellaEnabled(true)
    }

    @Test
    fun theWeatherWorkerWakesTheRainCheckWhichWarnsOfRainInTheSelectedLocationsForecast() {
        val app = YoHost.getInstance().context as Application // the process's one host keeps the first test's application
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        selectParisWithForecast("rain")
        runWorkerAndReceiver(app)
        // The notification is posted asynchronously, so the test waits for it.
        idleUntil { manager.getNotification(SyncController.RAIN_NOTIFICATION_ID) != null }
        val notification = manager.getNotification(SyncController.RAIN_NOTIFICATION_ID)
        assertNotNull(notification)
        // The content text begins with the location name.
        assertTrue(shadowOf(notification).contentText.toString().startsWith("Paris"))
        // the same rain spell is not told twice
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        runWorkerAndReceiver(app)
        settle()
        assertNull(manager.getNotification(SyncController.RAIN_NOTIFICATION_ID))
    }

    @Test
    fun snowOrASwitchedOffReminderGivesNoRainWarning() {
        val app = YoHost.getInstance().context as Application // the process's one host keeps the first test's application
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        selectParisWithForecast("snow")
        // checkRainAlarm is called directly on the SyncController, without the worker or the
        // broadcast.
        YoHost.getInstance().syncController.checkRainAlarm()
        settle()
        assertNull(manager.getNotification(SyncController.RAIN_NOTIFICATION_ID))
        selectParisWithForecast("rain")
        // The forecast still has rain, so switching the umbrella option off is the only reason no
        // warning appears.
        NotificationOptions.setUmbrellaEnabled(false)
        YoHost.getInstance().syncController.checkRainAlarm()
        settle()
        assertNull(manager.getNotification(SyncController.RAIN_NOTIFICATION_ID))
    }
}
