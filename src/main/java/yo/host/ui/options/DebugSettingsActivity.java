package yo.host.ui.options;

/** The "Debug" settings screen. */
public class DebugSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Debug";
    }
}
