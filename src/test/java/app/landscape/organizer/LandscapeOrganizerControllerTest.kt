package app.landscape.organizer

import app.guide.TutorialStart
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class LandscapeOrganizerControllerTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragment
    private val lake by lazy { LandscapeServer.resolvePhotoLandscapeUrl("2469") }

    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    private fun organizer() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun row(id: String): View? = organizer()?.view?.findViewWithTag(id)

    @Before
    fun startAndOpenTheOrganizer() {
        StubServers.startForApp(0)
        YoModel.showcaseRepo.path = File.createTempFile("showcase", ".json").also { it.delete() }.path
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        waitUntil { fragment.isAppReady }
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(lake) != null }
    }

    @Test
    fun aLandscapeChosenOnItsCardClosesTheOrganizerAndTheMainScreenOpensIt() {
        row(lake)!!.performClick()
        val shadow = shadowOf(activity)
        val card = shadow.nextStartedActivityForResult
        assertEquals(LandscapeCardDialogActivity::class.java.name, card.intent.component!!.className)
        shadow.receiveResult(card.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(lake)))
        waitUntil { organizer()!!.isHidden }
        val app = fragment.getAppController()
        waitUntil { LandscapeServer.getShortId(app.view.stageView.landscape.info?.id) == "2469" }
    }

    @Test
    fun aLandscapeTappedInAGroupsCategoryOpensItsCard() {
        organizer()!!.requireView().findViewWithTag<View>("1").performClick()
        val categories = organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)!!
        waitUntil { categories.view?.findViewWithTag<View>(lake) != null }
        categories.requireView().findViewWithTag<View>(lake).performClick()
        @Suppress("DEPRECATION")
        assertEquals(lake, shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<items.LandscapeItem>("item")!!.landscapeId)
    }

    @Test
    fun deletingALandscapeOnItsCardClosesTheOrganizerAndItIsBuiltAnew() {
        row(lake)!!.performClick()
        val shadow = shadowOf(activity)
        // the card's "Delete landscape" finishes it with code 12
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, 12, Intent())
        waitUntil { organizer() == null }
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(lake) != null }
    }

    @Test
    fun shareOnALandscapesCardSendsItsNameAndAddress() {
        row(lake)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        card.findViewById<RecyclerView>(R.id.recycler_view).let { it.measure(1080, 1920); it.layout(0, 0, 1080, 1920) }
        shadowOf(card).clickMenuItem(16)
        waitUntil { shadowOf(card).peekNextStartedActivity() != null }
        val chooser = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Lake at dawn\n$lake", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backClosesTheOrganizer() {
        activity.onBackPressed()
        waitUntil { organizer()!!.isHidden }
        assertTrue(!activity.isFinishing)
    }
}
