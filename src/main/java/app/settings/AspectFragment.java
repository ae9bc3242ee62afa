/*
 * Lets the user pick one value for a single aspect, named by the "aspectId" argument, and saves it
 * into the "custom" aspect set. onCreateActions reads the stored value and builds one radio row
 * per option. Each row's id is its index into aspectOptions. A click records the choice and sets
 * pendingChange. onStart re-reads the stored value and checks its row, and onStop saves only if a
 * row was clicked since then. The "pressureLevel" aspect has two fixed options and its own getter
 * and setter, while every other aspect goes through the generic value calls and AspectRegistry's
 * option map.
 */
package app.settings;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import aspects.AspectNames;
import aspects.AspectStore;
import aspects.AspectEditor;
import aspects.AspectRegistry;
import aspects.AspectLabels;

import locale.RtlConfig;
import util.StringUtil;

import yo.app.R;

public class AspectFragment extends BaseLeanbackFragment {
	public static String aspectIdKey = "aspectId";
	private String aspectId;
	private String selectedValue;
	private String[] aspectOptions;
	/**
	 * Set by a click and cleared in onStart, so onStop writes only when a row was chosen while the
	 * step was shown.
	 */
	private boolean pendingChange = false;

    private void saveAspect() {
		if (!pendingChange) {
			return;
		}
		// Edits always land in the "custom" set, which is then activated, so saving any value
		// switches the active set to "custom".
		AspectEditor editor = AspectStore.edit("custom");
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			editor.setPressureLevel(selectedValue);
		}
		else {
			editor.setValue(aspectId, selectedValue);
		}
		editor.apply();
		AspectStore.activate("custom");
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int i = (int)action.getId();
		// Action ids are indexes into aspectOptions, assigned in the loop of onCreateActions.
		selectedValue = aspectOptions[i];
		pendingChange = true;
		super.onGuidedActionClicked(action);
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		aspectId = getArguments().getString(aspectIdKey);
		AspectEditor editor = AspectStore.getCurrent();
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			selectedValue = editor.getPressureLevel();
			aspectOptions = new String[] {"sea", "location"};
		}
		else {
			selectedValue = editor.getValue(aspectId);
			Map<String, Object> m = AspectRegistry.getInstance().getOptions(aspectId);
			aspectOptions = new String[m.size()];
			// Options follow the map's key order; row ids and the indexOf lookup in onStart both
			// depend on this same array.
			m.keySet().toArray(aspectOptions);
		}

		for (int i = 0; i < aspectOptions.length; i++) {
			String value = aspectOptions[i];
			String title = value;
			if (StringUtil.areEqual(aspectId, "pressureLevel")) {
				title = RtlConfig.translate(("sea".equals(value) ? "Sea level" : "Location level"));
			} else {
				title = AspectLabels.getLabel(value);
			}
			GuidedAction action = new GuidedAction.Builder(getLifecycleActivity())
			.id(i)
			.title(title)
			.checkSetId(1)
			.build();
			if (StringUtil.areEqual(value, selectedValue)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
	}


	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = AspectNames.getName(aspectId);
		String breadcrumb = getString(R.string.app_name);
		return new GuidanceStylist.Guidance(RtlConfig.translate(title), null, breadcrumb, androidx.core.content.ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onStart() {
		super.onStart();
		pendingChange = false;
		AspectEditor editor = AspectStore.getCurrent();
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			selectedValue = editor.getPressureLevel();
		}
		else {
			selectedValue = editor.getValue(aspectId);
		}

		// A stored value that is not among the options gives -1, and the first row is checked
		// instead.
		int i = Arrays.asList(aspectOptions).indexOf(selectedValue);
		if (i == -1) {
			i = 0;
		}
		GuidedAction action = this.getActions().get(i);
		action.setChecked(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The choice is written when the step stops, after the framework's own stop handling.
		this.saveAspect();
	}


	@Override
	public boolean interceptClose() {
		return false;
	}

}
