package app.landscape.organizer

import android.content.Intent
import yo.location.ui.mp.properties.LocationPropertiesActivity

/** Opens the properties of the city on screen; the result comes back under request code 21. */
class CityController(private val fragment: MainFragment) {
    fun open() {
        val intent = Intent(fragment.requireActivity(), LocationPropertiesActivity::class.java)
        fragment.getActivityResultHandler().startActivityForResult(21, fragment, intent)
    }
}
