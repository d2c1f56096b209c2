package yo.host.ui.weather

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import rs.core.locale.LocalizedStrings
import yo.core.location.LocationInfos
import yo.core.weather.UserWeatherReport
import yo.core.weather.WeatherManager
import yo.host.worker.ObservedWeather
import yo.host.worker.ReportWeatherWorker
import yo.lib.mp.model.YoModel

/**
 * Lets the user tell the weather seen outside at the selected location. A pick is queued for the
 * server (ReportWeatherWorker, held for an hour), remembered as WeatherManager's reported weather;
 * isWeatherSent then tells the owner to thank the user.
 */
class ReportWeatherDialog : DialogFragment() {
    var onDismissListener: DialogInterface.OnDismissListener? = null
    var isWeatherSent = false
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = IDS.map { UserWeatherReport.getText(it) ?: it }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(LocalizedStrings.translate("Report Weather"))
            .setItems(labels) { _, which -> send(IDS[which]) }
            .setNegativeButton(LocalizedStrings.translate("Cancel"), null)
            .create()
    }

    private fun send(id: String) {
        val locationManager = YoModel.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val observed = ObservedWeather()
        observed.weather = id
        observed.locationId = locationId
        observed.utcObserved = System.currentTimeMillis()
        observed.holdForMillis = HOLD_FOR_MS
        LocationInfos.find(locationId)?.coordinates?.let {
            observed.latitude = it.latitude
            observed.longitude = it.longitude
        }
        ReportWeatherWorker.enqueue(requireContext().applicationContext, observed)
        WeatherManager.reportedWeatherId = id
        isWeatherSent = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    companion object {
        private const val HOLD_FOR_MS = 60 * 60 * 1000L

        /** The weather a user can report, as UserWeatherReport names them. */
        private val IDS = arrayOf("clear", "partlyCloudy", "overcast", "rain", "thunderstorm", "snowAndRain", "snow")
    }
}
