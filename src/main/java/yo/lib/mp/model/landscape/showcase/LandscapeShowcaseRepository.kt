package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import platform.Logger
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.repository.Options
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import java.util.concurrent.Executors

/**
 * The showcase groups and the user's state of each ([LocalGroupModel]), kept as JSON in [path]
 * ([{"server": {...}, "local": {...}}]; by default showcase.json beside options.json);
 * [readShowcaseDatabase] reads and [writeAsync] saves in the background.
 */
class LandscapeShowcaseRepository {
    @JvmField
    var path: String? = null
    private val model = ShowcaseModel()
    private val json = Json { ignoreUnknownKeys = true }
    /** Told on the main thread when [readShowcaseDatabase] is done. */
    @JvmField
    val onReadShowcaseFinished = EventSignal<Event>()
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "showcase-save").apply { isDaemon = true } }

    fun getShowcaseModel() = model

    private fun resolvePath(): String? = path ?: try {
        File(File(Options.read.path).parentFile, "showcase.json").path.also { path = it }
    } catch (e: IllegalStateException) {
        null
    }

    /** Reads the showcase in the background, then tells [onReadShowcaseFinished] on the main thread. */
    fun readShowcaseDatabase() {
        writer.execute {
            try {
                synchronized(model) { read() }
            } catch (e: Exception) {
                Logger.warn("LandscapeShowcaseRepository", "showcase read failed: $e")
                synchronized(model) { model.setLoaded(true) }
            }
            Platform.getMainThread().post { onReadShowcaseFinished.dispatch(Event("finish")) }
        }
    }

    fun read() {
        model.groups.clear()
        val file = resolvePath()?.let { File(it) }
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
        val file = resolvePath()?.let { File(it) } ?: return
        val text = synchronized(model) {
            JsonArray(model.groups.map {
                JsonObject(mapOf("server" to json.encodeToJsonElement(ServerGroupModel.serializer(), it.serverModel), "local" to it.localModel.toJson()))
            }).toString()
        }
        writer.execute { file.writeText(text) }
    }

    /** Waits until the reads and saves asked for so far are done. */
    fun flush() {
        writer.submit {}.get()
    }

    /**
     * Downloads the showcase groups from the landscape server (api/showcase) in the background,
     * keeps the user's state of the groups already known, saves them, then tells
     * [onReadShowcaseFinished] on the main thread (also when the download failed).
     */
    fun downloadShowcase() {
        writer.execute {
            try {
                val text = ServerSettings.get(LandscapeServer.addBaseParams(LandscapeServer.baseUrl + "/api/showcase"))
                val servers = json.parseToJsonElement(text).jsonArray.map { json.decodeFromJsonElement(ServerGroupModel.serializer(), it) }
                synchronized(model) {
                    val known = model.groups.associateBy { it.groupId }
                    model.groups.clear()
                    for (server in servers) {
                        val g = GroupModel()
                        g.serverModel = server
                        g.groupId = server.id
                        known[server.id]?.let { g.localModel = it.localModel }
                        model.groups.add(g)
                    }
                    model.setLoaded(true)
                }
                writeAsync()
            } catch (e: Exception) {
                Logger.warn("LandscapeShowcaseRepository", "showcase download failed: $e")
            }
            Platform.getMainThread().post { onReadShowcaseFinished.dispatch(Event("finish")) }
        }
    }
}
