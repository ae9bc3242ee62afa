/*
 * Turns a landscape link into a Bundle holding the short landscape id and whether to open
 * comments, then hands it to the current controller; attach swaps that controller for later opens.
 */
package app.landscape.organizer

import android.os.Bundle
import yo.lib.mp.model.landscape.LandscapeServer

/** Opens landscape links (a landscape, its comments) in the landscape organizer. */
class LandscapeDelegate(private var controller: LandscapeOrganizerController) {
    fun attach(controller: LandscapeOrganizerController) {
        this.controller = controller
    }

    fun openLandscape(url: String) = open(url, false)

    fun openComments(url: String) = open(url, true)

    private fun open(url: String, comments: Boolean) {
        val data = Bundle()
        data.putString("selectedLandscapeId", LandscapeServer.getShortId(url))
        data.putBoolean("openComments", comments)
        controller.openLandscapeOrganizer(data, null)
    }
}
