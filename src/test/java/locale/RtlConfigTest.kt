/*
 * Checks RtlConfig's translation through its static locale string maps, its right-to-left flag and
 * the loading of its English texts.
 */
package locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtlConfigTest {
    @Test
    fun translatesThroughTheLocaleStringsAndFallsBackToTheKey() {
        // A German entry with a {0} slot, so formatting with Karte gives Karte öffnen.
        RtlConfig.getLocaleStrings()["de"] = mapOf("Open {0}" to "{0} öffnen")
        RtlConfig.setContentLocale("de")
        // The current locale is Hebrew, which is right to left, while the texts come from German.
        RtlConfig.setCurrentLocale("he")
        try {
            assertEquals("Karte öffnen", RtlConfig.format("Open {0}", "Karte"))
            // Landscapes has no German entry, so the key itself comes back.
            assertEquals("Landscapes", RtlConfig.translate("Landscapes"))
            assertTrue(RtlConfig.isRtl)
        } finally {
            // Both locales are reset to English even when an assertion fails, because they are
            // static.
            RtlConfig.setContentLocale("en")
            RtlConfig.setCurrentLocale("en")
        }
    }

    @Test
    fun theEnglishTextsLoadFromTheRawResource() {
        // Removing en first shows that the load task started here puts the entry back.
        RtlConfig.getLocaleStrings().remove("en")
        RtlConfig.requestLoadTask().start()
        assertTrue(RtlConfig.getLocaleStrings().containsKey("en"))
    }
}
