/*
 * Builds the notification settings screen from an XML preference resource, localizes its labels,
 * and keeps it in step with NotificationOptions in both directions. onStart loads stored values
 * into the switches and theme list. It then calls refreshAlertStates, which checks whether the
 * app's notifications and each mapped channel are enabled; when one is off, it shows an alert row
 * and disables the matching switch. Clicks, theme changes and onPause all go through
 * applyPreferencesToModel, which writes every option back and commits. Some rows are removed or
 * hidden depending on the API level, so later lookups of those keys allow null.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import activity.FragmentHostActivity;

import app.core.YoHost;

import java.util.HashMap;
import java.util.Map;

import locale.RtlConfig;

import kotlin.Unit;

import c6.IntentLauncher;

import yo.host.ui.options.BasePreferenceFragment;

import options.NotificationOptions;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.repository.Options;

/**
 * Hosts NotificationSettingsFragment as the activity's content; the fragment sets the window title
 * itself in onStart.
 */
public class NotificationSettingsActivity extends FragmentHostActivity {
	public NotificationSettingsActivity() {
		super(YoHost.getInstance().modelAccess, android.R.id.content);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new NotificationSettingsFragment();
	}

	@Override
	protected void onSetupActivity(Bundle savedInstanceState) {

	}


	public static class NotificationSettingsFragment extends BasePreferenceFragment {
		/**
		 * Fixed when the fragment is created. On Android 12 (S) and later, the theme list and the
		 * "view" group are hidden.
		 */
		private boolean isBeforeAndroidS = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

        /**
         * Copies every switch and the theme list back into NotificationOptions, then commits
         * everything with Options.getWrite().apply(). "show" is read without a null check, so it
         * must always exist. The other preferences are skipped when they have been removed from
         * the screen, for example the status-bar switch on API 26+. The notification updater is
         * triggered once every option has been stored.
         */
        private void applyPreferencesToModel() {
            NotificationOptions.setNotificationsEnabled(((SwitchPreferenceCompat) findPreference("show")).isChecked());

			SwitchPreferenceCompat showOnLockScreenPref = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
			if (showOnLockScreenPref != null) {
				NotificationOptions.setShowOnLockScreen(showOnLockScreenPref.isChecked());
			}

			SwitchPreferenceCompat umbrellaPref = (SwitchPreferenceCompat) findPreference("umbrella");
			if (umbrellaPref != null) {
				NotificationOptions.setUmbrellaEnabled(umbrellaPref.isChecked());
			}

			SwitchPreferenceCompat temperatureLeap = (SwitchPreferenceCompat) findPreference("temperature_leap");
			if (temperatureLeap != null) {
				NotificationOptions.setTemperatureLeap(temperatureLeap.isChecked());
			}

			SwitchPreferenceCompat showTemperatureInStatusBar = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
			if (showTemperatureInStatusBar != null) {
				NotificationOptions.setShowTemperatureInStatusBar(showTemperatureInStatusBar.isChecked());
			}

			SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat) findPreference("show_forecast");
			if (showForecast != null) {
				NotificationOptions.setShowForecast(showForecast.isChecked());
			}

			SwitchPreferenceCompat notifyNewLandscapes = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
			if (notifyNewLandscapes != null) {
				NotificationOptions.setLandscapeNotification(notifyNewLandscapes.isChecked());
			}

			ListPreference themePref = (ListPreference) findPreference("theme");
			if (themePref != null && themePref.getValue() != null) {
				NotificationOptions.setTheme(themePref.getValue());
			}

            Options.getWrite().apply();
            YoHost.getInstance().getNotificationUpdater().update();
        }

		/**
		 * Maps a notification channel key to the preference key that channel gates. Each alert
		 * row's key is "alert_" plus the mapped value, for example "warnings" gives
		 * "alert_umbrella". Every mapped value and its alert row must exist in the XML, because
		 * refreshAlertStates and loadPreferenceValues use them without null checks.
		 */
		private final Map<String, String> alertKeyMap = new HashMap<String, String>();
		{
			alertKeyMap.put("landscapes", "enable_landscape_notification");
			alertKeyMap.put("temperature_notification", "temperature_leap");
			alertKeyMap.put("warnings", "umbrella");
			alertKeyMap.put("prima", "show");	
		}	

