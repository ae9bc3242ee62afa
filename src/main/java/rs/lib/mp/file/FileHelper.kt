package rs.lib.mp.file

import android.content.Context
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/** File and HTTP helpers for the file tasks (blocking: call them off the main thread). */
object FileHelper {
    /** Background threads for the file and network tasks. */
    @JvmField
    val executor: Executor = Executors.newFixedThreadPool(3) { r -> Thread(r, "rs-io").apply { isDaemon = true } }

    /** A new empty file named [name] + [suffix] in the app's external pictures directory (or files dir). */
    @JvmStatic
    fun createFile(context: Context, name: String, suffix: String): File {
        val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: context.filesDir
        dir.mkdirs()
        return File(dir, name + suffix).also { it.createNewFile() }
    }

    private fun open(url: String): HttpURLConnection {
        val c = URL(ServerSettings.resolve(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        if (c.responseCode !in 200..299) {
            c.disconnect()
            throw IOException("HTTP ${c.responseCode}, url=$url")
        }
        return c
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readText(url: String): String {
        val c = open(url)
        try {
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Downloads [url] into [dest] through a temporary file, so [dest] is whole or absent. */
    @JvmStatic
    @Throws(IOException::class)
    fun download(url: String, dest: File) {
        dest.parentFile?.mkdirs()
        val tmp = File(dest.path + ".part")
        val c = open(url)
        try {
            c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
        } finally {
            c.disconnect()
        }
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) throw IOException("rename failed: $dest")
    }

    /** Unpacks the zip [zip] into [dir]; entries may not leave [dir]. */
    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zip: File, dir: File) {
        dir.mkdirs()
        val root = dir.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val out = File(dir, e.name)
                if (!out.canonicalPath.startsWith(root)) throw IOException("bad zip entry ${e.name}")
                if (e.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zin.copyTo(it) }
                }
            }
        }
    }
}
