package results

import android.content.Intent
import android.os.Bundle

/**
 * How the landscape organizer closed: [resultCode] (Activity.RESULT_OK: a landscape chosen, its id
 * in "selectedLandscapeId"; 12: the subscription asked for; 14: play [specialEvent]) and the extras.
 */
class OrganizerResult(@JvmField val resultCode: Int, @JvmField val data: Bundle = Bundle()) {
    /** The organizer's fragment must be built anew next time (the showcase changed under it). */
    @JvmField
    var needsRestart = false
    /** The organizer's lists must be read again next time. */
    @JvmField
    var needsRefresh = false
    @JvmField
    var specialEvent: String = ""

    fun applyTo(intent: Intent) {
        intent.putExtras(data)
    }
}
