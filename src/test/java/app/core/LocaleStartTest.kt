/*
 * Starts MainActivity under the ar-rEG qualifier and checks RtlConfig's locale and direction, the
 * header's mirrored layout, and Arabic script in the HUD's day panel. It then sets the JVM default
 * locale to Swahili and constructs a new LocaleManager, expecting English and left to right. The
 * Swahili part depends on running after the Arabic start and on LocaleManager reading the default
 * locale when constructed.
 */
package app.core

import app.font.TextLabel
import app.landscape.DayPanel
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
import time.TimeUtil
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
        // The menu button's x is in the left half of the header.
        assertTrue(header.rightButton.x < header.width / 2)
        // two days ahead, the HUD's day panel names the day in Arabic
        val moment = fragment.getAppController().glModel.getMomentModel().moment
        // Adds two days of TimeUtil.DAY to the local day and applies the change before the panel
        // is read.
        moment.setLocalDay(moment.getLocalDay() + 2 * TimeUtil.DAY); moment.apply()
        // single fails unless the info flow holds exactly one DayPanel and that panel exactly one
        // child, the label.
        val day = (fragment.getAppController().view.hud!!.infoFlowController.getView().children.single { it is DayPanel } as DayPanel).children.single() as TextLabel
        // One character from the Arabic Unicode block is enough, so digits or other scripts in the
        // text do not matter.
        assertTrue(day.getText().any { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.ARABIC })

        // Swahili, which the app has no texts for, starts in English
        Locale.setDefault(Locale("sw", "KE"))
        LocaleManager()
        assertEquals("en", RtlConfig.getLocale())
        assertFalse(RtlConfig.isRtl)
    }
}
