package yo.host.ui.options;

/** The "Advanced" settings screen. */
public class AdvancedActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Advanced";
    }
}
