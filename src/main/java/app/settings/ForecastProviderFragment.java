/*
 * Lists the forecast providers for the loaded location, choosing the list by whether that location
 * is in the USA. Each provider gets a radio row with its summary as the description. A click only
 * records the chosen id. onStop writes it to WeatherManager and applies the provider manager, and
 * only when it differs from the provider that was checked when the list was built.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.provider.ProviderInfo;
import app.provider.ProviderList;
import app.provider.ProviderManager;

import common.BuildConfig;

import locale.RtlConfig;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

public class ForecastProviderFragment extends BaseLeanbackFragment {
	private String originalProviderId;
	private String selectedProviderId;
	private List<ProviderInfo> providers;

    private ProviderManager providerManager;

    @Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The debug flag is read but not used in this method.
		boolean debug = BuildConfig.isDebug;
		int i = (int)action.getId();
		String providerId = providers.get(i).id;
		selectedProviderId = providerId;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		providerManager = new ProviderManager();
		providerManager.load();

        List<ProviderInfo> list = ProviderList.getForecastProviders(providerManager.getLocationInfo().isUsa());
		String providerId = WeatherManager.getProviderId("forecast");
		// A null stored provider matches the entry whose id is "".
		if (providerId == null) {
			providerId = "";
		}
		for (int i = 0; i < list.size(); i++) {
			ProviderInfo info = list.get(i);
			String summary = info.summary == null ? "" : info.summary.toString();
			GuidedAction.Builder builder = new GuidedAction.Builder(getLifecycleActivity())
			.id(i)
			.title(info.name)
			.checkSetId(1)
			.description(summary);
			GuidedAction action = builder.build();
			// If no entry matches, both ids stay null, so any click counts as a change on stop.
			if (info.id.equals(providerId)) {
				originalProviderId = providerId;
				selectedProviderId = providerId;
				action.setChecked(true);
			}
			actions.add(action);
		}
        providers = list;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RtlConfig.translate("Weather forecast");
		String breadcrumb = getString(R.string.app_name);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onStop() {
		if (!isReady()) {
			super.onStop();
			return;
		}
		// Objects.equals handles the null ids, so an unchanged null choice writes nothing.
		if (!java.util.Objects.equals(originalProviderId, selectedProviderId)) {
			WeatherManager.setProviderId("forecast", selectedProviderId);
			providerManager.apply();
		}
		super.onStop();
	}

	@Override
	public boolean interceptClose() {
		return false;
	}

}
