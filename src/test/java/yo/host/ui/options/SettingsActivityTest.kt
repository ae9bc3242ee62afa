/*
 * Exercises the app's settings screens under Robolectric. Each screen is opened through open,
 * which waits for the hosted preference fragment and then pauses and resumes the activity. Tests
 * change a preference either by clicking it or through choose. They then read the effect back from
 * the option stores, AspectStore or WeatherManager; stored switches are checked only after the
 * activity is paused. Several rows finish their activity with a result code: 10 for rate, 1 for
 * report weather, 5 for the advanced city row, and the settings pass that 5 on.
 */
package yo.host.ui.options

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import aspects.AspectStore
import options.DisplayOptions
import options.NotificationOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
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
    /**
     * Builds and sets up the activity, then waits up to 20 seconds for the host activity's
     * fragment to be set. Each round advances the main looper by 20 ms and sleeps 5 ms.
     */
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
        // Set before the screen opens, so the switch's checked state can only come from the stored
        // option.
        DisplayOptions.setParallaxEffect(true)
        val controller = open(SettingsActivity::class.java)
        val fragment = controller.get().fragment as SettingsActivity.SettingsFragment
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.isChecked)
        assertTrue(fragment.findPreference<androidx.preference.Preference>("units")!!.summary.toString().contains("°C"))
        // a paid licence is offered neither the full version nor a subscription
        assertFalse(YoModel.licenseManager.isFree())
        assertFalse(fragment.findPreference<androidx.preference.Preference>("get_full_version")!!.isVisible)
        assertFalse(fragment.findPreference<androidx.preference.Preference>("subscriptions")!!.isVisible)

        // The click turns the switch from on to off. The stored parallax option is read only after
        // the pause.
        fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.performClick()
        controller.pause()
        assertFalse(DisplayOptions.isParallaxEffect())

        controller.resume()
        fragment.findPreference<androidx.preference.Preference>("rate")!!.performClick()
        // The rate row finishes the activity with result code 10.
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

    @Test
    fun theAboutRowShowsTheAppsNameAndVersion() {
        val settings = open(SettingsActivity::class.java)
        (settings.get().fragment as SettingsActivity.SettingsFragment).findPreference<Preference>("about")!!.performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings.get()).nextStartedActivity).setup().get()
        assertEquals("Weather 1.0", (about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString())
    }

    /** A list row takes a choice as its dialog hands it: the change listener first, then the value. */
    private fun choose(list: ListPreference, value: String) {
        // If the change listener returns false, the value is not assigned and the list keeps its
        // previous choice.
        if (list.callChangeListener(value)) list.value = value
    }

    @Test
    fun theUnitsScreenSetsTheDistanceUnitTheAppFormatsWith() {
        val fragment = open(UnitsSettingsActivity::class.java).get().fragment as androidx.preference.PreferenceFragmentCompat
        choose(fragment.findPreference("distance")!!, "mile")
        // Once miles are chosen, formatting the value 10 for distance must give "6 mi".
        assertEquals("6 mi", AspectStore.format("distance", 10f, true))
        // kept for the next start: the settings hold the active set and the user's units
        AspectStore.edit("custom").setValue("distance", "km")
        // Even after the custom set is edited to km and reloaded, the output must still be "6 mi".
        // The unit chosen on the screen must survive load().
        AspectStore.load()
        assertEquals("6 mi", AspectStore.format("distance", 10f, true))
    }

    @Test
    fun theWeatherScreenSetsTheForecastProviderAndFinishesForAWeatherReport() {
        // the screen lists the forecast providers of the selected location
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo().apply { id = "2988507"; name = "Paris"; countryId = "fr" }))
        YoModel.locationManager.selectLocation("2988507")
        val controller = open(WeatherSettingsActivity::class.java)
        val fragment = controller.get().fragment as androidx.preference.PreferenceFragmentCompat
        // choose runs the list's change listener first, so afterwards WeatherManager must report
        // yrno as the forecast provider.
        choose(fragment.findPreference("forecast")!!, "yrno")
        assertEquals("yrno", WeatherManager.resolveProviderId("forecast"))
        // the caller reloads the weather when the screen hands back data
        assertTrue(shadowOf(controller.get()).resultIntent != null)
        // A result intent already exists after the choice, before any row that finishes the screen
        // is clicked.
        fragment.findPreference<Preference>("report_weather")!!.performClick()
        // Report weather finishes the screen with result code 1.
        assertEquals(1, shadowOf(controller.get()).resultCode)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theAdvancedCityRowFinishesTheSettingsWithTheCityCode() {
        val advanced = open(AdvancedActivity::class.java)
        (advanced.get().fragment as androidx.preference.PreferenceFragmentCompat).findPreference<Preference>("city")!!.performClick()
        // The city row in the advanced screen finishes it with result code 5.
        assertEquals(5, shadowOf(advanced.get()).resultCode)
        // the settings hand the code on to their caller
        val settings = open(SettingsActivity::class.java)
        (settings.get().fragment as SettingsActivity.SettingsFragment).findPreference<Preference>("advanced")!!.performClick()
        // Answers the advanced activity started by the settings with code 5 and no data. The
        // settings then finish with the same code.
        shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).nextStartedActivityForResult.intent, 5, null)
        assertEquals(5, shadowOf(settings.get()).resultCode)
        assertTrue(settings.get().isFinishing)
    }
}
