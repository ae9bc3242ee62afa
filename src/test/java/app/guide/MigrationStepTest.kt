package app.guide

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import options.AppOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MigrationStepTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theMigrationIsOfferedOnlyWithReadAccessAndLandscapesToMove() {
        AppOptions.migrationPrompt.setEnabled(true)
        assertFalse(MigrationStep.shouldShowMigration(context))

        shadowOf(context).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        // Nothing to move: the prompt is turned off for good.
        assertFalse(MigrationStep.shouldShowMigration(context))
        assertFalse(AppOptions.migrationPrompt.isEnabled())

        AppOptions.migrationPrompt.setEnabled(true)
        File(context.getExternalFilesDir(null), "landscapes").apply { mkdirs() }.resolve("a.ywlj").writeText("x")
        assertTrue(MigrationStep.shouldShowMigration(context))
    }
}
