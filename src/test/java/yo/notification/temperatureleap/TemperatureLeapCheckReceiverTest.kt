/*
 * Runs the temperature-leap path end to end against the stub servers. One test fires the
 * background refresher's alarm by hand and expects stale cached weather to be reloaded and a
 * notification update started. The other runs the weather worker, hands its broadcasts to their
 * receivers, and expects a warming in the home's forecast to be told only while the option is on,
 * and only once. Results arrive through the main looper and background work, so both tests poll
 * with idleUntil.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Looper
import app.core.YoHost
import notification.NotificationUpdater
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import options.NotificationOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.ModelTestUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.notification.rain.WeatherUpdateWorker
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class TemperatureLeapCheckReceiverTest {
    /**
     * Polls done for up to 20 s of wall time. Each pass moves the main looper's clock on by 20 ms
     * and sleeps 5 ms so background threads can progress. On timeout it returns without failing,
     * and the caller's assertion reports it.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun theRefresherAlarmReloadsStaleWeatherAndRedrawsTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        idleUntil { YoHost.getInstance().isModelLoaded }
        ModelTestUtil.startServers()
        val server = ServerLocationInfo()
        server.id = "2643743"; server.name = "London"; server.countryId = "gb"
        LocationInfoCollection.put(LocationInfo(server))
        YoModel.locationManager.selectLocation("2643743")
        val request = WeatherRequest("2643743", WeatherRequest.CURRENT)
        // A download at 1000 ms and an expiry at 2000 ms after the epoch make this cached current
        // weather long expired, so the refresh has something stale to reload; the wait below looks
        // for downloadTime to move past 1000.
        WeatherManager.getCache().putAnswer(request, JSONObject().put("downloadTime", 1000L).put("expireTime", 2000L)
            .put("weather", JSONObject().put("temperature", -30)))

        val refresher = refresh.BackgroundRefresher(app)
        refresher.start()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The next scheduled alarm's pending intent holds the broadcast the refresher set up, and
        // its component names the receiver class.
        val broadcast = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(TemperatureLeapCheckReceiver::class.java.name, broadcast.component!!.className)
        // Clearing started services first means the peek and nextStartedService below see only
        // what this broadcast leads to.
        shadowOf(app).clearStartedServices()
        (Class.forName(broadcast.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)

        val record = WeatherManager.getCache().getRecord(request, false)!!
        // Both the new download and the started service can come after onReceive returns, so they
        // are polled for.
        idleUntil { record.downloadTime > 1000L && shadowOf(app).peekNextStartedService() != null }
        assertTrue(record.isUpdated())
        assertEquals(NotificationUpdater.ACTION_UPDATE, shadowOf(app).nextStartedService.action)
    }

    /** Runs the weather worker as WorkManager would and delivers the broadcasts it sends as Android would. */
    private fun runWorkerAndReceivers(app: Application) {
        // Counting broadcasts first lets the loop below deliver only those this run sends, not
        // those of an earlier call.
        val sent = shadowOf(app).broadcastIntents.size
        val worker = TestWorkerBuilder.from(app, WeatherUpdateWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // Calling doWork directly runs the worker on this thread and returns its result; anything
        // but Success fails the test.
        assertTrue(worker.doWork() is ListenableWorker.Result.Success)
        for (broadcast in shadowOf(app).broadcastIntents.drop(sent)) {
            (Class.forName(broadcast.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)
        }
        // Waits a fixed 500 ms of wall time, moving the looper on 20 ms per pass, so work the
        // receivers posted can run.
        val end = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun theWeatherWorkerTellsOnceOfASuddenWarmingInTheHomeForecastWhileTheOptionIsOn() {
        val app = YoHost.getInstance().context as Application // the process's one host keeps the first test's application
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        idleUntil { YoHost.getInstance().isModelLoaded }
        val server = ServerLocationInfo()
        server.id = "2988507"; server.name = "Paris"; server.countryId = "fr"; server.timeZone = "Europe/Paris"
        LocationInfoCollection.put(LocationInfo(server))
        YoModel.locationManager.setFixedHomeId("2988507")
        val now = System.currentTimeMillis()
        val hour = 3600000L
        fun interval(start: Long, temperature: Int) = JSONObject().put("start", start).put("end", start + 6 * hour)
            .put("weather", JSONObject().put("temperature", temperature))
        // The home's forecast has five six-hour intervals whose temperature climbs from 4 two
        // hours ago to 16 at 22 hours ahead; the answer expires in an hour.
        WeatherManager.getCache().putAnswer(WeatherRequest("2988507", WeatherRequest.FORECAST), JSONObject().put("downloadTime", now)
            .put("expireTime", now + hour).put("intervals", JSONArray().put(interval(now - 2 * hour, 4))
                .put(interval(now + 4 * hour, 9)).put(interval(now + 10 * hour, 10)).put(interval(now + 16 * hour, 13)).put(interval(now + 22 * hour, 16))))

        // With the option off, the same forecast must bring no leap notification.
        NotificationOptions.setTemperatureLeap(false)
        runWorkerAndReceivers(app)
        assertNull(manager.getNotification(refresh.BackgroundRefresher.LEAP_NOTIFICATION_ID))

        NotificationOptions.setTemperatureLeap(true)
        runWorkerAndReceivers(app)
        // With the option on, the notification can be posted after the receivers' idle, so it is
        // polled for.
        idleUntil { manager.getNotification(refresh.BackgroundRefresher.LEAP_NOTIFICATION_ID) != null }
        val notification = shadowOf(manager.getNotification(refresh.BackgroundRefresher.LEAP_NOTIFICATION_ID))
        assertEquals("Sudden warming", notification.contentTitle.toString())
        assertTrue(notification.contentText.toString().startsWith("Paris"))
        // the same leap is not told twice
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // After cancelAll, a repeat run on the unchanged forecast must post nothing for the leap
        // already told.
        runWorkerAndReceivers(app)
        assertNull(manager.getNotification(refresh.BackgroundRefresher.LEAP_NOTIFICATION_ID))
    }
}
