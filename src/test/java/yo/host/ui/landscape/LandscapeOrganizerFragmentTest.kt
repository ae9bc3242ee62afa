/*
 * Drives LandscapeOrganizerFragment inside a bare FragmentActivity against the stub servers.
 * Before each test, the showcase repository is pointed at a fresh temporary path, the licence is
 * made limited and the landscape collection is emptied. The fragment then opens with the lake
 * landscape passed as the selected id. Rows are found by a view tag equal to the landscape id.
 * Card results are fed back through the shadow activity, so the view model's result LiveData can
 * be observed.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import items.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import organizer.LandscapeOrganizerViewModel
import results.OrganizerResult
import stubserver.StubServers
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeOrganizerFragmentTest {
    private val lake by lazy { LandscapeServer.resolvePhotoLandscapeUrl("2469") }
    private val pass by lazy { LandscapeServer.resolvePhotoLandscapeUrl("3101") }
    private lateinit var fragment: LandscapeOrganizerFragment

    @Before
    fun openOrganizer() {
        StubServers.startForApp(0)
        // createTempFile followed by delete leaves a unique path with no file behind it, so the
        // repository starts with nothing stored.
        YoModel.showcaseRepo.path = File.createTempFile("showcase", ".json").also { it.delete() }.path
        YoModel.licenseManager.isUnlimited = false
        // the showcase groups alone: no landscape of the user's own or opened lately
        LandscapeInfoCollection.clear()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = LandscapeOrganizerFragment()
        fragment.arguments = Bundle().apply { putString("selectedLandscapeId", lake) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The showcase loads asynchronously. This loop runs for up to 10 seconds, draining the
        // main looper and sleeping 5 ms each round, until the pass row exists. Each test relies on
        // both rows being present.
        val end = System.currentTimeMillis() + 10000
        while (row(pass) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun row(landscapeId: String): TextView? = fragment.view?.findViewWithTag<TextView>(landscapeId)

    private fun model() = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)

    /**
     * Observes the view model's result, then answers the last activity started for a result with
     * RESULT_OK and the landscape id as the data URI. Returns what the observer received, or null
     * if nothing arrived.
     */
    private fun cardResult(landscapeId: String): OrganizerResult? {
        var result: OrganizerResult? = null
        model().getResultData().observe(fragment) { result = it }
        val activity = shadowOf(fragment.requireActivity())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(landscapeId)))
        return result
    }

    @Test
    fun listsTheShowcaseGroupsOfTheLandscapeServerWithTheLandscapeInUseMarkedAndPremiumLocked() {
        val groups = model().groups.value!!
        assertEquals(listOf("Nature", "Cities"), groups.map { it.title })
        assertTrue(row(lake)!!.isSelected)
        assertFalse(row(pass)!!.isSelected)
        // The pass landscape is premium and, because the licence is not unlimited, still locked.
        // The lake landscape is unlocked.
        assertTrue(groups[0].items.single { it.landscapeId == pass }.let { it.isPremium && !it.isUnlocked })
        assertTrue(groups[0].items.single { it.landscapeId == lake }.isUnlocked)
    }

    @Test
    fun aTapOpensTheLandscapesCard() {
        row(lake)!!.performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(LandscapeCardDialogActivity::class.java.name, started.intent.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(lake, started.intent.getParcelableExtra<LandscapeItem>("item")!!.landscapeId)
    }

    @Test
    fun theCardsChoiceBecomesTheOrganizersResultButALockedPremiumOneAsksForTheSubscription() {
        row(lake)!!.performClick()
        val chosen = cardResult(lake)!!
        assertEquals(Activity.RESULT_OK, chosen.resultCode)
        assertEquals(lake, chosen.data.getString("selectedLandscapeId"))

        row(pass)!!.performClick()
        // Choosing a locked premium landscape makes the organizer's result code 12 instead of
        // RESULT_OK.
        assertEquals(12, cardResult(pass)!!.resultCode)
    }
}
