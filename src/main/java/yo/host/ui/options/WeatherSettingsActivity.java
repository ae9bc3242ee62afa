package yo.host.ui.options;

/** The "Weather" settings screen. */
public class WeatherSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Weather";
    }
}
