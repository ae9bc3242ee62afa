package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;

import yo.host.ui.options.TitledScreenActivity;

/** The alarm clock list screen. */
public class AlarmListActivity extends TitledScreenActivity {
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected String getScreenTitle() {
        return "Alarm Clock";
    }
}
