package settings

import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoOptions
import yo.lib.mp.model.repository.Options

/** The host's load step of the options (options.json), and the option objects the host hands out. */
class OptionsLoader : Task2() {
    override fun doStart() {
        if (!Options.read.isLoaded) Options.read.load()
        done()
    }

    companion object {
        @JvmStatic fun createOptions() = YoOptions()

        /** Where the host keeps its own values: the same options. */
        @JvmStatic fun createOptionsStore(): Any = Options.read
    }
}

object LocationIds {
    /** The id of the location shown now ("#home" resolved), or null. */
    @JvmStatic
    fun getCurrentLocationId(): String? {
        val lm = YoModel.locationManager
        return lm.resolveId(lm.selectedId)
    }
}
