package holder

import photo.PhotoData
import rs.lib.mp.event.EventListener

/** The photo editor's activity as its screens see it: it holds the photo data they share. */
interface DataHolder {
    /** The photo data read last, or null before the first read. */
    val photoData: PhotoData?

    /**
     * Reads the photo data again and hands it to [callback] on the main thread. [usesPhotoDataLoader]:
     * whether the photo itself is read (the screen shows it); [flags]: none defined yet (0).
     */
    fun requestPhotoData(flags: Int, usesPhotoDataLoader: Boolean, callback: EventListener<PhotoData>)
}
