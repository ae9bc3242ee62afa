package yo.host.ui.options;

/**
 * Stand-in for the "Widgets" settings screen: the app's widgets are not part of this source, so the
 * screen the settings open shows only its title.
 */
public class WidgetSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Widgets";
    }
}
