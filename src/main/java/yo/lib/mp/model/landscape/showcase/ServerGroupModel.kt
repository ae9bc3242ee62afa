package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.Serializable

/** A showcase group as the server lists it. */
@Serializable
data class ServerGroupModel(val id: Long = 0, val name: String = "", val landscapes: List<ShowcaseLandscapeModel> = emptyList())
