package rs.lib.mp.pixi

/**
 * A shader program of the renderer: its source (an asset, with the #defines of its variant put in
 * front) and the uniform values last set on it. The drawing itself is the renderer's.
 */
class Shader(@JvmField val path: String, @JvmField val defines: Set<String>, @JvmField val source: String, private val manager: ShaderManager) {
    private val uniforms = HashMap<String, FloatArray>()
    var isDisposed = false
        internal set

    /** Makes this the program the next draw uses. */
    fun use() {
        check(!isDisposed) { "shader released: $path" }
        manager.current = this
    }

    fun setUniform1f(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
    }

    fun setUniform2fv(name: String, values: FloatArray, count: Int) = setVector(name, values, 2 * count)

    fun setUniform3fv(name: String, values: FloatArray, count: Int) = setVector(name, values, 3 * count)

    /** A 2d affine transform [a, b, c, d, tx, ty] (or [count] of them). */
    fun setUniformMatrix(name: String, values: FloatArray, count: Int) = setVector(name, values, 6 * count)

    private fun setVector(name: String, values: FloatArray, n: Int) {
        uniforms[name] = values.copyOf(minOf(n, values.size))
    }

    /** The value last set for the uniform [name], or null. */
    fun getUniform(name: String): FloatArray? = uniforms[name]
}

/** The shader programs of a renderer, shared by path and defines, counted by their users. */
class ShaderManager {
    private val shaders = HashMap<String, Pair<Shader, Int>>()
    private val sources = HashMap<String, String>()
    /** The program in use. */
    var current: Shader? = null
        internal set

    fun load(renderer: Renderer, path: String, defines: Set<String>): Shader {
        val key = path + defines.sorted()
        val e = shaders[key]
        if (e != null) {
            shaders[key] = e.first to e.second + 1
            return e.first
        }
        val text = sources.getOrPut(path) { readAsset(path)?.let { String(it) } ?: throw IllegalStateException("shader missing: $path, renderer=${renderer.name}") }
        val source = defines.sorted().joinToString("") { "#define $it\n" } + text
        return Shader(path, defines, source, this).also { shaders[key] = it to 1 }
    }

    /** One user less; the last one drops the program unless [keep]. */
    fun release(shader: Shader, keep: Boolean) {
        val key = shader.path + shader.defines.sorted()
        val e = shaders[key] ?: return
        if (e.second > 1 || keep) {
            shaders[key] = e.first to maxOf(1, e.second - 1)
            return
        }
        shaders.remove(key)
        shader.isDisposed = true
        if (current === shader) current = null
    }

    fun count(): Int = shaders.size
}
