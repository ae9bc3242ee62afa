package yo.lib.mp.model.location

/** Country sets for the radar map (ISO codes, lower case). */
object LocationConstants {
    private val EUROPEAN_RADAR = setOf(
        "at", "be", "bg", "ch", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "hr", "hu", "ie", "it",
        "lt", "lu", "lv", "nl", "no", "pl", "pt", "ro", "se", "si", "sk"
    )
    private val RADAR = EUROPEAN_RADAR + setOf("us", "ca", "au", "jp")

    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String?) = countryId?.lowercase() in EUROPEAN_RADAR

    @JvmStatic
    fun isForecaRadarCountry(countryId: String?) = countryId?.lowercase() in RADAR
}
