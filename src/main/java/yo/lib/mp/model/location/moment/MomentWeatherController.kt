package yo.lib.mp.model.location.moment

import yo.lib.mp.model.weather.MomentWeather

/** The weather a moment model shows, and how many forecast days the licence lets it show (-1: all). */
class MomentWeatherController(private val model: MomentModel) {
    var limitedDaysCount = -1
        private set

    /** The provider's weather at the moment (what the report compares the user's with). */
    fun getProviderWeather(): MomentWeather = model.weather

    fun setLimitedDaysCount(count: Int) {
        if (limitedDaysCount == count) return
        limitedDaysCount = count
        model.update()
    }
}
