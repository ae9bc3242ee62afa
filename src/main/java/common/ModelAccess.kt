package common

import m6.Action

/** A screen's access to the app model: whether it is loaded, and loading it with a callback. */
interface ModelAccess {
    fun isLoaded(): Boolean
    fun load(onLoad: Action?)
}
