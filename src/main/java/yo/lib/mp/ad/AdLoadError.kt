package yo.lib.mp.ad

import locale.RtlConfig
import rs.lib.mp.RsError

/**
 * Error with the fixed id "error" and a localized "Error" message.
 */
class AdLoadError(code : Int = -1) : RsError("error", RtlConfig.localize("Error")) {
}
