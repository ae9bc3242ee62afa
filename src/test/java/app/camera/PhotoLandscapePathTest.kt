/*
 * Both tests go through startWith. It serves a stub server's photo bytes at a fixed content URI
 * and resolves the intent as the system would. It then checks that MainActivity starts
 * ValdeRoActivity for a result with that URI. The editor is built from that intent: one test backs
 * out of it in Arabic, and the other presses forward and hands the editor's result back to
 * MainActivity, whose main fragment must then show the landscape as a preview.
 */
package app.camera

import app.guide.TutorialStart
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import yo.valdero.activity.ValdeRoActivity

/** A photo opened with or shared to the app goes to the photo landscape editor, and the landscape it makes comes back as a preview. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class PhotoLandscapePathTest {
    /**
     * Named like a camera photo; the preview landscape's toString is expected to be this name
     * without ".jpg".
     */
    private val photo = Uri.parse("content://yo.test.files/camera_landscape_20260101_120000.jpg")

    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    /** Starts the app with [intent] as Android resolves it and hands the editor it opens its intent. */
    private fun startWith(intent: Intent): Pair<MainActivity, Intent> {
        StubServers.startForApp(0)
        // The bytes come from the stub server's photo file for landscape "2469". Each open of the
        // URI gets a new stream over the same bytes.
        val bytes = ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("2469", "photo.jpg"))
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(photo) { bytes.inputStream() }
        // The intent as it is delivered must target MainActivity, which is then built and set up
        // with it.
        val delivered = TutorialStart.delivered(intent)
        assertEquals(MainActivity::class.java.name, delivered.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, delivered).setup().get()
        val shadow = shadowOf(activity)
        // The editor's start may be recorded only after setup returns, so the test polls for it
        // before taking it.
        waitUntil { shadow.peekNextStartedActivityForResult() != null }
        val editor = shadow.nextStartedActivityForResult.intent
        assertEquals(ValdeRoActivity::class.java.name, editor.component!!.className)
        assertEquals("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO", editor.action)
        assertEquals(photo, editor.data)
        return activity to editor
    }

    @Test
    @Config(qualifiers = "ar")
    fun anOpenedPhotoReachesTheEditorWhichReadsRightToLeftInArabicAndAnswersNothingOnBack() {
        val (_, editor) = startWith(Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg"))
        val editorActivity = Robolectric.buildActivity(ValdeRoActivity::class.java, editor).setup().get()
        // The editor reads the photo from the content URI; the checks run only once it is loaded.
        waitUntil { editorActivity.photoData?.photo != null }
        // in Arabic the editor's screen reads right to left
        assertEquals(View.LAYOUT_DIRECTION_RTL, editorActivity.window.decorView.layoutDirection)
        editorActivity.onBackPressedDispatcher.onBackPressed()
        // Back gives RESULT_CANCELED, so MainActivity gets no landscape from the editor.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editorActivity).resultCode)
    }

    @Test
    fun aSharedPhotosNextInTheEditorShowsItsLandscapeAsAPreview() {
        val (activity, editor) = startWith(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
        val editorActivity = Robolectric.buildActivity(ValdeRoActivity::class.java, editor).setup().get()
        waitUntil { editorActivity.photoData?.photo != null }
        // The forward item is expected to finish the editor with RESULT_OK and an intent whose
        // data string is the new landscape's id.
        shadowOf(editorActivity).clickMenuItem(R.id.forward)
        val answer = shadowOf(editorActivity)
        assertEquals(Activity.RESULT_OK, answer.resultCode)
        // Robolectric does not deliver results between activities by itself, so the editor's code
        // and intent are passed to MainActivity for the same request intent.
        shadowOf(activity).receiveResult(editor, answer.resultCode, answer.resultIntent)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        val landscape = { fragment.getAppController().view.stageView.landscape }
        // The landscape is read anew on each poll; the wait ends when its id equals the editor's
        // returned data string and its context is a preview.
        waitUntil { landscape().info?.id == answer.resultIntent.dataString && landscape().context.isPreview }
        assertEquals("camera_landscape_20260101_120000", landscape().toString())
    }
}
