package gl

import android.opengl.GLES20
import android.opengl.GLES30
import core.DebugLog
import java.nio.Buffer
import java.nio.ByteBuffer

/** The GL constants and calls the textures use, on the GL context of the calling thread. */
object Gl {
    const val TEXTURE_2D = GLES20.GL_TEXTURE_2D
    const val UNPACK_ALIGNMENT = GLES20.GL_UNPACK_ALIGNMENT
    const val RED = GLES30.GL_RED
    const val RG = GLES30.GL_RG
    const val RGB = GLES20.GL_RGB
    const val RGBA = GLES20.GL_RGBA
    const val R8 = GLES30.GL_R8
    const val RGBA8 = GLES30.GL_RGBA8
    const val R16F = GLES30.GL_R16F
    const val RG16F = GLES30.GL_RG16F
    const val RGB16F = GLES30.GL_RGB16F
    const val RGBA16F = GLES30.GL_RGBA16F
    const val R32F = GLES30.GL_R32F
    const val RG32F = GLES30.GL_RG32F
    const val RGB32F = GLES30.GL_RGB32F
    const val RGBA32F = GLES30.GL_RGBA32F
    /** A two-channel byte format: 2 bytes a pixel whatever the channel type. */
    const val TWO_BYTE_FORMAT = GLES30.GL_RG8

    @JvmStatic
    fun bindTexture(target: Int, textureId: Int) = GLES20.glBindTexture(target, textureId)

    @JvmStatic
    fun genTextures(n: Int, ids: IntArray) = GLES20.glGenTextures(n, ids, 0)

    @JvmStatic
    fun pixelStorei(name: Int, value: Int) = GLES20.glPixelStorei(name, value)

    @JvmStatic
    fun isTexture(textureId: Int): Boolean = GLES20.glIsTexture(textureId)

    /** Logs the pending GL error, if any, with [where] it was found. */
    @JvmStatic
    fun checkError(where: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) DebugLog.error("gl", "$where: GL error 0x" + Integer.toHexString(error))
    }
}

/** Pixels to upload into a texture. */
interface TextureData {
    fun buffer(): Buffer?
}

/** Pixels held in a byte buffer, row by row. */
class BufferTextureData(private val buffer: ByteBuffer) : TextureData {
    override fun buffer(): Buffer = buffer
}

/** A picture a texture is made from: its size, GL format and pixels. */
class ImageData @JvmOverloads constructor(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val format: Int = Gl.RGBA,
    @JvmField val data: TextureData? = null
)

/** Marks points of the GL work in the log while [enabled] (to find where a frame goes wrong). */
object Tracer {
    @JvmField
    var enabled = false

    @JvmStatic
    fun trace(label: String) {
        if (enabled) DebugLog.debug("gl", label)
    }
}
