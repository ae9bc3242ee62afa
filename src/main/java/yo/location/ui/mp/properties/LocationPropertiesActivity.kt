/*
 * Shows a location's details as plain text lines in a vertical list. The location comes from the
 * "locationId" extra or else the manager's selected id, resolved to a city id, and its info comes
 * from LocationInfoCollection. With no id or no info the screen stays empty apart from its title.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The properties of a location ("locationId" extra, else the selected one): its name and place,
 * its time zone and its landscape.
 */
class LocationPropertiesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.location_properties_title)
        val locationManager = YoModel.locationManager
        // The extra wins over the selection, and either id goes through resolveCityId, which may
        // give null.
        val id = locationManager.resolveCityId(intent.getStringExtra("locationId") ?: locationManager.selectedId)
        val info = if (id != null) LocationInfoCollection.get(id) else null
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // setPadding takes pixels, so this padding does not scale with screen density.
        list.setPadding(24, 24, 24, 24)
        if (info != null) {
            // Lines appear in this order: title with subtitle, time zone, landscape id; null lines
            // are skipped.
            for (line in listOf(info.formatTitleWithSubtitle(), info.timeZone, info.landscapeId)) {
                if (line == null) continue
                val text = TextView(this)
                text.text = line
                list.addView(text)
            }
        }
        setContentView(list)
    }
}
