/*
 * Makes sure a client id is stored in settings, and finishes the task once one exists. An id that
 * is already stored ends the task at once. Otherwise the id is a hash of a random UUID or, when
 * Firebase may be used, a hash of the Firebase installation id. storeClientId saves it and then
 * calls done().
 */
package app.core

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import c6.IntentLauncher
import rs.lib.mp.task.Task2
import settings.Prefs as AppSettings
import util.HashUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import java.util.UUID

class ClientIdTask : Task2() {
    private fun storeClientId(clientId: String) {
        AppSettings.setString("client_id", clientId)
        // Completion is signalled only after the value is written, so anything that runs after the
        // task finishes can read it.
        done()
    }

    private fun generateClientId(): String {
        val clientId = UUID.randomUUID().toString()
        return HashUtil.hash(clientId)
    }

    override fun doStart() {
        // CLIENT ID
        val clientId = AppSettings.getString("client_id")
        if (clientId != null) {
            done()
            return
        }
        // For that store, or with Firebase disabled, no installation id is requested and a random
        // id is used at once.
        if (YoModel.store == Store.HUAWEI || IntentLauncher.isFirebaseDisabled()) {
            storeClientId(generateClientId())
            return
        }
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task: Task<String?> ->
            if (isFinished) return@addOnCompleteListener
            if (!task.isSuccessful) {
                // A failed lookup still produces an id, so the task always finishes.
                storeClientId(generateClientId())
                return@addOnCompleteListener
            }
            val clientId1 = checkNotNull(task.result)
            storeClientId(HashUtil.hash(clientId1))
        }
    }
}
