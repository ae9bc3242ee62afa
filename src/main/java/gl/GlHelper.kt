/*
 * Gives the GLES20 2D target, RGBA format, unsigned-byte type and error query through one shared
 * instance; log writes debug messages tagged "gl".
 */
package gl

import android.opengl.GLES20
import core.DebugLog

/** The GL constants and checks the font upload uses. */
class GlHelper {
    fun texture2dTarget() = GLES20.GL_TEXTURE_2D
    fun format() = GLES20.GL_RGBA
    fun pixelType() = GLES20.GL_UNSIGNED_BYTE
    fun noError() = GLES20.GL_NO_ERROR
    fun glError(): Int = GLES20.glGetError()

    companion object {
        @JvmField
        val instance = GlHelper()

        @JvmStatic
        fun log(message: String) = DebugLog.debug("gl", message)
    }
}
