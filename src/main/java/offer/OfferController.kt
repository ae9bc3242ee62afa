package offer

/** A purchase offer shown over the main screen; closed with the screen. */
class OfferController {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
