package app.provider

import locale.RtlConfig
import yo.lib.mp.model.weather.WeatherManager

private fun provider(id: String) = ProviderInfo(id, WeatherManager.getProviderName(id) ?: id)

/** The default entry; its summary names the provider the default stands for. */
private fun defaultProvider(defaultId: String) = ProviderInfo("", RtlConfig.translate("Default"), WeatherManager.getProviderName(defaultId))

/** The providers of current weather. */
object ProviderRegistry {
    @JvmStatic
    fun getCurrentProviders(): List<ProviderInfo> = listOf(
        defaultProvider(WeatherManager.DEFAULT_CURRENT_PROVIDER), provider("metar"), provider("foreca"),
        ProviderInfo("foreca-nowcasting", "Foreca Nowcasting"), provider("yrno"), provider("nws"), provider("owm")
    )
}

/** The providers of the forecast; the US National Weather Service only for locations in the USA. */
object ProviderList {
    @JvmStatic
    fun getForecastProviders(isUsa: Boolean): List<ProviderInfo> {
        val list = mutableListOf(defaultProvider(WeatherManager.DEFAULT_FORECAST_PROVIDER), provider("foreca"), provider("yrno"), provider("owm"))
        if (isUsa) list.add(provider("nws"))
        return list
    }
}
