package yo.host

import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import stubserver.StubServers

/**
 * The application as Robolectric runs it (it picks "Test" + the manifest's application class): on a
 * device the manifest's content providers start Firebase and WorkManager before onCreate, and
 * Robolectric runs no content providers, so this does their part first. The servers the app talks
 * to are the stub servers, running before the host (made once a process) reads where they are.
 */
class TestYoWindowApplication : YoWindowApplication() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        StubServers.startForApp(0)
        super.onCreate()
    }
}
