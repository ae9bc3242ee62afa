package yo.weather.ui.mp;

import yo.host.ui.options.TitledScreenActivity;

/** The "Current weather" settings screen (provider of the weather now). */
public class CurrentWeatherSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Current weather";
    }
}
