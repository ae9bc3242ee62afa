package aspects

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import settings.Prefs
import kotlin.math.roundToInt

/**
 * The units the app shows, per aspect (temperature, wind_speed, pressure, distance): a named unit
 * system ("metric", "us", or the user's "custom") whose values can be edited. The model keeps
 * metric values (°C, m/s, hPa, km); format converts them. unitSystemEvent fires when the active
 * system or its units change.
 */
object AspectStore {
    private val SYSTEMS = mapOf(
        "metric" to mapOf("temperature" to "c", "wind_speed" to "mps", "pressure" to "hpa", "distance" to "km"),
        "us" to mapOf("temperature" to "f", "wind_speed" to "mph", "pressure" to "in", "distance" to "mile"))
    private const val PREF = "unit_system"

    @JvmField val unitSystemEvent = EventSignal<Event>()
    @JvmField val unitSystemChange = unitSystemEvent
    private val editors = HashMap<String, AspectEditor>()
    private var current = "metric"

    @JvmStatic fun getInstance() = this

    @JvmStatic fun getCurrent(): AspectEditor = edit(current)

    @JvmStatic fun getAspect(): AspectEditor = getCurrent()

    @JvmStatic fun edit(name: String): AspectEditor =
        editors.getOrPut(name) { AspectEditor(name, HashMap(SYSTEMS[name] ?: SYSTEMS.getValue("metric"))) }

    @JvmStatic fun activate(name: String) {
        if (current == name) return
        current = name
        save(name)
        unitSystemEvent.dispatch(Event("unitSystemChange"))
    }

    fun getUnit(aspect: String): String = getCurrent().getValue(aspect)

    /** The metric [value] in the current unit of [aspect], e.g. format("temperature", 20f, true) = "68°F" in "us". */
    @JvmStatic fun format(aspect: String, value: Float, withUnit: Boolean): String {
        if (value.isNaN()) return "?"
        val unit = getUnit(aspect)
        val v = convert(unit, value)
        val text = if (unit == "in") String.format(java.util.Locale.US, "%.2f", v) else v.roundToInt().toString()
        return when {
            aspect == "temperature" -> text + "°" + if (withUnit) unit.uppercase() else ""
            withUnit -> text + " " + AspectLabels.getLabel(unit)
            else -> text
        }
    }

    private fun convert(unit: String, v: Float): Float = when (unit) {
        "f" -> v * 9 / 5 + 32
        "mph" -> v * 2.23694f
        "kph" -> v * 3.6f
        "in" -> v * 0.02953f
        "mm" -> v * 0.750062f
        "mile" -> v * 0.621371f
        else -> v
    }

    /** The active system's name and the user's units ("aspect=unit,..."), from the settings. */
    @JvmStatic fun load(): String {
        val name = Prefs.getString(PREF) ?: "metric"
        Prefs.getString("$PREF.custom")?.split(",")?.map { it.split("=") }?.filter { it.size == 2 }
            ?.forEach { edit("custom").setValue(it[0], it[1]) }
        current = name
        return name
    }

    @JvmStatic fun save(name: String) {
        Prefs.setString(PREF, name)
        editors["custom"]?.let { custom -> Prefs.setString("$PREF.custom", custom.values.entries.joinToString(",") { "${it.key}=${it.value}" }) }
    }
}

/** The units of one named system; apply() tells the store when the active one changed. */
class AspectEditor(val name: String, internal val values: MutableMap<String, String>) {
    fun getValue(aspect: String): String = values[aspect] ?: "?"

    fun setValue(aspect: String, unit: String) {
        values[aspect] = unit
    }

    fun getPressureLevel(): String = getValue("pressure_level")

    fun setPressureLevel(level: String) = setValue("pressure_level", level)

    fun isMetric(): Boolean = getValue("temperature") == "c"

    fun apply() {
        if (name == "custom") AspectStore.save(AspectStore.getCurrent().name)
        if (AspectStore.getCurrent() === this) AspectStore.unitSystemEvent.dispatch(Event("unitSystemChange"))
    }
}

/** Short labels of units. */
object AspectLabels {
    @JvmStatic fun getLabel(unit: String?): String = when (unit) {
        "c" -> "°C"; "f" -> "°F"; "mps" -> "m/s"; "kph" -> "km/h"; "mph" -> "mph"; "hpa" -> "hPa"
        "mm" -> "mmHg"; "in" -> "inHg"; "km" -> "km"; "mile" -> "mi"; else -> unit ?: ""
    }
}
