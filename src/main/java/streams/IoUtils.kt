/*
 * Closes a Closeable if non-null, ignoring any Exception it throws.
 */
package streams

import java.io.Closeable

object IoUtils {
    @JvmStatic
    fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: Exception) {
        }
    }
}
