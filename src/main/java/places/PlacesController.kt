package places

import app.landscape.organizer.MainFragment

/**
 * The places (cities) the user can search among. They come from the location server as the user
 * types, so there is no download to wait for; opening them opens the location search.
 */
class PlacesController {
    fun isBusy(): Boolean = false

    fun open(fragment: MainFragment) = fragment.openLocationSearch()
}
