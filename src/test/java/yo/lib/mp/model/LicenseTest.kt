/*
 * Checks how LicenseManager derives the free, unlimited and subscription-powered states from
 * YoModel.edition, YoModel.store and a billing model. It also checks that the trial is measured
 * against the current clock and that the trial start survives writeJson/readJson and the loading
 * of saved options. Edition, store and the TimeUtil offset are global, so tearDown puts all three
 * back after every test.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import time.TimeUtil

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * This billing model starts unsubscribed. A test flips isUnlimitedSubscribed and dispatches
     * onSubscriptionChange by hand to act out a purchase.
     */
    private val unpaid = object : IBillingModel {
        override val onSubscriptionChange = EventSignal<Event>()
        override var isUnlimitedSubscribed = false
    }

    @After
    fun tearDown() {
        TimeUtil.setDebugGmtOffset(0)
        YoModel.edition = Edition.UNLIMITED
        YoModel.store = Store.PLAY_STORE
    }

    @Test
    fun unlimitedComesFromTheEditionOrAPaidSubscriptionOnly() {
        val lm = LicenseManager()
        var changes = 0
        lm.onChange.add(EventListener { changes++ })
        YoModel.edition = Edition.FREE
        lm.billingModel = unpaid
        // billingModel is set before start. The zero count below shows that starting alone fires
        // no onChange.
        lm.start()
        assertTrue(lm.isFree())
        assertTrue(lm.isSubscriptionPowered())
        assertEquals(0, changes)
        unpaid.isUnlimitedSubscribed = true
        unpaid.onSubscriptionChange.dispatch(Event("change"))
        assertTrue(lm.isUnlimited)
        assertEquals(1, changes)
        // With the paid flag still set, switching the store to AMAZON turns subscription power
        // off. Switching the edition to UNLIMITED does the same.
        YoModel.store = Store.AMAZON
        assertFalse(lm.isSubscriptionPowered())
        YoModel.edition = Edition.UNLIMITED
        assertFalse(lm.isSubscriptionPowered())
    }

    @Test
    fun trialLastsSevenDaysAndIsSavedAsGmt() {
        val lm = LicenseManager()
        assertFalse(lm.isTrial)
        lm.resetTrialStart()
        assertTrue(lm.isTrial)
        // The trial still holds seven days after the reset and has ended at eight days, so the
        // limit lies between the two.
        TimeUtil.setDebugGmtOffset(7 * TimeUtil.DAY)
        assertTrue(lm.isTrial)
        TimeUtil.setDebugGmtOffset(8 * TimeUtil.DAY)
        assertFalse(lm.isTrial)

        val map = HashMap<String, JsonElement>()
        // writeJson runs on a separate thread, which is joined before the map is read.
        Thread { lm.writeJson(map) }.apply { start(); join() }
        val read = LicenseManager()
        read.readJson(JsonObject(map))
        // The values are compared in whole seconds, so the saved GMT form only needs to keep
        // second precision.
        assertEquals(lm.trialStartGmt / 1000, read.trialStartGmt / 1000)
        assertFalse(read.isTrial)
        // The read-back trial is expired at the eight-day offset. Moving the offset back to one
        // day makes it active again, so isTrial is computed from the stored start and the current
        // clock.
        TimeUtil.setDebugGmtOffset(TimeUtil.DAY)
        assertTrue(read.isTrial)
    }

    @Test
    fun savedTrialStartIsReadWithTheOptions() {
        val file = java.io.File.createTempFile("options", ".json")
        // A start two days ago leaves five days of trial. The six-day offset below moves the clock
        // to eight days after the start, which ends the trial.
        val start = TimeUtil.formatGmt(TimeUtil.nowGmt() - 2 * TimeUtil.DAY)
        file.writeText("""{"license": {"trialStartGmt": "$start"}}""")
        // Options is pointed at this file before YoOptions loads, so the license section is read
        // from it.
        yo.lib.mp.model.repository.Options.instantiate(file.path)
        ModelTestUtil.run(YoOptions().loadTask)
        assertTrue(YoModel.licenseManager.isTrial)
        TimeUtil.setDebugGmtOffset(6 * TimeUtil.DAY)
        assertFalse(YoModel.licenseManager.isTrial)
    }
}
