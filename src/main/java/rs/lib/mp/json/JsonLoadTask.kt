package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.file.FileHelper
import rs.lib.mp.task.ExecutorTask

/** Loads and parses the JSON at [url] on a background thread; the result is [json]. */
class JsonLoadTask(val url: String) : ExecutorTask<JsonElement>(FileHelper.executor) {
    @Volatile
    var json: JsonElement? = null
        private set

    override fun doRun() {
        try {
            json = JsonUtil.json.parseToJsonElement(FileHelper.readText(url))
        } catch (e: Exception) {
            errorFinishThreadSafe(RsError("error", "Load failed", "$url: $e"))
        }
    }
}
