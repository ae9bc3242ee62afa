package report

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import locale.RtlConfig
import options.WeatherReportOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

/** Lets the user report the weather they see; [weatherSent] tells whether they did before it closed. */
class ReportWeatherDialog : DialogFragment() {
    @JvmField
    var onDismissListener: DialogInterface.OnDismissListener? = null
    @JvmField
    var weatherSent = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ids = UserWeather.DESCRIPTIONS.keys.toList()
        val labels = ids.map { RtlConfig.get(UserWeather.DESCRIPTIONS[it]) }.toTypedArray()
        return AlertDialog.Builder(requireActivity())
            .setTitle(RtlConfig.get("What is the weather like?"))
            .setItems(labels) { _, which -> send(ids[which]) }
            .setNegativeButton(RtlConfig.get("Cancel"), null)
            .create()
    }

    private fun send(weatherId: String) {
        val weather = WeatherManager.userWeather
        weather.weatherId = weatherId
        weather.reportTime = System.currentTimeMillis()
        weatherSent = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
        // Counted once the listener has chosen its text by the count so far (the first report is thanked).
        if (weatherSent) WeatherReportOptions.instance.incrementReportCount()
    }
}
