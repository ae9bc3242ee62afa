/*
 * Checks the ongoing notification under Robolectric. The test waits for the host's model, puts
 * London into the location collection, selects it and seeds the weather cache with a
 * current-weather answer. It then starts OngoingNotificationService with notifications on and
 * reads what the shadow NotificationManager holds. A second start with notifications off must
 * leave nothing under the same id. The location and the cached weather are set up before the first
 * start, and the asserted title and text are built from those values.
 */
package yo.host.service

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.core.YoHost
import options.NotificationOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
class OngoingNotificationServiceTest {
    @Test
    fun theOngoingNotificationShowsTheSelectedLocationsTemperatureUntilSwitchedOff() {
        // Polls for up to 20 seconds. Each round advances the paused main looper by 20 ms so
        // posted work runs, then sleeps 5 ms so work on other threads can move on. The loop stops
        // as soon as the model reports it has loaded.
        val deadline = System.currentTimeMillis() + 20000
        while (!YoHost.getInstance().isModelLoaded && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        val server = ServerLocationInfo()
        server.id = "2643743"; server.name = "London"; server.countryId = "gb"
        LocationInfoCollection.put(LocationInfo(server))
        YoModel.locationManager.selectLocation("2643743")
        val now = System.currentTimeMillis()
        // The cached answer expires an hour after now (now + 3600000 ms), so it is still current
        // when the service reads it. The stored temperature 17.4 is expected to appear as 17°C in
        // the title.
        WeatherManager.getCache().putAnswer(WeatherRequest("2643743", WeatherRequest.CURRENT), JSONObject().put("downloadTime", now)
            .put("expireTime", now + 3600000).put("weather", JSONObject().put("temperature", 17.4).put("description", "fair")))

        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        NotificationOptions.setNotificationsEnabled(true)
        // startCommand(0, 1) passes flags 0 and start id 1. The second run builds a new service
        // instance and uses start id 2.
        Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1)
        val notification = manager.getNotification(OngoingNotificationService.NOTIFICATION_ID)
        assertNotNull(notification)
        assertEquals("17°C  London", shadowOf(notification).contentTitle.toString())
        assertEquals("fair", shadowOf(notification).contentText.toString())
        assertNotNull(notification.contentIntent)

        NotificationOptions.setNotificationsEnabled(false)
        Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 2)
        assertNull(manager.getNotification(OngoingNotificationService.NOTIFICATION_ID))
    }
}
