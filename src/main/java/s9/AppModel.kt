package s9

import options.AdOptions

/** App-wide state the start reads: whether the user has bought freedom from ads. */
object AppModel {
    val isAdFree: Boolean
        get() = AdOptions.isAdFree()
}
