package yo.host.ui.options;

/** The "About" settings screen. */
public class AboutActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "About";
    }
}
