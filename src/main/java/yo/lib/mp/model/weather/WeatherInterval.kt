package yo.lib.mp.model.weather

/** The forecast weather between [getStart] and [getEnd] (GMT ms); [next] is the following interval. */
class WeatherInterval(private val start: Long, private val end: Long, private val weather: MomentWeather) {
    @JvmField
    var next: WeatherInterval? = null

    fun getStart() = start
    fun getEnd() = end
    fun getWeather() = weather
    fun contains(gmt: Long) = gmt in start until end
}
