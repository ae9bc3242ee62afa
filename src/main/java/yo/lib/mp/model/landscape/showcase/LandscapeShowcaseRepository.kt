package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.util.concurrent.Executors

/**
 * The showcase groups and the user's state of each ([LocalGroupModel]), kept as JSON in [path]
 * ([{"server": {...}, "local": {...}}]); [writeAsync] saves in the background.
 */
class LandscapeShowcaseRepository {
    @JvmField
    var path: String? = null
    private val model = ShowcaseModel()
    private val json = Json { ignoreUnknownKeys = true }
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "showcase-save").apply { isDaemon = true } }

    fun getShowcaseModel() = model

    fun read() {
        model.groups.clear()
        val file = path?.let { File(it) }
        if (file != null && file.isFile) {
            for (e in json.parseToJsonElement(file.readText()).jsonArray) {
                val o = e.jsonObject
                val g = GroupModel()
                g.serverModel = json.decodeFromJsonElement(ServerGroupModel.serializer(), o["server"]!!)
                g.localModel = LocalGroupModel.fromJson(o["local"])
                g.groupId = (o["server"]!!.jsonObject["id"] as? JsonPrimitive)?.longOrNull ?: 0
                model.groups.add(g)
            }
        }
        model.setLoaded(true)
    }

    fun writeAsync() {
        val file = path?.let { File(it) } ?: return
        val text = JsonArray(model.groups.map {
            JsonObject(mapOf("server" to json.encodeToJsonElement(ServerGroupModel.serializer(), it.serverModel), "local" to it.localModel.toJson()))
        }).toString()
        writer.execute { file.writeText(text) }
    }
}
