/*
 * Checks, under Robolectric, that the daydream settings step fills its help text view with styled
 * text that names Settings and holds two inline images. DaydreamFragment is added as the root
 * guided step of a bare FragmentActivity. The main looper is then drained so the step's views
 * exist before they are read.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DaydreamFragmentTest {
    @Test
    public void helpShowsTheSettingsAndDaydreamIcons() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The Leanback guided-step theme is set before setup creates the window, so the step
        // inflates with the styles it expects.
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        FragmentActivity activity = controller.setup().get();
        GuidedStepSupportFragment.addAsRoot(activity, new DaydreamFragment(), android.R.id.content);
        ShadowLooper.idleMainLooper();
        TextView help = activity.findViewById(yo.app.R.id.help);
        Spanned text = (Spanned) help.getText();
        // The help text itself is the failure message, so a miss shows what the help actually
        // says.
        assertTrue(text.toString(), text.toString().contains("Settings"));
        // Exactly two image spans must lie over the whole text; one more or one fewer fails.
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
    }
}
