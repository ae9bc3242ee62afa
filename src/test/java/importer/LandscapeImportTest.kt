/*
 * Drives MainActivity with VIEW intents the way other apps would. A .yla file from a content URI
 * must be imported into the app's landscapes folder and shown for the current location. Landscape
 * server links must open the landscape card, and a file that is not a landscape must leave the
 * location's landscape unchanged. File content is served by registering input stream suppliers on
 * Robolectric's content resolver. Loading runs off the main thread, so each test idles the looper
 * in a loop until the expected state appears or time runs out.
 */
package importer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.guide.TutorialStart
import app.landscape.organizer.MainFragment
import items.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class LandscapeImportTest {
    @Test
    fun aLandscapeFileOpenedWithTheAppIsImportedAndOpened() {
        // a .yla: the zip of a photo landscape's pieces (manifest, photo, mask, depth map), as the landscape server gives it
        val bytes = ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("3101", "landscape.ywlj"))
        val uri = Uri.parse("content://yo.test.files/mountain.yla")
        // The supplier hands out a fresh stream on each open, so the app may read the file more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }

        // a file manager opens it with whatever takes it
        val opened = TutorialStart.delivered(Intent(Intent.ACTION_VIEW, uri))
        // TutorialStart.delivered returns the intent as the app routes it, and MainActivity must
        // be its target.
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // A lambda, so the stage view is looked up again on each pass while the app builds it.
        val stageView = { fragment.getAppController().view.stageView }
        val end = System.currentTimeMillis() + 60000
        // Polls for up to a minute, moving the looper's clock 50 ms per pass, until the stage
        // shows the landscape named Mountain pass.
        while (stageView().landscape?.toString() != "Mountain pass" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        val id = stageView().landscape.info!!.id
        // The id must be a path ending in the app's landscapes folder and the file's name; the id
        // itself is the failure message.
        assertTrue(id, id.endsWith("/landscapes/mountain.yla"))
        assertEquals("Mountain pass", stageView().landscape.toString())
        // The current location must now refer to the imported landscape.
        assertEquals(id, fragment.getAppController().getModel().location.info!!.getLandscapeId())
    }

    @Test
    fun aCommentLinkTappedInABrowserOpensTheLandscapesCardAtItsComments() {
        // the landscape server's links, tapped in a browser or a message, are the app's
        val base = LandscapeServer.baseUrl
        val browsable = { link: String -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE) }
        // The http and https forms of a landscape link, and a comments link, must all route to
        // MainActivity.
        for (link in listOf("$base/l/3101", base.replace("http:", "https:") + "/l/3101", "$base/l/2469/comments/")) {
            assertEquals(link, MainActivity::class.java.name, TutorialStart.delivered(browsable(link)).component!!.className)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, TutorialStart.delivered(browsable("$base/comments/l/2469"))).setup().get()
        val shadow = shadowOf(activity)
        // The card is started for a result, so the test waits for it to appear among activities
        // started for a result.
        TutorialStart.waitFor("the card") { shadow.peekNextStartedActivityForResult() != null }
        val card = shadow.nextStartedActivityForResult.intent
        assertEquals(LandscapeCardDialogActivity::class.java.name, card.component!!.className)
        // The typed getParcelableExtra call is deprecated on newer SDKs, so its warning is muted
        // here.
        @Suppress("DEPRECATION")
        assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("2469"), card.getParcelableExtra<LandscapeItem>("item")!!.landscapeId)
        // The card is asked to open scrolled to its comments.
        assertTrue(card.getBooleanExtra("scrollToComments", false))
    }

    @Test
    fun aLandscapeFileWhoseNameHasASpaceIsImportedAndOpened() {
        val fragment = open("content://yo.test.files/sea%20shore.yla", ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("3103", "landscape.ywlj")))
        TutorialStart.waitFor("the imported landscape") { fragment.getAppController().view.stageView.landscape?.toString() == "Sea shore" }
        val id = fragment.getAppController().view.stageView.landscape.info!!.id
        // The space stays percent-encoded as %20 in the stored id.
        assertTrue(id, id.endsWith("/landscapes/sea%20shore.yla"))
        assertEquals(id, fragment.getAppController().getModel().location.info!!.getLandscapeId())
    }

    @Test
    fun aFileThatIsNotALandscapeIsNotImported() {
        var read = false
        // onRead marks that the app opened the file, so the wait below cannot pass before the
        // import was tried.
        val fragment = open("content://yo.test.files/broken.yla", "not a landscape".toByteArray()) { read = true }
        val app = { fragment.getAppController() }
        // Done once the file was read, the app is ready and the wait screen is hidden.
        TutorialStart.waitFor("the import") { read && fragment.isAppReady && !app().view.waitController.waitScreen.isVisible }
        // No copy of the rejected file may be left in the landscapes folder.
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "landscapes/broken.yla").exists())
        // the location keeps its landscape
        val kept = listOf(app().getModel().location.info!!.getLandscapeId(), app().view.stageView.landscape.info!!.id)
        assertFalse(kept.toString(), kept.any { it?.endsWith("broken.yla") == true })
    }

    /** The app started by a VIEW intent of [uri], a file holding [bytes]. */
    private fun open(uri: String, bytes: ByteArray, onRead: () -> Unit = {}): MainFragment {
        // onRead runs each time the resolver opens the URI, before the bytes are handed out.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { onRead(); bytes.inputStream() }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
    }
}
