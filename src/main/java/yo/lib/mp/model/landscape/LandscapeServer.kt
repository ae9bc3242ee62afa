package yo.lib.mp.model.landscape

import platform.Platform
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.LocalFile
import java.io.File

/**
 * The landscape server: a photo landscape lives at <base>/l/<shortId>, its files (manifest.json,
 * photo.jpg, mask.png, depth_map.jpg, ...) under it; downloaded files are kept in [resolveCachePath].
 * The server setting (ServerSettings.resolve) points it at this machine where a request is made.
 */
object LandscapeServer {
    private const val PATH = "/l/"
    private val defaultParams = LinkedHashMap<String, String?>()
    /** Where downloaded landscapes are kept; by default the app's cache directory. */
    @JvmField
    var cacheRoot: String? = null

    const val baseUrl = "http://landscape.weatherapp.example"

    @JvmStatic
    fun setDefaultParams(params: Map<String, String?>) {
        defaultParams.clear()
        defaultParams.putAll(params)
    }

    /** The url with the default params added (it always ends up with a query, so "&k=v" can follow). */
    @JvmStatic
    fun addBaseParams(url: String): String {
        val q = defaultParams.entries.joinToString("&") { (k, v) -> if (v == null) k else k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
        return url + (if (url.contains('?')) "&" else "?") + q
    }

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean = url != null && url.contains(PATH) && url.startsWith("http")

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean = url != null && url.startsWith(baseUrl) && url.contains("/comments/")

    /** The short id of a landscape address (the path segment after "/l/"), or the argument when it is one already. */
    @JvmStatic
    fun parseShortId(url: String): String = url.trimEnd('/').substringAfterLast(PATH).substringBefore('?').let { if (url.contains(PATH)) it.substringBefore('/') else it }

    @JvmStatic
    fun getShortId(url: String?): String? = url?.let { parseShortId(it) }

    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String): String = baseUrl + PATH + shortId

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = addBaseParams(resolvePhotoLandscapeUrl(shortId) + "/" + fileName)

    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        val root = cacheRoot ?: File(Platform.getContext().cacheDir, "landscapes").path.also { cacheRoot = it }
        return "$root/$shortId"
    }

    /** Downloads one file of a server landscape into its cache directory (skipped when there already). */
    @JvmStatic
    fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadTask {
        val shortId = parseShortId(landscapeUrl)
        return FileDownloadTask(resolvePhotoFileUrl(shortId, fileName), LocalFile(resolveCachePath(shortId) + "/" + fileName))
    }
}
