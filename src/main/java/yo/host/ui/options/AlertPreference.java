package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A red banner row telling that a notification switch is blocked by the system; a tap runs
 * {@link #onClick}, which opens the matching system settings.
 */
public class AlertPreference extends Preference {
    public Function0<Unit> onClick;

    public AlertPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(yo.app.R.layout.preference_alert);
        setPersistent(false);
    }

    public void setAlertSummary(CharSequence text) {
        setSummary(text);
    }

    @Override
    protected void onClick() {
        if (onClick != null) {
            onClick.invoke();
        }
    }
}
