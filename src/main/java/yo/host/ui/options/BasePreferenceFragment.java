package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the preference screens: a subclass inflates its rows in onCreatePreferences(Bundle)
 * and hands itself to them as click and change listener.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences(savedInstanceState);
    }

    protected abstract void onCreatePreferences(Bundle savedInstanceState);

    /** The activity this fragment is attached to; throws when it is detached. */
    public FragmentActivity getLifecycleActivity() {
        return requireActivity();
    }
}
