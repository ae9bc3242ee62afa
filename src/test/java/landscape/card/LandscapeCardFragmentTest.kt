/*
 * Opens LandscapeCardDialogActivity with a landscape item and checks its buttons. Under a free
 * licence, a premium landscape offers Unlock, which starts SubscriptionActivity and keeps the card
 * open. A free landscape shows Open and finishes with its id as result data. A second test binds a
 * geo-located Paris: tapping the city row keeps the dialog open with the row checked, and OK then
 * Open return BindingController.CITY. After each test the licence flag is set back from the
 * edition.
 */
package landscape.card

import actions.BindingController
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import items.LandscapeItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import subscription.SubscriptionActivity
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeCardFragmentTest {
    /**
     * Every card is opened for location 2988507 with binding type 0 and no scrolling to comments;
     * only the item and the geo-location flag change.
     */
    private fun open(item: LandscapeItem, isGeoLocation: Boolean = false) = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra("item", item).putExtra("locationId", "2988507").putExtra("isGeoLocation", isGeoLocation)
            .putExtra("bindingType", 0).putExtra("scrollToComments", false)).setup().also {
        shadowOf(Looper.getMainLooper()).idle()
        // The list is measured and laid out by hand at 1080 × 1920, so its rows exist before views
        // are looked up by id.
        it.get().findViewById<RecyclerView>(R.id.recycler_view).let { list -> list.measure(1080, 1920); list.layout(0, 0, 1080, 1920) }
    }

    @After
    fun restoreLicence() {
        // Unlimited comes back true only when the edition is UNLIMITED; any other edition gets
        // false.
        YoModel.licenseManager.isUnlimited = YoModel.edition == Edition.UNLIMITED
    }

    @Test
    fun aPremiumLandscapeOffersTheUnlockAndAFreeOneOpensWithItsId() {
        val premium = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("2469"), "showcase")
        premium.title = "Lake"
        premium.isPremium = true
        // a free licence (the billing stand-in never answers paid)
        YoModel.licenseManager.isUnlimited = false
        val locked = open(premium).get()
        val unlock = locked.findViewById<MaterialButton>(R.id.unlockButton)
        assertEquals("Unlock landscape", unlock.text.toString())
        unlock.performClick()
        // the licence stays free: the purchase screen (a stand-in answering unpaid) opens
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        // The card stays open behind the purchase screen.
        assertTrue(!locked.isFinishing)

        val free = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("2470"), "showcase")
        val card = open(free).get()
        val button = card.findViewById<MaterialButton>(R.id.button)
        assertEquals("Open", button.text.toString())
        button.performClick()
        assertTrue(card.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(card).resultCode)
        // The result data is the free landscape's id, read back as a URI string.
        assertEquals(free.landscapeId, shadowOf(card).resultIntent.data.toString())
    }

    @Test
    fun aTapOnTheCityInTheBindingDialogKeepsItOpenAndOkBindsTheLandscapeToTheCity() {
        // the card of the geo-located home, Paris
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo().apply { id = "2988507"; name = "Paris" }))
        val item = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("2470"), "showcase")
        val card = open(item, isGeoLocation = true).get()
        card.findViewById<View>(R.id.landscape_binding).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Clicks the row at position 1, which the test treats as the city entry.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // A tap only checks the row; the dialog stays up until OK is pressed.
        assertTrue(dialog.isShowing)
        assertTrue(list.isItemChecked(1))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        card.findViewById<MaterialButton>(R.id.button).performClick()
        // The chosen binding comes back under bindingPropItem; -1 marks that it is missing.
        assertEquals(BindingController.CITY, shadowOf(card).resultIntent.getIntExtra("bindingPropItem", -1))
    }
}
