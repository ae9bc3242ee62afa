/*
 * Shows two rows, each describing the provider currently resolved for its kind, and opens the
 * matching provider picker step on click. The rows are kept in fields so onStart can rewrite their
 * descriptions when the screen comes back from a picker. The action ids 1 and 2 select the picker,
 * while notifyActionChanged takes the list positions 0 and 1.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import locale.RtlConfig;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

/** TV weather settings: which provider gives the current weather and which the forecast. */
public class WeatherSettingsFragment extends BaseLeanbackFragment {
    private GuidedAction currentItem;
    private GuidedAction forecastItem;

    /** The short name shown for a provider id, or the id itself when it has none. */
    public static String getProviderDisplayName(String providerId) {
        String name = WeatherManager.getShortProviderName(providerId);
        return name != null ? name : providerId;
    }

    /**
     * The kind is "current" or "forecast"; the provider resolved for it is shown by its short
     * name.
     */
    private static String describe(String kind) {
        return getProviderDisplayName(WeatherManager.resolveProviderId(kind));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        currentItem = new GuidedAction.Builder(getLifecycleActivity()).id(1)
                .title(RtlConfig.translate("Current weather")).description(describe("current")).build();
        forecastItem = new GuidedAction.Builder(getLifecycleActivity()).id(2)
                .title(RtlConfig.translate("Weather forecast")).description(describe("forecast")).build();
        actions.add(currentItem);
        actions.add(forecastItem);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids other than 1 and 2 open nothing but still reach the base handling.
        if (action.getId() == 1) {
            GuidedStepSupportFragment.add(getParentFragmentManager(), new CurrentProviderFragment());
        } else if (action.getId() == 2) {
            GuidedStepSupportFragment.add(getParentFragmentManager(), new ForecastProviderFragment());
        }
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the refresh once the activity is gone or finishing.
        if (!isReady()) return;
        currentItem.setDescription(describe("current"));
        forecastItem.setDescription(describe("forecast"));
        // These are positions, not ids: currentItem sits at 0 and forecastItem at 1 because
        // onCreateActions added them in that order.
        notifyActionChanged(0);
        notifyActionChanged(1);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(RtlConfig.translate("Weather"), null, getString(R.string.app_name),
                ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean interceptClose() {
        return false;
    }
}
