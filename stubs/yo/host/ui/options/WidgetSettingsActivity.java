package yo.host.ui.options;

/** The "Widgets" settings screen. */
public class WidgetSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Widgets";
    }
}
