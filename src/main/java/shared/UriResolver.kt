package shared

import android.net.Uri
import async.Deferred

/** Turns a file path into a shareable Uri, possibly later. */
interface UriResolver {
    fun resolve(path: String): Deferred<Uri>
}
