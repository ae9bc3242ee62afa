/*
 * Hosts a preference fragment whose rows change no setting; each ends the screen instead. The
 * fragment sets a result code for the caller and finishes the activity. The activity itself only
 * sets the localized title and creates the fragment, with the host's model access handed to the
 * base class.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import activity.FragmentHostActivity;

import app.core.YoHost;

import locale.RtlConfig;

/**
 * The "Advanced" settings screen. Its rows finish it with a result code for the caller: 5 opens
 * the properties of the city on screen, 8 the places.
 */
public class AdvancedActivity extends FragmentHostActivity {
    public AdvancedActivity() {
        super(YoHost.getInstance().modelAccess, android.R.id.content);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        setTitle(RtlConfig.localize("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedFragment();
    }

    public static class AdvancedFragment extends BasePreferenceFragment {
        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.advanced_settings);
            // findPreference gives null for a key missing from advanced_settings, so both keys
            // must be in that resource.
            Preference city = findPreference("city");
            city.setTitle(RtlConfig.localize("Location"));
            city.setOnPreferenceClickListener(this);
            Preference places = findPreference("places");
            places.setTitle(RtlConfig.localize("Places"));
            places.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every change is accepted as it is.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any key other than "city" gives 8. The result is set before finish so the caller
            // receives it.
            getLifecycleActivity().setResult("city".equals(preference.getKey()) ? 5 : 8);
            getLifecycleActivity().finish();
            return true;
        }
    }
}