		/**
		 * Show alert summaries for disabled settings
		 */
		private void refreshAlertStates() {
			// When app notifications are off, every mapped switch and the lock-screen group are
			// disabled, and the early return below skips the per-channel checks.
			var isNotificationEnabled = IntentLauncher.areNotificationsEnabled(getLifecycleActivity());

			// Must exist in the XML; unlike the optional switches, it is cast and used without a
			// null check.
			AlertPreference alertPreference = (AlertPreference)findPreference("notifications_disabled");
			alertPreference.setVisible(!isNotificationEnabled);
			if (!isNotificationEnabled) {
				// The click handler is attached only while the row is visible. It opens the system
				// notification settings for the app.
				alertPreference.onClick = () -> openNotificationSettings();
			}
			
			for(var alertKey: alertKeyMap.values()) {
				Preference preference = findPreference(alertKey);
				preference.setEnabled(isNotificationEnabled);
			}
			setLockScreenGroupEnabled(isNotificationEnabled);
			
			if (!isNotificationEnabled) return;

			// For each channel, a disabled channel shows its alert row and disables its switch.
			// For "prima", the mapped key is "show", so the lock-screen group ends up following
			// that channel's state instead of the blanket value set above.
			for(var key: alertKeyMap.keySet()) {
				boolean isAlertEnable = IntentLauncher.isChannelEnabled(getLifecycleActivity(), key);
				String preferenceKey = alertKeyMap.get(key);
				AlertPreference alertPref = (AlertPreference) findPreference("alert_" + preferenceKey);
				alertPref.setVisible(!isAlertEnable);
				if (!isAlertEnable) {
					// key is a fresh variable on each iteration, so each lambda opens the settings
					// of its own channel.
					alertPref.onClick = () -> openAlertSettings(key);
				}

				Preference pref = findPreference(preferenceKey);
				pref.setEnabled(isAlertEnable);
				if (preferenceKey.equals("show")) {
					setLockScreenGroupEnabled(isAlertEnable);
				}
			}
		}

		/**
		 * Declared to return Unit so it can serve as the body of an onClick lambda; the returned
		 * value carries nothing.
		 */
		private Unit openNotificationSettings() {
			IntentLauncher.openAppNotificationSettings(getLifecycleActivity());
			return null;
		}

		private Unit openAlertSettings(String channelKey) {
			IntentLauncher.openChannelSettings(getLifecycleActivity(), channelKey);
			return null;
		}

