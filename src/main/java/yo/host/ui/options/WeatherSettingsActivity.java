package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.List;

import activity.FragmentHostActivity;

import app.core.YoHost;
import app.provider.ProviderInfo;
import app.provider.ProviderList;
import app.provider.ProviderManager;
import app.provider.ProviderRegistry;

import locale.RtlConfig;

import yo.lib.mp.model.weather.WeatherManager;

/**
 * The "Weather" settings screen: the providers of current weather and of the forecast, and a row
 * that finishes with result 1 to report the weather. A provider change reloads the locations'
 * weather and finishes with data, which the main screen takes as a change.
 */
public class WeatherSettingsActivity extends FragmentHostActivity {
    public WeatherSettingsActivity() {
        super(YoHost.getInstance().modelAccess, android.R.id.content);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        setTitle(RtlConfig.localize("Weather"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new WeatherSettingsFragment();
    }

    public static class WeatherSettingsFragment extends BasePreferenceFragment {
        /** The list of the kind ("current" or "forecast"); "" stands for the default provider. */
        private void setUpProviders(String kind, String title, List<ProviderInfo> providers) {
            String[] names = new String[providers.size()];
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) {
                names[i] = providers.get(i).name;
                ids[i] = providers.get(i).id;
            }
            ListPreference list = findPreference(kind);
            list.setTitle(RtlConfig.localize(title));
            list.setEntries(names);
            list.setEntryValues(ids);
            String providerId = WeatherManager.getProviderId(kind);
            list.setValue(providerId == null ? "" : providerId);
            list.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            list.setOnPreferenceChangeListener(this);
        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.weather_settings);
            ProviderManager providerManager = new ProviderManager();
            providerManager.load();
            setUpProviders("current", "Current weather", ProviderRegistry.getCurrentProviders());
            setUpProviders("forecast", "Weather forecast", ProviderList.getForecastProviders(providerManager.getLocationInfo().isUsa()));
            Preference report = findPreference("report_weather");
            report.setTitle(RtlConfig.localize("Fix Weather"));
            report.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            WeatherManager.setProviderId(preference.getKey(), (String) newValue);
            // The locations load their weather again (the settings list, for one, hands no data on).
            new ProviderManager().apply();
            getLifecycleActivity().setResult(Activity.RESULT_OK, new Intent());
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            getLifecycleActivity().setResult(1);
            getLifecycleActivity().finish();
            return true;
        }
    }
}
