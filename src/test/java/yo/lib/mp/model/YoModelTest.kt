/*
 * Checks what YoModel.requestAccess loads. options.json supplies the clientId, and locations.json
 * supplies the selected and fixed home location with its info. YoServer ends up on a numbered
 * android server with the client parameter set. Options, YoOptions and the location collection are
 * set up fresh over a temporary directory before access is requested.
 */
package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServers
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.repository.Options
import yo.lib.mp.model.server.ServerSettings
import yo.lib.mp.model.server.YoServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Test
    fun loadReadsOptionsAndSavedLocationsThenPicksTheNamedServersThatTheSettingPointsHere() {
        ModelTestUtil.startServers()
        val dir = Files.createTempDirectory("model").toFile()
        File(dir, "options.json").writeText("""{"clientId": "c1"}""")
        File(dir, "locations.json").writeText(
            """{"manager": {"selectedId": "2643743", "fixedHomeId": "2643743"},
               "infos": {"2643743": {"server": {"id": "2643743", "name": "London", "timeZone": "Europe/London"}}}}"""
        )
        // Options is instantiated before YoOptions is built, so this file is the one read.
        Options.instantiate(File(dir, "options.json").path)
        YoModel.options = YoOptions()
        // The collection is cleared, so the London info checked below must come from
        // locations.json.
        LocationInfoCollection.clear()
        ModelTestUtil.run(YoModel.requestAccess())

        assertTrue(YoModel.isLoaded)
        assertEquals("c1", YoServer.clientId)
        // The pattern accepts any numbered android host, not just the one set in startServers.
        assertTrue(YoServer.serverUrl!!.matches(Regex("https://android\\d.server.example")))
        // resolve maps the location server URL onto the /location path of the StubServers URL.
        assertTrue(ServerSettings.resolve(YoServer.locationServerUrl!!).startsWith(StubServers.getUrl() + "/location"))
        assertEquals("android", YoServer.params["client"])
        // The client parameter is also appended to landscape file URLs.
        assertTrue(LandscapeServer.resolvePhotoFileUrl("1", "photo.jpg").contains("client=android"))
        assertEquals("2643743", YoModel.locationManager.selectedId)
        assertEquals("London", LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).name)
    }
}
