/*
 * Creates the app's service implementations: Firebase analytics and crash logging, in-app review,
 * the server backend, a platform provider, a map presenter factory, the system service and an
 * activity bridge. Each call builds a new instance. Every create method shown returns an object,
 * even where its return type allows null.
 */
package app.core

import android.app.Activity
import android.content.Context
import backend.Backend
import basic.BasicPlatform
import bridge.ActivityBridge
import rating.ReviewRequester
import core.SystemService
import geo.PlatformProvider
import app.presenter.ActivityPresenterFactory
import reporting.AnalyticsService
import reporting.CrashLogger
import review.InAppReview
import server.ServerBackend
import services.ServicesPlatform
import system.AndroidSystemService
import app.mvp.PresenterBase
import yo.host.map.YoGoogleMap

class ServiceFactory {

    fun createAnalyticsTracker(): AnalyticsService? {
        return AnalyticsTracker()
    }

    fun createRemoteService(): ReviewRequester? {
        return InAppReview()
    }

    fun createBackend(): Backend {
        return ServerBackend()
    }

    fun createCrashlyticsLogger(): CrashLogger? {
        return CrashlyticsLogger()
    }

    fun createPlatformProvider(context: Context, id: String?): PlatformProvider? {
        // Only the id "pure_android" selects BasicPlatform; any other id, null included, gets
        // ServicesPlatform.
        return if ("pure_android" == id) BasicPlatform(context) else ServicesPlatform(context)
    }

    /**
     * Creates the factory for the map presenter.
     */
    @Suppress("RedundantNullableReturnType")
    fun createMapFactory(): ActivityPresenterFactory? {
        // The factory builds a new map presenter each time it is asked for one, for the given
        // activity.
        return object : ActivityPresenterFactory {
            override fun create(activity: Activity): PresenterBase = YoGoogleMap(activity)
        }
    }

    fun createSystemProvider(): SystemService? {
        return AndroidSystemService()
    }

    fun createActivityBridge(activity: Activity): ActivityBridge? {
        return ActivityBridge(activity)
    }

    /** In-app updates through the store (its stand-in here). */
    fun getAppUpdater(): d6.AppUpdater =
        d6.AppUpdater(playcore.AppUpdateStandIn.createManager(platform.Platform.getContext()))
}
