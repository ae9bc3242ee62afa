package app.core

import app.landscape.organizer.MainFragment
import app.guide.TutorialStart
import locale.RtlConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class LocaleStartTest {
    @Test
    @Config(qualifiers = "ar-rEG")
    fun theDevicesLanguageIsAppliedAtStartAndOneTheAppHasNotIsEnglish() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        TutorialStart.waitFor("the main screen") { fragment.isAppReady && fragment.getAppController().view.hud != null }
        assertEquals("ar_EG", RtlConfig.getLocale())
        assertTrue(RtlConfig.isRtl)
        // the header reads right to left: its menu button is on the left
        val header = fragment.getAppController().view.hud!!.headerController.getHeader()
        assertTrue(header.rightButton.x < header.width / 2)

        // Swahili, which the app has no texts for, starts in English
        Locale.setDefault(Locale("sw", "KE"))
        LocaleManager()
        assertEquals("en", RtlConfig.getLocale())
        assertFalse(RtlConfig.isRtl)
    }
}
