/*
 * Builds the units list from the aspect registry plus a pressure-level row. Each row is described
 * by the current unit system's value, and a click opens an AspectFragment for that row. The action
 * id is the row's index into aspectIds, so onCreateActions fills the list that
 * onGuidedActionClicked and onStart read back. onStart refreshes the descriptions when the screen
 * returns, for example after an AspectFragment changed a unit.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import aspects.AspectEditor;
import aspects.AspectLabels;
import aspects.AspectNames;
import aspects.AspectRegistry;
import aspects.AspectStore;
import locale.RtlConfig;

import yo.app.R;

/** TV units settings: one row per aspect (and the pressure level); a row opens its {@link AspectFragment}. */
public class UnitsFragment extends BaseLeanbackFragment {
    private final List<String> aspectIds = new ArrayList<>();

    private static String describe(String aspectId) {
        AspectEditor editor = AspectStore.getCurrent();
        // The pressure-level row reads the editor's pressure level; any value but "location",
        // including the "?" of an unset level, reads as sea level.
        if ("pressureLevel".equals(aspectId)) {
            return RtlConfig.translate("location".equals(editor.getPressureLevel()) ? "Location level" : "Sea level");
        }
        return AspectLabels.getLabel(editor.getValue(aspectId));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        aspectIds.clear();
        aspectIds.addAll(AspectRegistry.getInstance().getAspectIds());
        aspectIds.add("pressureLevel");
        for (int i = 0; i < aspectIds.size(); i++) {
            String id = aspectIds.get(i);
            actions.add(new GuidedAction.Builder(getLifecycleActivity()).id(i)
                    .title(RtlConfig.translate(AspectNames.getName(id))).description(describe(id)).build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        AspectFragment fragment = new AspectFragment();
        Bundle args = new Bundle();
        // The id set at creation is the index: with the four registry aspects, id 4 is
        // "pressureLevel".
        args.putString(AspectFragment.aspectIdKey, aspectIds.get((int) action.getId()));
        fragment.setArguments(args);
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped once the activity is gone or finishing; the loop relies on the actions sitting
        // in aspectIds order.
        if (!isReady()) return;
        for (int i = 0; i < aspectIds.size(); i++) {
            getActions().get(i).setDescription(describe(aspectIds.get(i)));
            notifyActionChanged(i);
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(RtlConfig.translate("Units"), null, getString(R.string.app_name),
                ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean interceptClose() {
        return false;
    }
}
