// Stand-in for the Google Maps presenter: the maps SDK needs a store-bound API key, so this
// presenter shows no map.
package yo.host.map

import android.app.Activity
import app.mvp.PresenterBase

class YoGoogleMap(val activity: Activity) : PresenterBase()
