package yo.lib.mp.model.location

import m6.ErrorReporter
import org.json.JSONObject
import rs.lib.mp.task.Task2
import java.io.File
import java.util.concurrent.Executors

/**
 * Saves the location manager's state and the known location infos as one JSON file
 * ({"manager": {...}, "infos": {id: {...}}}) in the background. The restartable write transaction
 * task runs while writes are pending; its start tells listeners that a write is under way.
 */
class LocationRepository(private val manager: LocationManager) {
    @JvmField
    var path: String? = null
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "locations-save").apply { isDaemon = true } }
    private var pendingWrites = 0

    /** Runs from the first of a series of writes until the last is on disk. */
    private val writeTask = object : Task2() {
        init {
            isRestartAllowed = true
            name = "LocationRepository.write"
        }

        override fun doStart() {}
    }

    fun getWriteTransactionTask(): Task2 = writeTask

    fun formatJson(): String = toJson().toString(2)

    private fun toJson() = JSONObject().put("manager", manager.writeJson()).put("infos", LocationInfoCollection.writeJson())

    /** Saves in the background (no-op without a path). */
    fun write() {
        val file = path?.let { File(it) } ?: return
        val text = toJson().toString()
        pendingWrites++
        if (!writeTask.isRunning) writeTask.start()
        writer.execute {
            try {
                file.parentFile?.mkdirs()
                file.writeText(text)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            writeTask.threadController.post {
                pendingWrites--
                if (pendingWrites == 0 && writeTask.isRunning) writeTask.done()
            }
        }
    }

    /** Reads the saved state, if there is one. */
    fun read() {
        val file = path?.let { File(it) } ?: return
        if (!file.isFile) return
        val json = try { JSONObject(file.readText()) } catch (e: Exception) { return }
        LocationInfoCollection.readJson(json.optJSONObject("infos"))
        manager.readJson(json.optJSONObject("manager"))
    }

    fun flush() {
        writer.submit {}.get()
    }
}
