package sessions

import settings.Prefs

/** Counts what the user did across sessions: landscapes selected. */
object Sessions {
    private const val LANDSCAPE_SELECTION_COUNT = "landscape_selection_count"

    @JvmStatic
    fun onLandscapeSelected() {
        Prefs.putInt(LANDSCAPE_SELECTION_COUNT, Prefs.getInt(LANDSCAPE_SELECTION_COUNT) + 1)
    }
}
