package yo.lib.mp.model

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.repository.Options

/**
 * What the model reads from the options: the weather server address set for beta builds
 * ("debug"."serverUrl"), the client id ("clientId") and the licence ("license", written by the
 * host), once [loadTask] has read options.json (unless the host's loader did).
 */
open class YoOptions {
    open val loadTask: Task2 by lazy {
        FunctionTask {
            if (!Options.read.isLoaded) Options.read.load()
            Options.read.json.optJSONObject("license")?.let { YoModel.licenseManager.readJson(checkNotNull(JsonUtil.parse(it.toString()))) }
        }
    }

    open fun getServerUrl(): String? = Options.read.json.optJSONObject("debug")?.optString("serverUrl", "")?.ifEmpty { null }

    open fun getClientId(): String? = Options.read.json.optString("clientId", "").ifEmpty { null }
}
