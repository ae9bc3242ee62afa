package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** The app's home-screen widgets: which are placed, and asking them to redraw. */
object WidgetUpdater {
    private fun placed(context: Context): List<Pair<AppWidgetProviderInfo, IntArray>> {
        val manager = AppWidgetManager.getInstance(context) ?: return emptyList()
        return manager.installedProviders.filter { it.provider.packageName == context.packageName }
            .map { it to manager.getAppWidgetIds(it.provider) }.filter { it.second.isNotEmpty() }
    }

    /** A widget provider of this app with at least one widget on the home screen, or null. */
    @JvmStatic
    fun findPlaced(context: Context): AppWidgetProviderInfo? = placed(context).firstOrNull()?.first

    @JvmStatic
    fun updateAll(context: Context) {
        for ((info, ids) in placed(context)) {
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, info.provider.className))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }
    }
}
