package shortcut

import android.app.Application
import android.appwidget.AppWidgetProviderInfo
import androidx.core.content.pm.ShortcutManagerCompat
import widget.WidgetUpdater

/** The app's launcher shortcuts and widgets, redrawn when the theme (night mode) changes. */
class ShortcutManager(private val app: Application) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    /** Redraws the published shortcuts and the placed widgets. */
    fun refresh() {
        if (!isStarted) return
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        if (shortcuts.isNotEmpty()) ShortcutManagerCompat.updateShortcuts(app, shortcuts)
        WidgetUpdater.updateAll(app)
    }

    fun findWidget(): AppWidgetProviderInfo? = WidgetUpdater.findPlaced(app)
}
