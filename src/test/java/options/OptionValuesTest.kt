/*
 * Checks that DisplayOptions.setFullScreen writes into the model Options. The value must read back
 * through both option APIs, fire one change and land under app.fullscreen in the stored JSON.
 */
package options

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.repository.Options

@RunWith(RobolectricTestRunner::class)
class OptionValuesTest {
    @Test
    fun anOptionChangeIsKeptInTheModelOptionsAndTellsTheirListeners() {
        // The options file lies in the app's files folder and is loaded before anything changes.
        val options = Options.instantiate(RuntimeEnvironment.getApplication().filesDir.path + "/options.json")
        options.load()
        var changes = 0
        options.onChange.add { changes++ }
        DisplayOptions.setFullScreen(true)
        assertTrue(DisplayOptions.isFullScreen())
        assertTrue(GeneralOptions.isFullscreen())
        // A single setter call must fire exactly one change.
        assertEquals(1, changes)
        assertTrue(Options.read.json.getJSONObject("app").getBoolean("fullscreen"))
        // Writes the changed options out to the file.
        options.flush()
    }
}
