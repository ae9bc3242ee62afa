/*
 * Checks a Moment made with 3f, whose UTC time, as the asserts show, is 3 hours before its local
 * time. Choosing a day keeps the local time of day and leaves live mode. apply fires onChange only
 * when something changed, and goLive brings UTC back to the current time.
 */
package rs.lib.mp.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtil

@RunWith(RobolectricTestRunner::class)
class MomentTest {
    @Test
    fun aChosenDayKeepsTheTimeOfDayAndApplyFiresOnlyOnChange() {
        val m = Moment(3f)
        var changes = 0
        m.onChange.add { changes++ }
        m.setLocalTime(TimeUtil.parseGmt("2024-05-01T10:30:00Z"))
        // Moving to May 3 keeps the 10:30 time of day set just above.
        m.setLocalDay(TimeUtil.parseGmt("2024-05-03T00:00:00Z"))
        assertFalse(m.isLive())
        assertEquals(TimeUtil.parseGmt("2024-05-03T10:30:00Z"), m.getLocalTimeMs())
        // 10:30 local minus 3 hours gives 07:30 UTC.
        assertEquals(TimeUtil.parseGmt("2024-05-03T07:30:00Z"), m.getUtcTime())
        m.apply()
        // Nothing changed since the first apply, so the second fires no event.
        m.apply()
        assertEquals(1, changes)
        m.goLive()
        m.apply()
        assertEquals(2, changes)
        // Back in live mode, UTC must be within a second of the current time.
        assertTrue(Math.abs(m.getUtcTime() - TimeUtil.now()) < 1000)
    }
}
