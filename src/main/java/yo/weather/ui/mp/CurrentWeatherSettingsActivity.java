package yo.weather.ui.mp;

import yo.host.ui.options.WeatherSettingsActivity;

/** The weather state's settings: the weather screen, whose provider change comes back as data. */
public class CurrentWeatherSettingsActivity extends WeatherSettingsActivity {
}
