/*
 * Shows the main settings list and sends each row either to a sub-screen or back to the calling
 * activity. onCreatePreferences inflates the XML and localizes titles. onResume then registers
 * click listeners, applies store- and license-dependent visibility, and finally loads display and
 * sound options into their controls. Rows that need the caller to act set a numeric result and
 * finish; sub-screens opened for a result can pass their result back the same way through
 * onActivityResult. onPause writes the parallax, full-screen and volume settings back to the model
 * and stops any sound preview.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import activity.FragmentHostActivity;

import billing.SubscriptionHelper;

import common.BuildConfig;

import config.RemoteConfig;

import app.core.YoHost;

import java.util.Objects;

import locale.RtlConfig;

import platform.Logger;

import settings.DebugOptions;
import options.DisplayOptions;
import app.sound.SoundSettings;

import subscription.SubscriptionIntents;

import app.core2.UnitsFormatter;

import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends FragmentHostActivity {
	static {
		boolean settingsFlag = BuildConfig.settingsFlag;
	}

	public SettingsActivity() {
		super(YoHost.getInstance().modelAccess, android.R.id.content);
	}

	@Override
	protected void onSetupActivity(Bundle savedInstanceState) {
		// When localize returns "Options" unchanged, the title shown is "Settings" instead.
		String title = RtlConfig.localize("Options");
		if (title.equals("Options")) {
			title = "Settings";
		}
		setTitle(title);
		// control volume using hardware volume buttons
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new SettingsFragment();
	}

	/**
	 * The fragment itself is the click listener for every row. onPreferenceChange accepts any
	 * change without acting on it.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	public static class SettingsFragment extends BasePreferenceFragment {


		/**
		 * Looked up from root on the first onResume and kept, so later resumes only refresh its
		 * listener and visibility.
		 */
		private Preference debugPreference;

		/**
		 * Called from onPause. Seek bar progress is stored as a 0..1 volume, for example 75
		 * becomes 0.75, and any preview still playing is stopped and its audio objects released.
		 * "parallax_effect" and "sound" must exist, while "full_screen" is optional.
		 */
		private void saveSettingsToModel() {	
			SwitchPreferenceCompat parallaxEffect = (SwitchPreferenceCompat)findPreference("parallax_effect");
			DisplayOptions.setParallaxEffect(parallaxEffect.isChecked());
			
			SwitchPreferenceCompat fullscreen = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullscreen != null) {
				DisplayOptions.setFullScreen(fullscreen.isChecked());
			}

            SoundPreference soundPreference = (SoundPreference)findPreference("sound");
            SoundSettings.setVolume(soundPreference.getVolume() / 100f);
			soundPreference.stopSoundPreview();

            Options.getWrite().apply();
		}
		
		private void loadSettingsIntoPreferences() {
			SwitchPreferenceCompat parallaxEffect = (SwitchPreferenceCompat)findPreference("parallax_effect");
			parallaxEffect.setChecked(DisplayOptions.isParallaxEffect());

			SwitchPreferenceCompat fullscreen = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullscreen != null) {
				fullscreen.setChecked(DisplayOptions.isFullScreen());
			}

			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// Reverses the save: 0.6 becomes 60. The cast truncates, so 0.999 gives 99.
			soundPreference.setVolumeProgress((int)(SoundSettings.getVolume() * 100));
		}

		/**
		 * Called after inflation and again on every onResume, so changes to remote config and
		 * license state show up when the user returns. requireNonNull throws if any of these keys
		 * is missing from the XML.
		 */
		private void updatePreferenceVisibility() {
			Preference downloadNewVersion = Objects.requireNonNull(findPreference("download_new_version"));
			RemoteConfig remoteConfig = YoHost.getInstance().getRemoteConfig();
			Logger.info("SettingsActivity.updatePreferenceVisibility(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + remoteConfig.getReleaseVersionCode());
			// Hidden when no new release is reported, and always hidden for Huawei store builds.
			// This method never makes the row visible again.
			if (!remoteConfig.isNewReleaseAvailable() || YoModel.store == Store.HUAWEI) {
				downloadNewVersion.setVisible(false);
			}

            Preference getFullVersion = Objects.requireNonNull(findPreference("get_full_version"));
            // Shown for free licenses, but hidden again below when the license is
            // subscription-powered; the "subscriptions" row is shown instead in that case.
            getFullVersion.setVisible(YoModel.INSTANCE.getLicenseManager().isFree());

			SubscriptionHelper.initialize();
			boolean isAvailable = YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered();
			boolean subscriptionFlag = BuildConfig.subscriptionFlag;

			if (isAvailable) {
				getFullVersion.setVisible(false);
			}

			Preference subscription = Objects.requireNonNull(findPreference("subscriptions"));
			subscription.setOnPreferenceClickListener(this);
			subscription.setVisible(isAvailable);

			Preference preference = Objects.requireNonNull(findPreference("subscription_settings"));
			preference.setOnPreferenceClickListener(this);
			// This row is always hidden here, although it keeps a click handler.
			preference.setVisible(false);
		}

        @Override
		protected void onCreatePreferences(Bundle savedInstanceState) {
			// Visibility is applied right after inflation, before any titles are set.
			addPreferencesFromResource(yo.app.R.xml.settings);
			updatePreferenceVisibility();

			PreferenceScreen ps = (PreferenceScreen) findPreference("root");
			
			Preference downloadNewVersion = findPreference("download_new_version");
			downloadNewVersion.setTitle(RtlConfig.localize("Download new version!"));
			downloadNewVersion.setSummary(RtlConfig.localize("You need to update YoWindow"));

			Preference getFullVersionPref = findPreference("get_full_version");
			getFullVersionPref.setTitle(RtlConfig.localize("Get Full Version"));
			getFullVersionPref.setSummary(RtlConfig.localize(RtlConfig.localize("No ads") + ". " + RtlConfig.localize("Remove limitations") + "."));
			
			Preference unitsPref = findPreference("units");
			unitsPref.setTitle(RtlConfig.localize("Units"));
			unitsPref.setSelectable(false);

			Preference notification = findPreference("notification");
			notification.setTitle(RtlConfig.localize("Notifications"));
			notification.setSummary(RtlConfig.localize("Temperature in Status Bar"));
			notification.setSelectable(false);

            Preference alarmClock = findPreference("alarm_clock");
            alarmClock.setTitle(RtlConfig.localize("Alarm Clock"));
            alarmClock.setSummary(RtlConfig.localize("Wake up with YoWindow"));
            alarmClock.setSelectable(false);
			
			Preference sound = findPreference("sound");
			sound.setSelectable(false);
			
			Preference soundCategory = findPreference("sound_category");
			soundCategory.setTitle(RtlConfig.localize("Sound"));
			
			Preference view = findPreference("view");
			view.setTitle(RtlConfig.localize("View"));
			
			Preference parallaxEffect = findPreference("parallax_effect");
			parallaxEffect.setTitle(RtlConfig.localize("Parallax effect"));
			parallaxEffect.setSummary(RtlConfig.localize("An illusion of 3D space when you tilt the device"));
			parallaxEffect.setSelectable(false);

			Preference fullscreen = findPreference("full_screen");
			if (fullscreen != null) {
				fullscreen.setTitle(RtlConfig.localize("Full Screen"));
				fullscreen.setSelectable(false);
			}

			Preference wallpaper = findPreference("wallpaper");
			wallpaper.setTitle("Android " + RtlConfig.localize("Wallpaper"));
			wallpaper.setSelectable(false);
			
			Preference more = findPreference("more");
			more.setTitle(RtlConfig.localize("More"));
			
			Preference advanced = findPreference("advanced");
			advanced.setTitle(RtlConfig.localize("Advanced"));
			advanced.setSelectable(false);

			Preference about = findPreference("about");
			about.setTitle(RtlConfig.localize("About"));
			about.setSelectable(false);

			Preference rate = findPreference("rate");
			rate.setTitle(RtlConfig.localize("Rate YoWindow"));
			rate.setSelectable(false);
			
			Preference widgets = findPreference("widgets");
			widgets.setTitle(RtlConfig.localize("Widgets"));
			widgets.setSelectable(false);
			
			Preference weather = findPreference("weather");
			weather.setTitle(RtlConfig.localize("Weather"));
			weather.setSelectable(false);

			Preference subscription = findPreference("subscription_settings");
			subscription.setTitle(RtlConfig.localize("Subscription"));
			subscription.setSelectable(false);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if ("download_new_version".equalsIgnoreCase(key)) {
                getLifecycleActivity().setResult(9);
                getLifecycleActivity().finish();
			}
			else if ("get_full_version".equalsIgnoreCase(key)) {
				getLifecycleActivity().setResult(1);
				getLifecycleActivity().finish();
			}
			else if ("subscriptions".equalsIgnoreCase(key)) {
				Intent intent = SubscriptionIntents.createIntent(getLifecycleActivity(), 0);
				startActivity(intent);
			} else if ("subscription_settings".equalsIgnoreCase(key)) {
				Intent intent = SubscriptionHelper.createSettingsIntent(getLifecycleActivity());
				startActivity(intent);
			}
			else if ("units".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), UnitsSettingsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an already running instance
				// of the target in this task instead of stacking another copy on top.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("notification".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), NotificationSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
            else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.open(getLifecycleActivity());
            }
			else if ("wallpaper".equalsIgnoreCase(key))	{
				Intent intent = new Intent(getLifecycleActivity(), WallpaperSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 3: onActivityResult forwards result 7 from this screen to the
				// caller.
				startActivityForResult(intent, 3);
			}
			else if ("widgets".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getLifecycleActivity(), WidgetSettingsActivity.class);
                startActivity(intent);
            }
			else if ("debug".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), DebugSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("rate".equalsIgnoreCase(key)) {
				getLifecycleActivity().setResult(10);
				getLifecycleActivity().finish();
			}
			else if ("advanced".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), AdvancedActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1: onActivityResult forwards results 5 and 8 from this screen.
				startActivityForResult(intent, 1);
			} else if ("weather".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getLifecycleActivity(), WeatherSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 4);
				return true;
			}
			else {
				return false;
			}
			return true;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results are ignored when the host activity reports it cannot handle them. Otherwise,
			// results 5 and 8 from the advanced screen (1) and 7 from wallpaper (3) are passed
			// through, and result 1 from weather (4) becomes 11. Each forwarded result also
			// finishes this screen.
			if (!((FragmentHostActivity)getLifecycleActivity()).canHandleResult()) return;
			switch(requestCode) {
			case 1:
				if (resultCode == 5 || resultCode == 8) {
					getLifecycleActivity().setResult(resultCode);
					getLifecycleActivity().finish();
				}
				break;
				
			case 3:
				if (resultCode == 7) {
					getLifecycleActivity().setResult(resultCode);
					getLifecycleActivity().finish();
				}
				break;
			case 4:
				if (resultCode == 1) {
					getLifecycleActivity().setResult(11);
					getLifecycleActivity().finish();
					return;
				}
				break;
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			// The save runs after super.onPause and also stops the sound preview.
			saveSettingsToModel();
		}

		@Override
		public void onResume() {
			// Most click listeners are registered only here, not in onCreatePreferences, so they
			// are attached again on every resume along with the visibility updates.
			super.onResume();

            PreferenceScreen root = (PreferenceScreen) findPreference("root");
			
			Preference downloadNewVersionPref = findPreference("download_new_version");
			downloadNewVersionPref.setOnPreferenceClickListener(this);

			Preference getFullVersionPref = findPreference("get_full_version");
			getFullVersionPref.setOnPreferenceClickListener(this);

			Preference subscriptionPref = findPreference("subscriptions");
			subscriptionPref.setOnPreferenceClickListener(this);

			Preference subscription = findPreference("subscription_settings");
			subscription.setOnPreferenceClickListener(this);

			updatePreferenceVisibility();
			
			Preference unitsPref = findPreference("units");
			unitsPref.setOnPreferenceClickListener(this);
			unitsPref.setSummary(UnitsFormatter.getSummary());

            Preference notification = findPreference("notification");
            notification.setOnPreferenceClickListener(this);

            Preference alarmClock = findPreference("alarm_clock");
            if (alarmClock != null) {
                alarmClock.setOnPreferenceClickListener(this);
            }

			findPreference("full_screen");

			Preference wallpaper = findPreference("wallpaper");
			if (wallpaper != null) {
				// Amazon store builds hide the wallpaper and widgets rows and never attach their
				// click listeners.
				if (YoModel.store == Store.AMAZON) {
					wallpaper.setVisible(false);
				} else {
					wallpaper.setOnPreferenceClickListener(this);
				}
			}

            Preference advanced = findPreference("advanced");
            advanced.setOnPreferenceClickListener(this);
			
			if (debugPreference == null) {
				debugPreference = root.findPreference("debug");
				debugPreference.setSelectable(false);
			}

			debugPreference.setOnPreferenceClickListener(this);
			// Visibility follows DebugOptions on every resume, so turning debug on elsewhere shows
			// the row when the user comes back.
			debugPreference.setVisible(DebugOptions.isDebugEnabled());

            // These keys must be PreferenceCategory rows; the cast throws otherwise.
            String[] keys = { "more", "view", "android" };
            for (String key: keys) {
                Preference categoryPreference = (PreferenceCategory)findPreference(key);
                categoryPreference.setOnPreferenceClickListener(this);
                // this disables background tap effect
                categoryPreference.setSelectable(false);
            }
			
            Preference about = findPreference("about");
            about.setOnPreferenceClickListener(this);

            Preference rate = findPreference("rate");
            rate.setOnPreferenceClickListener(this);

            Preference widgets = findPreference("widgets");
			if (widgets != null) {
				if (YoModel.store == Store.AMAZON) {
					widgets.setVisible(false);
				} else {
					widgets.setOnPreferenceClickListener(this);
				}
			}

            Preference weather = findPreference("weather");
            weather.setOnPreferenceClickListener(this);
			
			// Runs last, so stored values reach the switches and the volume bar after all rows are
			// set up.
			loadSettingsIntoPreferences();
		}
	}
}
