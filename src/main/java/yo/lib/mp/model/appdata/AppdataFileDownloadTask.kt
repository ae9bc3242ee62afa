package yo.lib.mp.model.appdata

import platform.Platform
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.LocalFile
import java.io.File

/** Downloads a file of the appdata server (water/foam_0.jpg ...) into the app's cache, once per version. */
class AppdataFileDownloadTask(@JvmField val path: String, @JvmField val version: Long) :
    FileDownloadTask("http://appdata.weatherapp.example/" + path + "?v=" + version, LocalFile(File(Platform.getContext().cacheDir, "appdata/$version/$path")))
