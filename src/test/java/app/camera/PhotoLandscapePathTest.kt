package app.camera

import app.guide.TutorialStart
import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.landscape.LandscapeServer
import yo.valdero.activity.ValdeRoActivity

/** A photo opened with the app goes to the photo landscape editor, and the landscape it makes comes back as a preview. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class PhotoLandscapePathTest {
    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    @Test
    fun aPhotoOpensTheEditorAndItsLandscapeComesBackAsAPreview() {
        StubServers.startForApp(0)
        val photo = Uri.parse("content://yo.app.fileprovider/pictures/camera_landscape_20260101_120000.jpg")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg")
        val activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        val shadow = shadowOf(activity)
        waitUntil { shadow.peekNextStartedActivityForResult() != null }
        val editor = shadow.nextStartedActivityForResult.intent
        assertEquals(ValdeRoActivity::class.java.name, editor.component!!.className)
        assertEquals("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO", editor.action)
        assertEquals(photo, editor.data)
        // The editor's screen reads the photo data of that photo; making no landscape here, it answers RESULT_CANCELED on back.
        val editorActivity = Robolectric.buildActivity(ValdeRoActivity::class.java, editor).setup().get()
        waitUntil { editorActivity.photoData?.uri == photo }
        editorActivity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editorActivity).resultCode)

        // The editor answers with the landscape it made from the photo.
        val made = LandscapeServer.resolvePhotoLandscapeUrl("2469")
        shadow.receiveResult(editor, Activity.RESULT_OK, Intent().setData(Uri.parse(made)).putExtra("param_landscape_updated", true))
        val landscape = { fragment.getAppController().view.stageView.landscape }
        waitUntil { LandscapeServer.getShortId(landscape().info?.id) == "2469" && landscape().context.isPreview }
    }
}
