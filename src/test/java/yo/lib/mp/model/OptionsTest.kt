/*
 * Checks that a value written through Options.write and applied notifies Options.read listeners
 * and is saved by flush. A fresh instance then loads the value, and a corrupt file loads as empty
 * JSON.
 */
package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.repository.Options
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @Test
    fun valuesSurviveSaveAndLoadAndApplyTellsListeners() {
        // The temporary file is deleted, so the first load starts from a missing file.
        val path = File.createTempFile("options", ".json").also { it.delete() }.path
        val options = Options.instantiate(path)
        options.load()
        var changes = 0
        Options.read.onChange.add(EventListener { changes++ })
        Options.write.json.put("weather", org.json.JSONObject().put("currentProviderId", "nws"))
        Options.write.apply()
        options.flush()
        // One apply gives exactly one change event.
        assertEquals(1, changes)

        val again = Options.instantiate(path)
        again.load()
        assertEquals("nws", Options.read.json.getJSONObject("weather").getString("currentProviderId"))
        File(path).writeText("{broken")
        again.load()
        // Loading the unparsable file leaves an empty object rather than throwing.
        assertTrue(Options.read.json.length() == 0)
    }
}
