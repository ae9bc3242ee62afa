package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import options.DisplayOptions
import options.NotificationOptions
import yo.lib.mp.model.YoModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class SettingsActivityTest {
    private fun <T : activity.FragmentHostActivity> open(type: Class<T>) = Robolectric.buildActivity(type).setup().also {
        val deadline = System.currentTimeMillis() + 20000
        while (it.get().fragment == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // the fragment joins once the model has loaded; resume again so its rows get their listeners
        it.pause().resume()
    }

    @Test
    fun theSettingsShowTheirRowsSaveASwitchAndFinishWithTheRateCode() {
        DisplayOptions.setParallaxEffect(true)
        val controller = open(SettingsActivity::class.java)
        val fragment = controller.get().fragment as SettingsActivity.SettingsFragment
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.isChecked)
        assertTrue(fragment.findPreference<androidx.preference.Preference>("units")!!.summary.toString().contains("°C"))
        // a paid licence is offered neither the full version nor a subscription
        assertFalse(YoModel.licenseManager.isFree())
        assertFalse(fragment.findPreference<androidx.preference.Preference>("get_full_version")!!.isVisible)
        assertFalse(fragment.findPreference<androidx.preference.Preference>("subscriptions")!!.isVisible)

        fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.performClick()
        controller.pause()
        assertFalse(DisplayOptions.isParallaxEffect())

        controller.resume()
        fragment.findPreference<androidx.preference.Preference>("rate")!!.performClick()
        assertEquals(10, shadowOf(controller.get()).resultCode)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theNotificationSettingsSwitchTheNotificationOff() {
        NotificationOptions.setNotificationsEnabled(true)
        val controller = open(NotificationSettingsActivity::class.java)
        val fragment = controller.get().fragment as androidx.preference.PreferenceFragmentCompat
        val show = fragment.findPreference<SwitchPreferenceCompat>("show")!!
        assertTrue(show.isChecked)
        show.performClick()
        controller.pause()
        assertFalse(NotificationOptions.isNotificationsEnabled())
    }
}
