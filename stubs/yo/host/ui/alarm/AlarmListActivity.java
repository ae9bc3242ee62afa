package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;

import yo.host.ui.options.TitledScreenActivity;

/**
 * Stand-in for the alarm clock's list screen: the alarm clock is not part of this source, so the
 * screen the settings open shows only its title.
 */
public class AlarmListActivity extends TitledScreenActivity {
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected String getScreenTitle() {
        return "Alarm Clock";
    }
}
