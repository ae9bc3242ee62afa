/*
 * Builds one list per aspect from AspectRegistry, valued by the aspect's option keys and labelled
 * through AspectLabels. Each list starts at the current unit set's value. Any choice copies every
 * list's value into the "custom" set and activates that set, so the active units always match what
 * the screen shows.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import activity.FragmentHostActivity;

import app.core.YoHost;

import aspects.AspectEditor;
import aspects.AspectLabels;
import aspects.AspectNames;
import aspects.AspectRegistry;
import aspects.AspectStore;

import locale.RtlConfig;

/** The "Units" settings screen: one list an aspect; a choice is saved to the "custom" unit set. */
public class UnitsSettingsActivity extends FragmentHostActivity {
    public UnitsSettingsActivity() {
        super(YoHost.getInstance().modelAccess, android.R.id.content);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        setTitle(RtlConfig.localize("Units"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends BasePreferenceFragment {
        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.units_settings);
            AspectEditor editor = AspectStore.getCurrent();
            // Every registered aspect id needs a ListPreference with that key in units_settings,
            // or findPreference returns null and setTitle throws.
            for (String aspectId : AspectRegistry.getInstance().getAspectIds()) {
                String[] values = AspectRegistry.getInstance().getOptions(aspectId).keySet().toArray(new String[0]);
                // Labels match values by index, so entry i shows the label of option key i.
                String[] labels = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    labels[i] = AspectLabels.getLabel(values[i]);
                }
                ListPreference list = findPreference(aspectId);
                list.setTitle(RtlConfig.localize(AspectNames.getName(aspectId)));
                list.setEntries(labels);
                list.setEntryValues(values);
                list.setValue(editor.getValue(aspectId));
                list.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                list.setOnPreferenceChangeListener(this);
            }
        }

        /** The "custom" set takes the units on screen with the new choice, and becomes the active set. */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // While this listener runs, the changed list still holds its old value. The new choice
            // therefore comes from newValue, and the other aspects come from their lists. For
            // example, if one list goes from "km" to "mi", the set gets "mi" plus every other
            // list's shown value.
            AspectEditor editor = AspectStore.edit("custom");
            for (String aspectId : AspectRegistry.getInstance().getAspectIds()) {
                ListPreference list = findPreference(aspectId);
                editor.setValue(aspectId, list == preference ? (String) newValue : list.getValue());
            }
            editor.apply();
            // The custom set is activated after apply, so it already holds every aspect's value.
            AspectStore.activate("custom");
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves clicks to the list's own handling, which opens its choice
            // dialog.
            return false;
        }
    }
}
