package shared

import app.presenter.ActivityPresenterFactory
import content.ContentUriProvider
import resources.ResourceCache

/** Host-wide settings and services, set once by the host at start, read by shared code. */
object HostSettings {
    @JvmField
    var activityBridgeFactory: ActivityBridgeFactory? = null
    @JvmField
    var uriResolver: UriResolver? = null
    @JvmField
    var fileProviderAuthority: String? = null
    @JvmField
    var scopedStorage = false
    @JvmField
    var contentUriProvider: ContentUriProvider? = null
    @JvmField
    var mapFactory: ActivityPresenterFactory? = null
    @JvmField
    var optionsStore: Any? = null
    @JvmField
    var resourceCache: ResourceCache? = null
    @JvmField
    var notificationUpdater: Any? = null
    /** Whether landscapes given as content:// ids may be opened directly. */
    @JvmField
    var allowContentLandscape = false
    /** Whether the photo editor runs as an app of its own: it then saves without asking for storage access. */
    @JvmField
    var isStandalone = false
    @JvmField
    val options = EditorOptions()

    @JvmStatic
    fun authority(): String = checkNotNull(fileProviderAuthority) { "fileProviderAuthority is not set" }
}
