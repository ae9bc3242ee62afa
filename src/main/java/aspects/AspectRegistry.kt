package aspects

/** The units each aspect can be shown in, in the order the settings list them (unit to its label). */
object AspectRegistry {
    private val OPTIONS = mapOf(
        "temperature" to listOf("c", "f"),
        "wind_speed" to listOf("mps", "kph", "mph"),
        "pressure" to listOf("hpa", "mm", "in"),
        "distance" to listOf("km", "mile"))

    @JvmStatic fun getInstance() = this

    /** The aspects that have a unit to choose. */
    fun getAspectIds(): List<String> = OPTIONS.keys.toList()

    fun getOptions(aspectId: String): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        OPTIONS[aspectId]?.forEach { map[it] = AspectLabels.getLabel(it) }
        return map
    }
}

/** The English names of the aspects (translated by the caller). */
object AspectNames {
    @JvmStatic fun getName(aspectId: String?): String = when (aspectId) {
        "temperature" -> "Temperature"; "wind_speed" -> "Wind speed"; "pressure" -> "Pressure"
        "distance" -> "Distance"; "pressureLevel" -> "Pressure level"; else -> aspectId ?: ""
    }
}
