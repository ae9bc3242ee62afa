/*
 * Tests location search, the download and storage of location infos, how the home id is resolved
 * from IP and geolocation, and country-based weekends, all against the servers started in setUp.
 * LocationInfoCollection is global and is cleared before every test. Each LocationManager's
 * repository writes to a temporary JSON file, and a second manager reads that file back to show
 * what persists.
 */
package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationSearchTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @Before
    fun setUp() {
        ModelTestUtil.startServers()
        LocationInfoCollection.clear()
    }

    @Test
    fun searchFindsPlacesByTheStartOfAWord() {
        // "yor" finds New York through the start of its second word. "sao" finds São Paulo, so
        // matching ignores the accent.
        val names = ModelTestUtil.run(LocationSearchTask("yor")).results.map { it.name }
        assertEquals(listOf("New York"), names)
        assertEquals(listOf("São Paulo"), ModelTestUtil.run(LocationSearchTask("sao")).results.map { it.name })
        assertTrue(ModelTestUtil.run(LocationSearchTask("zzz")).results.isEmpty())
    }

    @Test
    fun downloadedInfoKeepsTheUsersLandscapeAndHomeComesFromTheAddress() {
        // The info is requested with the "gn:" prefix but stored under the bare id, as the get
        // below shows.
        val task = ModelTestUtil.run(LocationInfoDownloadTask(ServerLocationInfoRequest("gn:5128581")))
        val info = LocationInfoCollection.get("5128581")
        assertTrue(info === task.info && info.isUsa && info.getTimeZone() == "America/New_York")
        info.landscapeId = "my-landscape"
        // The user's landscapeId is applied, then the same place is downloaded again without the
        // prefix. The assertion shows that a fresh download keeps the user's field.
        info.apply()
        ModelTestUtil.run(LocationInfoDownloadTask(ServerLocationInfoRequest("5128581")))
        assertEquals("my-landscape", LocationInfoCollection.get("5128581").landscapeId)

        val manager = LocationManager()
        // The temporary path keeps this manager's saved state apart from other tests.
        manager.repository.path = File.createTempFile("locations", ".json").path
        val deltas = ArrayList<LocationDelta>()
        manager.onChange.add(EventListener<DataEvent<LocationDelta>> { deltas.add(it.data!!) })
        // No home id is resolved before any detection has run.
        assertNull(manager.resolveHomeId())
        // IP detection sets the home to 2643743, and the "#home" alias resolves to the same id.
        // Exactly one delta, flagged as home, is dispatched.
        ModelTestUtil.run(manager.startIpLocationDetectTask())
        assertEquals("2643743", manager.resolveHomeId())
        assertEquals("2643743", manager.resolveId("#home"))
        assertTrue(deltas.single().home)

        // The fixed home id wins over the detected one. apply and then flush write it to disk
        // before a second manager reads the same file.
        manager.setFixedHomeId("5128581")
        manager.apply()
        manager.repository.flush()
        assertEquals("5128581", manager.resolveHomeId())
        val restored = LocationManager()
        restored.repository.path = manager.repository.path
        // The collection is cleared, so the landscapeId checked below can only come from the
        // repository file.
        LocationInfoCollection.clear()
        restored.repository.read()
        assertEquals("5128581", restored.fixedHomeId)
        assertEquals("my-landscape", LocationInfoCollection.get("5128581").landscapeId)
    }

    @Test
    fun geoLocationFindsTheNearestPlaceOnceThePlatformReportsAPosition() {
        val manager = LocationManager()
        val task = yo.lib.mp.model.location.GeoLocationRequestTask(manager.geoLocationMonitor)
        task.start()
        // The position is reported after the task starts. run is called with start = false so the
        // task is not started a second time.
        manager.geoLocationMonitor.onLocation(48.86, 2.29)
        ModelTestUtil.run(task, start = false)
        assertEquals("Paris", task.locationInfo!!.name)
        assertTrue(task.locationInfo!!.isAutoDetected)
        // Once geolocation is enabled, the place found from the position becomes the home id.
        manager.setGeoLocationEnabled(true)
        assertEquals("2988507", manager.resolveHomeId())

        // This monitor never receives a position, so only the 100 ms timeout can end the task.
        val late = yo.lib.mp.model.location.GeoLocationRequestTask(yo.lib.mp.model.location.GeoLocationMonitor(yo.lib.mp.model.location.geo.GeoLocationInfo()))
        late.timeoutMs = 100
        late.start()
        // Idling the main looper for 200 ms carries its clock past the timeout. The task then
        // finishes with an error and no location.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertTrue(late.isFinished && late.error != null && late.locationInfo == null)
    }

    @Test
    fun weekendFollowsTheCountry() {
        fun info(country: String) = yo.lib.mp.model.location.LocationInfo(yo.lib.mp.model.location.ServerLocationInfo().also { it.countryId = country })
        // Epoch day times DAY gives GMT midnight of that Friday. The Sunday is two days later.
        val friday = java.time.LocalDate.of(2026, 12, 18).toEpochDay() * time.TimeUtil.DAY
        val sunday = friday + 2 * time.TimeUtil.DAY
        // For the first country id, Sunday is a weekend day and Friday is not. For the second it
        // is the reverse, so isWeekend follows countryId.
        assertTrue(!info("2635167").isWeekend(friday) && info("2635167").isWeekend(sunday))
        assertTrue(info("102358").isWeekend(friday) && !info("102358").isWeekend(sunday))
    }
}