		/**
		 * Resets every alert row to hidden with its localized summary, so that refreshAlertStates,
		 * called right after in onStart, decides which rows to show. It then copies
		 * NotificationOptions into each control and registers this fragment as the listener. Only
		 * "show" and the alert rows are assumed to exist; the other rows are null-checked because
		 * onCreatePreferences may remove some of them.
		 */
		private void loadPreferenceValues() {
			AlertPreference alertPreference = (AlertPreference)findPreference("notifications_disabled");
			alertPreference.setVisible(false);
			alertPreference.setAlertSummary(RtlConfig.localize("Notifications disabled"));
			for (var alertKey: alertKeyMap.values()) {
				AlertPreference pref = (AlertPreference) findPreference("alert_" + alertKey);
				pref.setVisible(false);
				pref.setAlertSummary(RtlConfig.localize("Notification disabled"));
			}
			
            SwitchPreferenceCompat show = (SwitchPreferenceCompat) findPreference("show");
            show.setChecked(NotificationOptions.isNotificationsEnabled());
            show.setOnPreferenceClickListener(this);

            SwitchPreferenceCompat showOnLockScreen = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
			if (showOnLockScreen != null) {
				showOnLockScreen.setChecked(NotificationOptions.isShowOnLockScreen());
				showOnLockScreen.setOnPreferenceClickListener(this);
			}

            SwitchPreferenceCompat showTemperatureInStatusBarPref = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (showTemperatureInStatusBarPref != null) {
                showTemperatureInStatusBarPref.setChecked(NotificationOptions.isShowTemperatureInStatusBar());
                showTemperatureInStatusBarPref.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showForecastPref = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (showForecastPref != null) {
                showForecastPref.setChecked(NotificationOptions.isShowForecast());
                showForecastPref.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat umbrella = (SwitchPreferenceCompat) findPreference("umbrella");
            if (umbrella != null) {
                umbrella.setChecked(NotificationOptions.isUmbrellaEnabled());
                umbrella.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat temperatureLeap = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (temperatureLeap != null) {
                temperatureLeap.setChecked(NotificationOptions.isTemperatureLeap());
                temperatureLeap.setOnPreferenceClickListener(this);
            }

			ListPreference themePreference = (ListPreference) findPreference("theme");
			if (themePreference != null) {
				themePreference.setValue(NotificationOptions.getTheme());
				themePreference.setOnPreferenceChangeListener(this);
				// Set after setValue so that getEntry returns the label for the stored value. If
				// the stored value matches no entry value, getEntry returns null.
				themePreference.setSummary(themePreference.getEntry());
			}

			SwitchPreferenceCompat enableLandscapeNotificationPref = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
			if (enableLandscapeNotificationPref != null) {
				enableLandscapeNotificationPref.setChecked(NotificationOptions.isLandscapeNotification());
				enableLandscapeNotificationPref.setOnPreferenceClickListener(this);
			}
        }

		private CharSequence[] getThemeEntries() {
			return new CharSequence[] {RtlConfig.localize("Default"), RtlConfig.localize("Day"), RtlConfig.localize("Night")};
		}
		
		/**
		 * Shared by refreshAlertStates and by the "show" click handler. The null checks cover rows
		 * that onCreatePreferences removes on older or newer API levels.
		 */
		private void setLockScreenGroupEnabled(boolean enabled) {
			String[] keys = new String[] {"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
			for(String key: keys) {
				Preference preference = findPreference(key);
				if (preference != null) {
					preference.setEnabled(enabled);
				}
			}
		}
		
		private void setupThemePreference() {
			var preference = (ListPreference) findPreference("theme");
			preference.setTitle(RtlConfig.localize("Theme"));
			preference.setEntries(getThemeEntries());
			preference.setDialogTitle(RtlConfig.localize("Theme"));
			// Once the preference is attached, a default value has no visible effect here, because
			// loadPreferenceValues overwrites the value from NotificationOptions in onStart.
			preference.setDefaultValue("default");
			preference.setVisible(isBeforeAndroidS);
		}

		@Override
		protected void onCreatePreferences(Bundle savedInstanceState) {
			// The XML must be inflated before refreshAlertStates, which looks up the alert rows
			// and switches by key. The API-based removals below happen after that first refresh.
			addPreferencesFromResource(yo.app.R.xml.notification_settings);
			refreshAlertStates();

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

			Preference show = findPreference("show");
			show.setTitle(RtlConfig.localize("Ongoing notification"));
			// From API 26 the status-bar temperature row is removed below, so the
			// ongoing-notification switch carries that text as its summary instead.
			if (Build.VERSION.SDK_INT >= 26) {
				show.setSummary(RtlConfig.localize("Temperature in Status Bar"));
			}

			Preference showForecast = findPreference("show_forecast");
			showForecast.setTitle(RtlConfig.localize("Weather forecast"));
			if (YoModel.INSTANCE.getLicenseManager().isFree()) {
				showForecast.setSummary(RtlConfig.localize("Available in Full Version"));
			}

			Preference showOnLockScreen = findPreference("show_on_lock_screen");
			showOnLockScreen.setTitle(RtlConfig.localize("Show on Lock Screen"));
			// Below Lollipop the lock-screen row is removed from root, and applyPreferencesToModel
			// then leaves that option unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				root.removePreference(showOnLockScreen);
			}

            Preference showTemperatureInStatusBarPref = findPreference("show_temperature_in_status_bar");
            showTemperatureInStatusBarPref.setTitle(RtlConfig.localize("Temperature in Status Bar"));
            showTemperatureInStatusBarPref.setSummary(RtlConfig.localize("Show temperature for \"Home\" location"));

            // Removed from its actual parent group rather than from root, so nesting in the XML
            // does not matter. Once the row is gone, its stored option is no longer written.
            if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
                PreferenceGroup pg = (PreferenceGroup)showTemperatureInStatusBarPref.getParent();
                pg.removePreference(showTemperatureInStatusBarPref);
            }

			Preference warnings = findPreference("warnings");
			warnings.setTitle(RtlConfig.localize("Warnings"));
            Preference umbrella = findPreference("umbrella");
            umbrella.setTitle(RtlConfig.localize("Umbrella reminder"));
            umbrella.setSummary(RtlConfig.localize("Rain warning in the morning"));
            Preference temperatureLeap = findPreference("temperature_leap");
            temperatureLeap.setTitle(RtlConfig.localize("Sudden warming or cooling"));

			Preference enableLandscapeNotificationPref = findPreference("enable_landscape_notification");
			enableLandscapeNotificationPref.setTitle(RtlConfig.localize("New landscapes added"));

			// Hidden together with the theme list on Android 12 and later.
			Preference view = findPreference("view");
			view.setTitle(RtlConfig.localize("View"));
			view.setVisible(isBeforeAndroidS);
			
			setupThemePreference();
		}

        /**
         * Only the theme ListPreference registers this listener. setValue runs first because
         * applyPreferencesToModel reads getValue, which would still return the old value until
         * this callback returns true.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue((String) newValue);
                listPreference.setSummary(listPreference.getEntry());
                applyPreferencesToModel();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Preference.performClick toggles the switch before calling this listener, so
            // isChecked is already the new state, and the lock-screen group follows it
            // immediately.
            if ("show".equalsIgnoreCase(key)) {
                setLockScreenGroupEnabled(((SwitchPreferenceCompat)preference).isChecked());
            }
            applyPreferencesToModel();

			return true;
        }

		@Override
		public void onPause() {
            // Saved before super.onPause, so the options are committed whenever the screen leaves
            // the foreground.
            applyPreferencesToModel();


            super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();

			Activity activity = getLifecycleActivity();
			activity.setTitle(RtlConfig.localize("Notifications"));

			// Runs on every start, so returning from the system notification or channel settings
			// re-reads their states and updates the alert rows.
			loadPreferenceValues();
			refreshAlertStates();
		}
	}
}
