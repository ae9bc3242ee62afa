/*
 * These tests call MigrationStep.shouldShowMigration directly. Its answer depends on Robolectric's
 * permission grants, on the app's external files directory and on AppOptions.migrationPrompt,
 * which works as a lasting on/off switch.
 */
package app.guide

import android.app.Application
import options.AppOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationStepTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theMigrationIsOfferedOnlyWithReadAccessAndLandscapesToMove() {
        AppOptions.migrationPrompt.setEnabled(true)
        // The prompt is enabled, but without read permission the answer is still false.
        assertFalse(MigrationStep.shouldShowMigration(context))

        shadowOf(context).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        // Nothing to move: the prompt is turned off for good.
        assertFalse(MigrationStep.shouldShowMigration(context))
        assertFalse(AppOptions.migrationPrompt.isEnabled())

        // The switch is turned back on, because the check before it turned it off.
        AppOptions.migrationPrompt.setEnabled(true)
        // A single file in a landscapes folder under the external files dir counts as something to
        // move.
        File(context.getExternalFilesDir(null), "landscapes").apply { mkdirs() }.resolve("a.ywlj").writeText("x")
        assertTrue(MigrationStep.shouldShowMigration(context))
    }
}
