/*
 * Wraps an OkHttp MediaType. parse throws IllegalArgumentException for a malformed string, and
 * toString returns the media type's text.
 */
package http

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** A body's media type ("application/json"). */
class ContentType(@JvmField val mediaType: MediaType) {
    override fun toString() = mediaType.toString()

    companion object {
        @JvmStatic
        fun parse(s: String) = ContentType(s.toMediaType())
    }
}
