/*
 * Builds a town landscape whose only land content is one HouseRow, initialises and attaches it on
 * a fresh stage's landscape context, then moves that context's time to three GMT instants and
 * checks whether the shop room of the row's first house is lit at each. The init and attach calls
 * must come before the time is set, since the room is looked up through the attached row.
 */
package app.house

import bd.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import town.TownLandscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import org.json.JSONObject
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HouseRowTest {
    /**
     * Returns the instant of the given hour and minute on a fixed day in GMT, so the result does
     * not depend on the machine's default time zone.
     */
    private fun gmt(hour: Int, minute: Int): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        // Clearing first zeroes every field, including seconds and milliseconds, so gmt(22, 0) is
        // exactly 22:00:00.000 rather than carrying the current time's leftovers.
        c.clear()
        c.set(2026, Calendar.JANUARY, 15, hour, minute)
        return c.timeInMillis
    }

    @Test
    fun shopWindowIsLitFromDuskUntilClosingTime() {
        val row = HouseRow()
        // doInit puts the row into the landscape's own view, so init and attach below reach the
        // row and its houses.
        val landscape = object : TownLandscape() {
            override fun doInit() {
                view = LandscapeView(this)
                view.landPart.add(row)
            }
        }
        val context = LandscapeContext(Stage(Renderer()))
        val info = LandscapeInfo("town")
        info.manifest = LandscapeManifest.fromJson(JSONObject("{name: 'Town', width: 1000, height: 1000}"))
        landscape.init(context, info)
        landscape.attach(null)
        val shop = row.house1.house.rooms.first { it.name == "shop" }

        // Lit at 22:00 but dark at noon and at 23:30, so the closing time the test expects lies
        // after 22:00 and no later than 23:30.
        context.setTime(gmt(12, 0), 0, 51.5, 0.0)
        assertFalse(shop.isLit)
        context.setTime(gmt(22, 0), 0, 51.5, 0.0)
        assertTrue(shop.isLit)
        context.setTime(gmt(23, 30), 0, 51.5, 0.0)
        assertFalse(shop.isLit)
    }
}
