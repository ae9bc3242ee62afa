package actions

import android.net.Uri
import android.os.Bundle
import items.LandscapeItem
import model.ActivityRequest
import photo.PhotoIntents
import rs.lib.mp.event.EventSignal

/**
 * The card's photo-landscape commands. Each opens the photo editor on the landscape (request 4,
 * with the editor page as option); a picked photo (request 3) or an edit that saved the landscape
 * reports the landscape id on [onLandscapeSaved].
 */
class LandscapeActions {
    val onActivityRequest = EventSignal<ActivityRequest>()
    val onLandscapeSaved = EventSignal<String>()

    private fun open(item: LandscapeItem, page: String) {
        val options = Bundle()
        options.putString(PhotoIntents.EXTRA_PAGE, page)
        options.putString(PhotoIntents.EXTRA_LANDSCAPE_ID, item.landscapeId)
        onActivityRequest.dispatch(ActivityRequest(Uri.parse(item.landscapeId), options, 4))
    }

    fun openBlur(item: LandscapeItem) = open(item, "blur")

    fun openProperties(item: LandscapeItem) = open(item, "properties")

    fun openExtraProperties(item: LandscapeItem) = open(item, "extraProperties")

    fun openHorizon(item: LandscapeItem) = open(item, "horizon")

    fun openEditor(item: LandscapeItem) = open(item, "editor")

    fun onPhotoPicked(result: PhotoIntents.Result) {
        result.landscapeId?.let { onLandscapeSaved.dispatch(it) }
    }

    fun onPhotoEdited(result: PhotoIntents.Result) {
        result.landscapeId?.let { onLandscapeSaved.dispatch(it) }
    }

    fun dispose() {
        onActivityRequest.removeAll()
        onLandscapeSaved.removeAll()
    }
}
