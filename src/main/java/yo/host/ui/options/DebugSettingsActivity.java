/*
 * Shows two switches whose state lives in Prefs under the switches' own keys. The host activity
 * puts the fragment into android.R.id.content. The fragment reads each switch's checked state from
 * Prefs when it builds the screen, and writes every toggle back at once. Clicks are left to the
 * default handling.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import activity.FragmentHostActivity;

import app.core.YoHost;

import settings.Prefs;

/** The "Debug" settings screen: the developer mode and the always-shown "Rate" menu item. */
public class DebugSettingsActivity extends FragmentHostActivity {
    public DebugSettingsActivity() {
        super(YoHost.getInstance().modelAccess, android.R.id.content);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        setTitle("Debug");
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {
        /**
         * The key must name a switch in debug_settings; otherwise findPreference returns null and
         * setTitle throws.
         */
        private void setUpSwitch(String key, String title) {
            SwitchPreferenceCompat preference = findPreference(key);
            preference.setTitle(title);
            preference.setChecked(Prefs.getBoolean(key));
            preference.setOnPreferenceChangeListener(this);
        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.debug_settings);
            setUpSwitch("dev_mode", "Developer mode");
            setUpSwitch("rate_always_shown", "Always show Rate");
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A switch hands in a Boolean; returning true lets it show the new state, while false
            // would keep the old one.
            Prefs.setBoolean(preference.getKey(), (Boolean) newValue);
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }
    }
}
