/*
 * Keeps the landscapes written in code in an id-keyed map, which the first get or getAll that
 * finds it empty fills with the built-in ones, and turns them into infos in the shared collection.
 */
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/** The landscapes written in code, by id. */
object NativeLandscapes {
    /**
     * Insertion-ordered, so getAll and createInfos list landscapes in the order they were
     * registered.
     */
    private val descriptors = LinkedHashMap<String, LandscapeDescriptor>()

    @JvmStatic
    fun register(descriptor: LandscapeDescriptor) {
        // The id comes from parsing the manifest text; a repeated id replaces the earlier
        // descriptor but keeps its place in the order.
        descriptors[descriptor.id] = descriptor
    }

    @JvmStatic
    fun get(id: String): LandscapeDescriptor? {
        if (descriptors.isEmpty()) registerBuiltIn()
        return descriptors[id]
    }

    @JvmStatic
    fun getAll(): Collection<LandscapeDescriptor> {
        if (descriptors.isEmpty()) registerBuiltIn()
        return descriptors.values
    }

    /** Puts a main-thread info for each landscape written in code into the collection. */
    @JvmStatic
    fun createInfos(): List<LandscapeInfo> = getAll().map { d ->
        val info = LandscapeInfoCollection.get(d.id) ?: LandscapeInfo(d.id).also { LandscapeInfoCollection.put(it) }
        // An info already in the collection also gets its manifest and builder overwritten on each
        // call.
        info.manifest = LandscapeManifest.fromJson(d.manifest)
        info.landscapeBuilder = d.factory
        info
    }

    private fun registerBuiltIn() {
        register(village.VillageLandscape.descriptor)
        register(ocean.OceanLandscape.descriptor)
    }
}
