package main

/** The day and time the user was looking at, kept across a restart of the screen; 0 means not saved. */
class SavedMoment {
    @JvmField
    var localDay = 0L
    @JvmField
    var localTime = 0L
}
