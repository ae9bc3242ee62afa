package yo.lib.mp.model

import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.repository.Options

/**
 * What the model reads from the options: the weather server address set for beta builds
 * ("debug"."serverUrl") and the client id ("clientId"), after [loadTask] has read options.json.
 */
open class YoOptions {
    open val loadTask: Task2 by lazy { Options.read.loadTask ?: FunctionTask { Options.read.load() } }

    open fun getServerUrl(): String? = Options.read.json.optJSONObject("debug")?.optString("serverUrl", "")?.ifEmpty { null }

    open fun getClientId(): String? = Options.read.json.optString("clientId", "").ifEmpty { null }
}
