package yo.lib.mp.model.location

/** Country sets for the radar map (the countries' GeoNames ids, as [LocationInfo.getCountryId] holds them). */
object LocationConstants {
    /** The United States. */
    const val USA = "6252001"

    private val EUROPEAN_RADAR = setOf(
        "2782113", "2802361", "732800", "2658434", "3077311", "2921044", "2623032", "453733", "2510769",
        "660013", "3017382", "2635167", "3202326", "719819", "2963597", "3175395", "597427", "2960313",
        "458258", "2750405", "3144096", "798544", "2264397", "798549", "2661886", "3190538", "3057568"
    )
    private val RADAR = EUROPEAN_RADAR + setOf(USA, "6251999", "2077456", "1861060")

    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String?) = countryId in EUROPEAN_RADAR

    @JvmStatic
    fun isForecaRadarCountry(countryId: String?) = countryId in RADAR
}
