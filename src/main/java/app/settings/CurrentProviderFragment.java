/*
 * Lists the current-weather providers for the location loaded by ProviderManager, each row later
 * showing that provider's temperature and icon. onCreateActions builds radio rows with a progress
 * icon. onStart starts a CompositeTask holding one WeatherLoadTask per provider, and each finished
 * task refreshes its row through updateItem. A Back press goes through interceptClose, which may
 * ask whether to also switch the forecast to "foreca" and whether to override the location's own
 * provider. closeStep clears askEnabled and re-issues Back once those questions are answered.
 * onStop writes a changed choice and cancels loading.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.provider.ProviderInfo;
import app.provider.ProviderItem;
import app.provider.ProviderManager;
import app.provider.ProviderRegistry;

import app.core.YoHost;

import app.astronomy.SunCalc;

import common.BuildConfig;
import locale.RtlConfig;
import util.ListUtil;
import app.resources.Clock;
import time.TimeUtil;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;
import yo.lib.mp.model.weather.icon.WeatherIconPicker;

public class CurrentProviderFragment extends BaseLeanbackFragment {
	private String currentProviderId;
	private String selectedProviderId;
	private boolean forecastEnabled;
	private List<ProviderInfo> providers;
    /**
     * Non-null while loading; loadWeatherProviders uses it to refuse a second start, and onStop
     * cancels and clears it.
     */
    private CompositeTask loadTask;
	/**
	 * Clears loadTask when the whole batch finishes, so a later onStart can load again.
	 */
	private EventDispatcher<Event> taskFinishListener = new EventDispatcher<Event>() {

		@Override
		public void onEvent(Event event) {
			if (taskFinishListener == null) {
				return;
			}
			if (loadTask != null) {
				loadTask.onFinishSignal.remove(taskFinishListener);
				loadTask = null;
			}
		}

	};
	private EventDispatcher<Event> loadFinishListener = new EventDispatcher<Event>() {

		@Override
		public void onEvent(Event e) {

			// After onStop sets paused, results are dropped so no row is rebuilt on a stopped
			// step.
			if (paused) {
				return;
			}
			TaskEvent event = (TaskEvent)e;
			WeatherLoadTask task = (WeatherLoadTask)event.getTask();
			// Detaches itself so each task refreshes its row only once.
			task.onFinishSignal.remove(this);
			final WeatherRequest request = task.getRequest();
			// Maps the request back to its row: a null provider id matches the entry whose id is
			// "", the reverse of the "" to null change made when requests are built.
			int i = ListUtil.indexOf(providers, new ListUtil.ItemMatcher<ProviderInfo>(){

				@Override
				protected boolean matches() {
					if (request.getProviderId() == null) {
						return "".equals(item.id);
					}
					return item.id.equals(request.getProviderId());
				}
				
			});

			updateItem(i);
		}
	};

    private int selectedIndex;

    private ProviderManager providerManager;

    private boolean isNight;

    private boolean paused;

    private WeatherIconPicker iconPicker;

    /**
     * While true, closing is intercepted to ask questions; closeStep clears it so the re-issued
     * Back passes, and cancelling the forecast dialog sets it again.
     */
    private boolean askEnabled = true;

	private void onProviderConfirmed(DialogInterface dialog, int which) {
		applyProvider(true);
		closeStep();
	}

	private void onProviderDeclined(DialogInterface dialog, int which) {
		applyProvider(false);
		closeStep();
	}

	private void onForecastConfirmed(DialogInterface dialog, int which) {
		forecastEnabled = true;
		// Yes also switches the forecast provider to "foreca" and sets forecastEnabled, so
		// applyProvider resets the location's forecast provider too.
		WeatherManager.setProviderId("forecast", "foreca");
		// The location-provider question may still follow; the step closes here only if it does
		// not.
		if (confirmProviderChange()) {
			closeStep();
		}
	}

	private void onForecastDeclined(DialogInterface dialog, int which) {
		if (confirmProviderChange()) {
			closeStep();
		}
	}

	private void onDialogCancelled(DialogInterface dialog) {
		askEnabled = true;
	}

	/** Both questions are answered: Back is taken again and interceptClose lets it through. */
	private void closeStep() {
		askEnabled = false;
		requireActivity().onBackPressed();
	}

    private boolean shouldAskForecast() {
		if (!askEnabled) {
			return false;
		}
		// Asks only when the chosen provider is "foreca" or "foreca-nowcasting" and the forecast
		// is not already "foreca".
		return ("foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId))
				&& !"foreca".equals(WeatherManager.getProviderId("forecast"));
	}

    private void showProviderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
		builder.setMessage(RtlConfig.translateFormat("Do you want to use \"{0}\" for \"{1}\"?", providers.get(selectedIndex).name, providerManager.getLocation().getName()));
		builder.setPositiveButton(RtlConfig.translate("Yes"), (dialog, which) -> onProviderConfirmed(dialog, which));
		builder.setNegativeButton(RtlConfig.translate("No"), (dialog, which) -> onProviderDeclined(dialog, which));
		builder.create().show();
	}

	private void showForecastDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
		builder.setMessage(RtlConfig.translateFormat("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
		builder.setPositiveButton(RtlConfig.translate("Yes"), (dialog, which) -> onForecastConfirmed(dialog, which));
		builder.setNegativeButton(RtlConfig.translate("No"), (dialog, which) -> onForecastDeclined(dialog, which));
		builder.setOnCancelListener(dialog -> onDialogCancelled(dialog));
		builder.create().show();
	}

    /**
     * Rebuilds row i from the cached current-weather record without starting a load. A loaded
     * record gives a temperature description and a day or night icon; otherwise the icon becomes a
     * transparent rect. The action list is copied, the row replaced and the list set again so the
     * view redraws.
     */
    private void updateItem(int i) {
		YoHost.getInstance().getModel();
		ProviderInfo info = providers.get(i);
		GuidedAction action = this.getActions().get(i);
        String title = info.name;
        ProviderItem providerItem = new ProviderItem();
        int fx = Clock.INSTANCE.getIconBase();
        WeatherCache cache = WeatherManager.getCache();
        LocationInfo info1 = providerManager.getLocationInfo();
        String providerId = info.id;
        // The registry uses "" for the default provider while requests and the cache use null.
        if ("".equals(providerId)) {
        	providerId = null;
        }
        WeatherCacheRecord record = cache.getRecord(new WeatherRequest(info1.getId(), "current", providerId), false);
        MomentWeather weather;
    	int weatherIconFx;
        String summary = "";
        if (record == null || !record.isWeatherLoaded) {
        	// Replaces the progress icon even when no weather is cached, so the row stops looking
        	// busy.
        	weatherIconFx = R.drawable.transparent_rect;
        }
        else {
	        weather = ((CurrentWeatherRecord)record).weather;
	        summary = WeatherUtil.formatTemperature(weather, false, false);
	        providerItem.temperature = summary;
	        weatherIconFx = iconPicker.pickForDayTime(weather, isNight);
	        // The picker's result is an offset added to the clock's icon base to form the drawable
	        // resource id.
	        weatherIconFx += fx;
	        // The description uses the variant with the first flag true, replacing the value kept
	        // in providerItem.
	        summary = WeatherUtil.formatTemperature(weather, true, false);
        }
        
        List<GuidedAction> actions = new ArrayList<GuidedAction>(getActions());
        GuidedAction.Builder builder = new GuidedAction.Builder(getLifecycleActivity())
	        .id(i)
	        .title(action.getTitle())
	        .checkSetId(1)
	        .description(summary);
        
        action = builder.build();
        
        if (weatherIconFx > 0) {
        	// mutate gives this row its own drawable state, so the white tint and alpha 204 (80%
        	// of 255) do not change other users of the same resource.
        	Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getLifecycleActivity(), weatherIconFx).mutate();
        	drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        	drawable.setAlpha(204);
        	action.setIcon(drawable);
        }
        
        // The new action starts unchecked, so the selected row's check is set again.
        if (info.id.equals(selectedProviderId)) {
			action.setChecked(true);
		}
        actions.set(i, action);
        
        setActions(actions);   
    }

    /**
     * With applyVal, the location's own current provider, and also its forecast provider if
     * forecastEnabled, is reset before the global current provider is set.
     */
    private void applyProvider(boolean applyVal) {
		String value = selectedProviderId;
		if (applyVal) {
			providerManager.resetLocationProvider("current");
			if (forecastEnabled) {
				providerManager.resetLocationProvider("forecast");
			}
		}

		WeatherManager.setProviderId("current", value);
	}

    // Returns false while the location-specific provider question is still open.
    private boolean confirmProviderChange() {

		// The location has its own current provider, so the user is asked whether to override it,
		// and that dialog's buttons finish the step.
		if (providerManager.getLocationProviderId("current") != null) {
			showProviderDialog();
			return false;
		}
		
		applyProvider(false);
		return true;
	}

    private void loadWeatherProviders() {
		if (loadTask != null) {
			return;
		}
		loadTask = new CompositeTask();

		YoHost.getInstance().getModel();
		for (int i = 0; i < providers.size(); i++) {
			ProviderInfo info = providers.get(i);
			String locationId = providerManager.getLocationInfo().getId();
			String providerId = info.id;
			if ("".equals(providerId)) {
				providerId = null;
			}
			WeatherRequest request = new WeatherRequest(locationId, "current", providerId);
			request.clientItem = "tvCurrentProviders";
			WeatherCacheRecord record = WeatherManager.getCache().getRecord(request, false);
			// Rows with a fresh cached record are filled at once, but a load task is still queued
			// for every provider.
			if (record != null && record.isUpdated()) {
				updateItem(i);
			}
			Task2 task = new WeatherLoadTask(request);
			task.onFinishSignal.add(loadFinishListener);
			loadTask.add(task, true, "parallel");
		}
		// The batch listener is added after all children and before start, so it cannot miss the
		// finish.
		loadTask.onFinishSignal.add(taskFinishListener);
		loadTask.start();
	}

    private SunCalc sunCalc;
    public SunCalc getSunCalc() {
		// Created once on first use and reused by isSunBelowHorizon.
		if (sunCalc == null) {
			sunCalc = new SunCalc();
		}
		return sunCalc;
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		boolean debug = BuildConfig.isDebug;
		int i = (int)action.getId();
		String providerId = providers.get(i).id;
		// Only records the choice; nothing is saved until close or stop.
		selectedProviderId = providerId;
		selectedIndex = i;
		super.onGuidedActionClicked(action);
	}


    @Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		providerManager = new ProviderManager();
		providerManager.load();

		iconPicker = new WeatherIconPicker();
		long moment = TimeUtil.now();
		LocationInfo info = providerManager.getLocationInfo();
        Objects.requireNonNull(info);
		// Night is decided once, at build time, and used for every row icon afterwards.
		isNight = isSunBelowHorizon(moment, (LocationInfo)info);

		List<ProviderInfo> list = ProviderRegistry.getCurrentProviders();
		String providerId = WeatherManager.getProviderId("current");
		// A null global provider matches the registry entry whose id is "".
		if (providerId == null) {
			providerId = "";
		}
		for (int i = 0; i < list.size(); i++) {
			ProviderInfo info1 = list.get(i);
			// A name "N" with summary "S" gives the title "N ( S )".
			String summary = info1.summary == null ? "" : " ( " + info1.summary.toString() + " )";
			String title = info1.name + summary;
			GuidedAction.Builder builder = new GuidedAction.Builder(getLifecycleActivity())
			.id(i)
			.title(title)
			.checkSetId(1)
			.description("");
			GuidedAction action = builder.build();
			// If no entry matches, currentProviderId and selectedProviderId stay null and
			// selectedIndex stays 0.
			if (info1.id.equals(providerId)) {
				currentProviderId = providerId;
				selectedProviderId = providerId;
				selectedIndex = i;
				action.setChecked(true);
			}
			// The progress icon stays until updateItem replaces it.
			action.setIcon(androidx.core.content.ContextCompat.getDrawable(requireActivity(), R.drawable.progress_drawable));
			actions.add(action);
		}
        providers = list;
    }

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RtlConfig.translate("Current weather");
		String breadcrumb = getString(R.string.app_name);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public boolean interceptClose() {
		// Only a changed choice raises questions; returning true keeps the step open while a
		// dialog shows.
		if (askEnabled && !Objects.equals(currentProviderId, selectedProviderId)) {
			if (shouldAskForecast()) {
				showForecastDialog();
				return true;
			}
			if (!confirmProviderChange()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isReady()) {
			return;
		}
		paused = false;
		loadWeatherProviders();
	}

	@Override
	public void onStop() {
		if (!isReady()) {
			super.onStop();
			return;
		}
		// A changed choice is written on stop even if the dialogs never ran, and the provider
		// manager is then applied.
		if (!Objects.equals(currentProviderId, selectedProviderId)) {
			WeatherManager.setProviderId("current", selectedProviderId);
			providerManager.apply();
		}
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
		// Late load results are ignored from here on.
		paused = true;
		super.onStop();
	}

    public boolean isSunBelowHorizon(long moment, LocationInfo location) {
        SunCalc sunCalc = getSunCalc();
        sunCalc.setTime(moment);
        // A negative elevation means the sun is below the horizon, which is treated as night.
        return sunCalc.getSunPosition(location.getEarthPosition()).elevation < 0.0;
    }
}
