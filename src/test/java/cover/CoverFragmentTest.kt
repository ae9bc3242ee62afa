/*
 * Checks that CoverFragment, bound to a card layout, fills both of the card's image views from a
 * landscape photo served by the stub server. A host CardFragment provides a view holding the two
 * ImageViews. CoverFragment is added as a child of it without a container and then bound to the
 * card's view. The test then polls the main looper until the full picture arrives or ten seconds
 * pass.
 */
package cover

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import items.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServers
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeServer

@RunWith(RobolectricTestRunner::class)
class CoverFragmentTest {
    /** The card that holds the cover: a thumbnail under the full picture. */
    class CardFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(requireContext()).apply {
                addView(ImageView(context).apply { id = R.id.blurred_card })
                addView(ImageView(context).apply { id = R.id.card })
            }
    }

    @Test
    fun showsTheLandscapePhotoOnceLoaded() {
        // The stub servers are started before the landscape URL is resolved and fetched.
        StubServers.startForApp(0)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val card = CardFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, card).commitNow()
        val item = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl("2469"), "g")
        val cover = CoverFragment.newInstance(item)
        // The cover is added without a container, so it has no view of its own; bindView then
        // points it at the card's views.
        card.childFragmentManager.beginTransaction().add(cover, "cover").commitNow()
        cover.bindView(card.requireView())

        val full = card.requireView().findViewById<ImageView>(R.id.card)
        val end = System.currentTimeMillis() + 10000
        // Each pass drains the main looper and sleeps 10 ms, so loading on other threads can post
        // its result. After ten seconds it gives up, and the cast below then fails on a null
        // drawable.
        while (full.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotNull((full.drawable as BitmapDrawable).bitmap)
        assertNotNull(card.requireView().findViewById<ImageView>(R.id.blurred_card).drawable)
        // One more simulated second lets any fade-in of the full picture finish, so visibility and
        // alpha are checked at their end values.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, full.visibility)
        assertEquals(1f, full.alpha, 0.01f)
    }
}
