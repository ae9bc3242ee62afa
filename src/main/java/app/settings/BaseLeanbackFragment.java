package app.settings;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * Base of the TV settings steps. The host activity asks the current step through
 * {@link #interceptClose()} whether it handles Back itself.
 */
public abstract class BaseLeanbackFragment extends GuidedStepSupportFragment {

    /** True while the step has an activity that is not finishing (a step popped by Back still has it while it stops). */
    public boolean isReady() {
        FragmentActivity activity = getActivity();
        return activity != null && !activity.isFinishing();
    }

    /** Returns true when the step consumed Back and must stay open. */
    public abstract boolean interceptClose();

    /** The activity this step is attached to; throws when it is detached. */
    public FragmentActivity getLifecycleActivity() {
        return requireActivity();
    }
}
