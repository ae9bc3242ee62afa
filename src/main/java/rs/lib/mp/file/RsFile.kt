package rs.lib.mp.file

import java.io.File

/** A file (or directory) of the device by its path. */
open class RsFile(val path: String) {
    val file: File
        get() = File(path)

    fun exists() = file.exists()
    fun isDirectory() = file.isDirectory
    fun delete() = file.deleteRecursively()
    val name: String
        get() = file.name

    override fun toString() = path
}

/** A file in the app's own storage. */
class LocalFile(path: String) : RsFile(path) {
    constructor(file: File) : this(file.path)
}
