package landscape.card

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
import subscription.SubscriptionActivity
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

@RunWith(RobolectricTestRunner::class)
class LandscapeCardFragmentTest {
    private fun open(item: LandscapeItem) = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra("item", item).putExtra("locationId", "2988507").putExtra("isGeoLocation", false)
            .putExtra("bindingType", 0).putExtra("scrollToComments", false)).setup().also {
        shadowOf(Looper.getMainLooper()).idle()
        it.get().findViewById<RecyclerView>(R.id.recycler_view).let { list -> list.measure(1080, 1920); list.layout(0, 0, 1080, 1920) }
    }

    @After
    fun restoreLicence() {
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
        assertTrue(!locked.isFinishing)

        val free = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("2470"), "showcase")
        val card = open(free).get()
        val button = card.findViewById<MaterialButton>(R.id.button)
        assertEquals("Open", button.text.toString())
        button.performClick()
        assertTrue(card.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(card).resultCode)
        assertEquals(free.landscapeId, shadowOf(card).resultIntent.data.toString())
    }
}
