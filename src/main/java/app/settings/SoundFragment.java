/*
 * Volume picker with 11 radio rows from 0% to 100% in steps of 10. Row id i sets volume i/10 at
 * once when clicked, and the row checked on open is the one within half a step of the stored
 * volume.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.sound.SoundSettings;

import locale.RtlConfig;

import yo.app.R;

@SuppressLint("NewApi")
public class SoundFragment extends BaseLeanbackFragment {
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int level = (int)action.getId();
		
		// Row id 7 gives volume 0.7, matching the "70%" title.
		float value = (float)level / 10;
		SoundSettings.setVolume(value);

		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// Scaled to percent to compare with row values 0 to 100.
		float actualValue = SoundSettings.getVolume() * 100;
		for (int i = 0; i < 11; i++) {
			float value = i * 10;
			String title = (int)Math.floor(value) + "%";
			GuidedAction action = new GuidedAction.Builder()
					.id(i)
					.title(title)
					.checkSetId(1)
					.build();
			float da = Math.abs(actualValue - value);
			// Checks the row less than half a step (5 points) from the volume, so 70 checks only 70%
			// and no two rows are checked at once.
			if (da < 5) {
				action.setChecked(true);
			}
			actions.add(action);
		}
	}
	

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RtlConfig.translate("Sound");
		return new GuidanceStylist.Guidance(title, null, null, ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public boolean interceptClose() {
		return false;
	}

}
