package yo.lib.mp.model.landscape

import kotlinx.serialization.Serializable

/** The landscape web API's answer about a landscape (unknown keys are ignored). */
@Serializable
data class ServerLandscapeInfo(val id: Long = 0, val name: String? = null, val likes: Int = 0, val dislikes: Int = 0)
