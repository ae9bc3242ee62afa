package yo.host.ui.options;

import yo.app.R;
import yo.lib.mp.model.MpAppVersion;

/** The "About" settings screen: the app's name and version. */
public class AboutActivity extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "About";
    }

    @Override
    protected String getScreenText() {
        return getString(R.string.app_name) + " " + MpAppVersion.INSTANCE.getName();
    }
}
