package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Looper
import app.core.YoHost
import notification.NotificationUpdater
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import java.time.Duration
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class TemperatureLeapCheckReceiverTest {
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
        WeatherManager.getCache().putAnswer(request, JSONObject().put("downloadTime", 1000L).put("expireTime", 2000L)
            .put("weather", JSONObject().put("temperature", -30)))

        val refresher = refresh.BackgroundRefresher(app)
        refresher.start()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val broadcast = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(TemperatureLeapCheckReceiver::class.java.name, broadcast.component!!.className)
        shadowOf(app).clearStartedServices()
        (Class.forName(broadcast.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)

        val record = WeatherManager.getCache().getRecord(request, false)!!
        idleUntil { record.downloadTime > 1000L && shadowOf(app).peekNextStartedService() != null }
        assertTrue(record.isUpdated())
        assertEquals(NotificationUpdater.ACTION_UPDATE, shadowOf(app).nextStartedService.action)
    }
}
