package yo.host

import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp

/**
 * The application as Robolectric runs it (it picks "Test" + the manifest's application class): on a
 * device the manifest's content providers start Firebase and WorkManager before onCreate, and
 * Robolectric runs no content providers, so this does their part first.
 */
class TestYoWindowApplication : YoWindowApplication() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
