package app.core

/** Work started with the host: makes sure the client id that server requests carry exists. */
class StartupHelper {
    private var clientIdTask: ClientIdTask? = null

    fun start() {
        if (clientIdTask != null) return
        clientIdTask = ClientIdTask().also { it.start() }
    }
}
