package results

import android.os.Bundle

/**
 * What the landscape organizer is opened for: the landscape to mark ("selectedLandscapeId"), and
 * whether that landscape's card opens at once ("openComments" present; true: at its comments).
 */
class OrganizerArgs(@JvmField val selectedLandscapeId: String?, @JvmField val openCard: Boolean, @JvmField val openComments: Boolean) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle?): OrganizerArgs = OrganizerArgs(
            bundle?.getString("selectedLandscapeId"),
            bundle?.containsKey("openComments") == true,
            bundle?.getBoolean("openComments") == true
        )
    }
}
