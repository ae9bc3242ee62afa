package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.Serializable

/** A landscape of a showcase group, by its server id; [premium]: only a paid licence opens it. */
@Serializable
data class ShowcaseLandscapeModel(val id: Int, val name: String? = null, val premium: Boolean = false)
