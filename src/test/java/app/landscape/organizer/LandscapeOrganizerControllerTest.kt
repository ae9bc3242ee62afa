/*
 * Drives the landscape organizer inside MainActivity under Robolectric, with servers started by
 * StubServers. Each test opens the organizer and taps a landscape's row, which starts the card
 * activity for a result. It then plays a result back into the main activity and waits for the
 * organizer and the main screen to react. Rows are found by view tag. The organizer is looked up
 * again in MainFragment's child fragment manager at each step, because it may be hidden, removed
 * or rebuilt in between. Some tests build the card activity from the started intent so they can
 * click its menu or lay it out.
 */
package app.landscape.organizer

import app.guide.TutorialStart
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import items.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class LandscapeOrganizerControllerTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragment
    /**
     * Resolved on first use, which is in the setup after the servers have started and the app is
     * ready. The tests compare loaded ids against the short id "2469" it was made from.
     */
    private val lake by lazy { LandscapeServer.resolvePhotoLandscapeUrl("2469") }

    /**
     * Every wait in this class passes the same label to TutorialStart.waitFor, so the label does
     * not tell the waits apart.
     */
    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    /**
     * The cast is nullable because after a delete the container holds no organizer fragment, and
     * the tests wait for exactly that.
     */
    private fun organizer() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun row(id: String): View? = organizer()?.view?.findViewWithTag(id)

    @Before
    fun startAndOpenTheOrganizer() {
        StubServers.startForApp(0)
        // A fresh temp path whose file is deleted at once, so the showcase repository starts with
        // no saved file.
        YoModel.showcaseRepo.path = File.createTempFile("showcase", ".json").also { it.delete() }.path
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // The organizer is only opened once the app reports ready. The wait for the lake row then
        // means the list has loaded.
        waitUntil { fragment.isAppReady }
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(lake) != null }
    }

    @Test
    fun aLandscapeChosenOnItsCardClosesTheOrganizerAndTheMainScreenOpensIt() {
        row(lake)!!.performClick()
        val shadow = shadowOf(activity)
        val card = shadow.nextStartedActivityForResult
        // The tap must have started the card for a result. Its intent is reused to answer that
        // request.
        assertEquals(LandscapeCardDialogActivity::class.java.name, card.intent.component!!.className)
        // Answers as the card does when a landscape is chosen: RESULT_OK with the landscape URL as
        // data.
        shadow.receiveResult(card.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(lake)))
        waitUntil { organizer()!!.isHidden }
        val app = fragment.getAppController()
        // getShortId maps the loaded landscape's id back to its short id. The info may still be
        // null while loading, hence the safe call.
        waitUntil { LandscapeServer.getShortId(app.view.stageView.landscape.info?.id) == "2469" }
    }

    @Test
    fun aLandscapeTappedInAGroupsCategoryOpensItsCard() {
        // The view tagged "1" opens a categories fragment whose rows load afterwards, hence the
        // wait before tapping the lake there.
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
        // A delete removes the organizer fragment instead of hiding it. Reopening must build it
        // anew and list the lake again.
        waitUntil { organizer() == null }
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(lake) != null }
    }

    @Test
    fun shareOnALandscapesCardSendsItsNameAndAddress() {
        row(lake)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // Built from the intent the tap started, so the card opens with the same item extra.
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The list is measured and laid out by hand at 1080 by 1920 px so its rows exist before
        // the menu item 16 is clicked.
        card.findViewById<RecyclerView>(R.id.recycler_view).let { it.measure(1080, 1920); it.layout(0, 0, 1080, 1920) }
        shadowOf(card).clickMenuItem(16)
        // the list holds the card itself too: wait for the chooser (it waits for the cover to load)
        waitUntil { shadowOf(card).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val chooser = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Lake at dawn\n$lake", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backClosesTheOrganizer() {
        // With the organizer open, back must hide it and must not finish the main activity.
        activity.onBackPressed()
        waitUntil { organizer()!!.isHidden }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun theLandscapesOpenedAndImportedAreListedInTheirGroupsAndOneDeletedOnItsCardIsGone() {
        val shadow = shadowOf(activity)
        val app = fragment.getAppController()
        // Choosing the lake first puts it among the recently opened landscapes checked below.
        row(lake)!!.performClick()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(lake)))
        waitUntil { LandscapeServer.getShortId(app.view.stageView.landscape.info?.id) == "2469" }
        // The landscape file's bytes are fetched from the server and served under a content URI.
        // The ACTION_VIEW intent then makes the app import them as an opened file.
        val bytes = ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("3101", "landscape.ywlj"))
        val file = Uri.parse("content://yo.test.files/mountain.yla")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(file) { bytes.inputStream() }
        // newIntent hands the view intent to the running activity, as opening the file from
        // another app would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, file))
        // The imported landscape's id is only known once the main screen shows it, so the wait
        // goes by its name.
        waitUntil { app.view.stageView.landscape.toString() == "Mountain pass" }
        val mountain = app.view.stageView.landscape.info!!.id
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(mountain) != null }
        // The landscape opened from the organizer is listed under "recent", while the imported one
        // is listed under "author".
        assertEquals("recent", cardItem(lake).categoryId)
        assertEquals("author", cardItem(mountain).categoryId)
        // its card offers Delete; confirmed, the card closes with code 12 and the organizer with it
        val intent = shadow.peekNextStartedActivityForResult().intent
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(card.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(4096, 0))
        // The latest alert dialog is the delete confirmation, and its positive button makes the
        // card finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { card.isFinishing }
        // The card's own result code and intent go back to the main activity's pending request, as
        // on a real finish.
        shadow.receiveResult(intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        waitUntil { organizer() == null }
        fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)
        waitUntil { row(lake) != null }
        // After the rebuild the lake still has a row and the deleted imported landscape has none.
        assertNull(row(mountain))
    }

    @Test
    fun theCardsOpenButtonIsLaidOutWithinTheWindow() {
        row(lake)!!.performClick()
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val open = card.findViewById<View>(R.id.button)
        val window = card.window.decorView.width
        // The failure message shows both widths. right must lie in 1..window, so a zero-width
        // button or one clipped past the window fails.
        assertTrue("${open.width} px wide in a $window px window", open.isShown && open.left >= 0 && open.right in 1..window)
    }

    /** Taps the landscape's row: the item its card opens with. */
    @Suppress("DEPRECATION")
    private fun cardItem(id: String): LandscapeItem {
        row(id)!!.performClick()
        // Peeks instead of taking the started intent, so it stays queued for the later steps that
        // read started activities.
        return shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra("item")!!
    }
}
