package app.resources

import yo.app.R
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The weather icon drawables: one per [WeatherIcon] index, with consecutive resource ids, so an
 * icon's id is [getIconBase] + its index.
 */
object Clock {
    fun getIconBase(): Int = R.drawable.weather_icon_00
}
