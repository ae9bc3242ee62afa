package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import landscape.card.LandscapeCardFragment

/**
 * Hosts the landscape card. The caller's extras (item, locationId, isGeoLocation, bindingType,
 * scrollToComments, commentHex) become the card's arguments; the card sets the result and finishes.
 */
class LandscapeCardDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val fragment = LandscapeCardFragment()
        fragment.arguments = intent.extras ?: Bundle()
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "LandscapeCardFragment").commit()
    }
}
