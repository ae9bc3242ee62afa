/*
 * Top-level settings step with rows for daydream, units, weather and sound, each showing a summary
 * as its description. Clicks are dispatched by fixed action id. Daydream opens the system screen,
 * and the others push a sub-step onto the parent fragment manager with
 * GuidedStepSupportFragment.add. onStart refreshes the descriptions, so changes made in a sub-step
 * show on return.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import platform.Logger;

import app.core2.UnitsFormatter;

import app.sound.SoundSettings;
import common.BuildConfig;
import core.DebugLog;

import c6.IntentLauncher;
import locale.RtlConfig;
import util.StringUtil;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class SettingsFragment extends BaseLeanbackFragment {
	private GuidedAction unitsItem;
	private GuidedAction weatherItem;
	private GuidedAction soundItem;
	private GuidedAction daydreamItem;
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int i = (int)action.getId();
		// Ids are 1 daydream, 2 units, 3 sound, 4 log, 5 weather; rows are shown in the order 1,
		// 2, 5, 3, and no row here has id 4.
		switch (i) {
			case 1:
				openDaydreamSettings();
				break;
			case 2:
				this.openUnitsSettings();
				break;
			case 3:
				openSoundSettings();
				break;
			case 4:
				logLocationsAction();
				break;
			case 5:
				openWeatherSettings();
				break;
		}
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Hidden for the AMAZON store, and for TV builds on devices whose manufacturer is
        // "Amazon"; a phone build from another store always shows it.
        if (YoModel.store != Store.AMAZON && (!BuildConfig.isTv || !StringUtil.areEqual(Build.MANUFACTURER, "Amazon"))) {
			daydreamItem = new GuidedAction.Builder(getLifecycleActivity())
					.id(1)
					.title(RtlConfig.translate("Daydream"))
					.description(RtlConfig.translate("Set As Daydream"))
					.build();
			actions.add(daydreamItem);
		}
		
		String value = getUnitsSummary();
		unitsItem = new GuidedAction.Builder(getLifecycleActivity())
		.id(2)
		.title(RtlConfig.translate("Units"))
		.description(value)
		.build();
		actions.add(unitsItem);

		value = getProviderSummary();
		weatherItem = new GuidedAction.Builder(getLifecycleActivity())
		.id(5)
		.title(RtlConfig.translate("Weather"))
		.description(value)
		.build();
		actions.add(weatherItem);


		value = getSoundPercent();
		soundItem = new GuidedAction.Builder(getLifecycleActivity())
				.id(3)
				.title(RtlConfig.translate("Sound"))
				.description(value)
				.build();
		actions.add(soundItem);
	}


	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String breadcrumb = RtlConfig.translate("Options");
		// When the translation returns the key unchanged, the title becomes "Settings".
		if (breadcrumb.equals("Options")) {
			breadcrumb = "Settings";
		}
		return new GuidanceStylist.Guidance(breadcrumb, null, getString(R.string.app_name), ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isReady()) {
			return;
		}

		// unitsItem is always built in onCreateActions, unlike the optional daydream row.
		unitsItem.setDescription(getUnitsSummary());

        if(weatherItem != null) {
            weatherItem.setDescription(getProviderSummary());
        }

		if (soundItem != null) {
            soundItem.setDescription(getSoundPercent());
        }
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean interceptClose() {
		return false;
	}
	
	private String getProviderSummary() {
		String current = WeatherManager.resolveProviderId("current");
		String forecast = WeatherManager.resolveProviderId("forecast");
		// Joins the resolved current and forecast provider names as "current / forecast".
		return WeatherSettingsFragment.getProviderDisplayName(current) + " / " + WeatherSettingsFragment.getProviderDisplayName(forecast);
	}

	private String getUnitsSummary() {
		return UnitsFormatter.getSummary();
	}

	private void logLocationsAction() {
		Logger.log("onLocations()");
	}

	private void openDaydreamSettings() {
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_MAIN);

			// Opens the daydream screen of the TV settings package by its explicit class name.
			intent.setClassName("com.android.tv.settings","com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getLifecycleActivity().startActivity(intent);
			IntentLauncher.track(getLifecycleActivity(), intent);
		}
		catch (ActivityNotFoundException e) {
			// A missing screen only gets a warning and an "Error" toast.
			Logger.warn("TV Daydream activity not found");
			Toast.makeText(getLifecycleActivity(), RtlConfig.translate("Error"), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			// Any other failure is logged with its stack trace, and the app's own daydream help
			// step is shown instead.
			Logger.error("TV Daydream activity crashed", e + ", trace...\n" + DebugLog.getStackTrace(e));
			GuidedStepSupportFragment.add(getParentFragmentManager(), new DaydreamFragment());
		}
	}

	private void openWeatherSettings() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherSettingsFragment());
	}


	private void openUnitsSettings() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitsFragment());
	}


	private void openSoundSettings() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new SoundFragment());
	}


	private String getSoundPercent() {
		// Volume runs from 0 to 1, so 0.5 gives "50%"; the cast truncates fractions rather than
		// rounding them.
		int percent = (int) (SoundSettings.getVolume() * 100);
		return percent + "%";
	}
}
