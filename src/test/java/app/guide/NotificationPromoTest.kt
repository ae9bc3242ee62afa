/*
 * These tests check the schedule that the notification promo's dialog writes to GuideOptions under
 * one guide name. A dismiss with "Remind Me Later" ticked schedules the next offer and doubles the
 * repeat delay. A dismiss without it sets the next time to -1 and leaves the delay alone. The last
 * test checks that the offer is due only while the system has the app's notifications turned off.
 */
package app.guide

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import options.GuideOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import time.TimeUtil
import yo.app.R

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationPromoTest {
    /**
     * The key under which GuideOptions stores this promo's next time and repeat delay.
     */
    private val name = "temperatureNotificationMissing"

    /**
     * Returns whether the dismiss callback ran. The checkbox is set while the dialog is showing,
     * so the dismiss handler reads the ticked state.
     */
    private fun showAndDismiss(remind: Boolean): Boolean {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var dismissed = false
        val dialog = NotificationPromo.createDialogBuilder(activity) { dismissed = true }.create()
        dialog.show()
        dialog.findViewById<CheckBox>(R.id.alert_checkbox)!!.isChecked = remind
        dialog.dismiss()
        // Runs the tasks that the dismiss posted to the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return dismissed
    }

    @Test
    fun remindMeLaterSchedulesTheNextOfferAndDoublesTheDelay() {
        GuideOptions.setRepeatDelay(name, TimeUtil.DAY)
        val before = TimeUtil.now()
        assertTrue(showAndDismiss(true))
        assertEquals(2 * TimeUtil.DAY, GuideOptions.getRepeatDelay(name))
        // The next offer is due at least one old delay, a day, after the dismiss. The stored delay
        // is now two days.
        assertTrue(GuideOptions.getNextTime(name) >= before + TimeUtil.DAY)
    }

    @Test
    fun withoutRemindMeLaterTheOfferIsNotScheduledAgain() {
        GuideOptions.setRepeatDelay(name, TimeUtil.DAY)
        assertTrue(showAndDismiss(false))
        // -1 means the offer is never made again. The delay keeps its day because nothing was
        // scheduled.
        assertEquals(-1L, GuideOptions.getNextTime(name))
        assertEquals(TimeUtil.DAY, GuideOptions.getRepeatDelay(name))
    }

    @Test
    fun theOfferIsMadeOnlyWhileTheSystemHidesTheNotifications() {
        // A next time of 0 is already past, so only the notification state decides below.
        GuideOptions.setNextTime(name, 0)
        // Robolectric reports notifications as enabled by default, so nothing is missing yet.
        assertFalse(NotificationPromo.isNotificationMissing())
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(manager).setNotificationsEnabled(false)
        assertTrue(NotificationPromo.isNotificationMissing())
    }
}
