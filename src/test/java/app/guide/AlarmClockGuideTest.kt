/*
 * Runs AlarmClockGuide against a plain AppCompatActivity. Once shown, the dialog built with true
 * sends its positive button to the exact-alarm permission screen. A fresh application with no
 * alarms gets no reminder.
 */
package app.guide

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlarmClockGuideTest {
    @Test
    fun theReminderOpensTheExactAlarmSettings() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = AlarmClockGuide.buildDialog(activity, true).create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets any work the click queued on the main thread run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun withoutAlarmsThereIsNothingToRemindOf() {
        // The test application has set no alarms, so the reminder check must be false.
        assertFalse(AlarmClockGuide.shouldShowReminder(RuntimeEnvironment.getApplication()))
    }
}
