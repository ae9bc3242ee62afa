package config

import core.SystemService
import org.json.JSONObject
import platform.Logger
import platform.Platform
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.server.ServerSettings

/**
 * Parameters that the servers may change without an app update. The last values received are kept
 * by the [SystemService] as one JSON object; a key that was never received reads as false, 0 or "".
 * At each start the model load asks the remote config server for them ([fetch]); [load] applies them.
 */
class RemoteConfig(private val store: SystemService?) : YoRemoteConfig() {
    companion object {
        const val STORE_KEY = "remote_config"
        /** The remote config server ([ServerSettings] points it at the stand-in server). */
        const val SERVER_URL = "https://remoteconfig.server.example"
        @JvmField
        var verbose = false
        private var current: RemoteConfig? = null

        /** Drops the values received by the previous version of the app. */
        @JvmStatic
        fun resetForNewVersion() {
            current?.apply { store?.putString(STORE_KEY, null); values = JSONObject(); changeSignal.dispatch(null) }
        }

        /** Off the main thread: keeps the server's values for [load]; when it can't be reached, the last ones stay. */
        @JvmStatic
        fun fetch() {
            val config = current ?: return
            try {
                config.store?.putString(STORE_KEY, JSONObject(ServerSettings.get(SERVER_URL)).toString())
            } catch (e: Exception) {
                Logger.warn("RemoteConfig.fetch(): $e")
            }
        }
    }

    private var values = JSONObject()
    @JvmField
    val changeSignal = EventSignal<Any?>()

    init {
        current = this
    }

    /** Reads the stored values; listeners hear of it when they differ from the ones held. */
    fun load() {
        val text = store?.getString(STORE_KEY) ?: return
        val json = try { JSONObject(text) } catch (e: Exception) { return }
        if (json.toString() == values.toString()) return
        values = json
        changeSignal.dispatch(null)
    }

    /** Keeps values received from a server and applies them. */
    fun update(json: JSONObject) {
        store?.putString(STORE_KEY, json.toString())
        load()
    }

    override fun getStringParameter(id: String): String = values.optString(id, "")

    override fun getBooleanParameter(id: String): Boolean = values.optBoolean(id, false)

    fun getLongParameter(id: String): Long = values.optLong(id, 0L)

    fun getLong(id: String): Long = getLongParameter(id)

    fun getInt(id: String): Int = values.optInt(id, 0)

    fun getTransientOptions(): JSONObject? = values.optJSONObject("transient_weather")

    /** How old "current" or "forecast" weather may get before it is reloaded; -1 means never. */
    fun getWeatherMaxAgeMs(kind: String): Long = values.optLong("${kind}_weather_max_age_ms", -1L)

    fun isPsiEnabled(): Boolean = getBooleanParameter("psi_enabled")

    val salePercent: Long
        get() = getLong("sale_percent")

    fun getSaleEndTime(): Long = getLong("sale_end_time")

    fun getReleaseVersionCode(): Long = getLong("release_version_code")

    fun isNewReleaseAvailable(): Boolean = getReleaseVersionCode() > installedVersionCode()

    /** True when the servers no longer serve this version. */
    fun isUpdateRequired(): Boolean = getLong("required_version_code") > installedVersionCode()

    private fun installedVersionCode(): Long = try {
        val c = Platform.getContext()
        @Suppress("DEPRECATION")
        c.packageManager.getPackageInfo(c.packageName, 0).versionCode.toLong()
    } catch (e: Exception) {
        0L
    }

    /** Whether the servers run a promotion; the overflow button is highlighted for it until seen. */
    fun isEnabled(): Boolean = getBooleanParameter("promotion_enabled")

    /** The running promotion's id. */
    fun getId(): String = getStringParameter("promotion_id")
}
