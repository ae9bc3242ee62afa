/*
 * Hosts the TV settings steps and lets the top step handle Back before the default handling pops
 * it.
 */
package app.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

/** The TV settings: a stack of guided steps from {@link SettingsFragment}; Back asks the current step first. */
public class TvSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the step stack,
        // and adding the root again would stack a second one.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (step instanceof BaseLeanbackFragment && ((BaseLeanbackFragment) step).interceptClose()) {
            return;
        }
        super.onBackPressed();
    }
}
