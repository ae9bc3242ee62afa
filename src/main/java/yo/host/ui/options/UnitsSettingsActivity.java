package yo.host.ui.options;

/** The "Units" settings screen. */
public class UnitsSettingsActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Units";
    }
}
