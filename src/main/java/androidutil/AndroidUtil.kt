package androidutil

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.widget.Toast
import device.DeviceFlags

object AndroidUtil {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isPackageInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic fun isTv() = DeviceFlags.isTv

    /** Opens the system's page of this app. */
    @JvmStatic
    fun createAppSettingsIntent(context: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
}

object IntentUtil {
    /** Extra of an intent that asks to show the weather live (now). */
    const val EXTRA_LIVE = "live"

    @JvmStatic
    fun createSpeechIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

    @JvmStatic fun isLiveIntent(intent: Intent?) = intent?.getBooleanExtra(EXTRA_LIVE, false) == true
}

object BundleUtil {
    /** A Bundle with the map's values (strings, numbers, booleans; others as text). */
    @JvmStatic
    fun toBundle(map: Map<String, *>): Bundle {
        val b = Bundle()
        for ((k, v) in map) when (v) {
            null -> b.putString(k, null)
            is String -> b.putString(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            is Boolean -> b.putBoolean(k, v)
            is Float -> b.putFloat(k, v)
            is Double -> b.putDouble(k, v)
            else -> b.putString(k, v.toString())
        }
        return b
    }
}

object ToastUtil {
    /** A toast length from a duration in ms (or a Toast.LENGTH_ constant). */
    @JvmStatic
    fun toDuration(duration: Int) = if (duration == Toast.LENGTH_LONG || duration >= 3000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}

object ThemeUtil {
    @JvmStatic
    fun isNightMode(config: Configuration) = config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
