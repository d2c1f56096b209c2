/*
 * Reacts to finished weather downloads once register has added its listener to WeatherManager. For
 * each task that succeeded, was not cancelled and has a download, a "current" result does three
 * things: it checks the server clock against the device, compares location digests so stale
 * location info is reloaded, and updates the home provider. A "forecast" result only updates the
 * home provider. Reloads go through the location manager's info loader; clock changes go to
 * TimeUtil, GeneralOptions and the app clock.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.math.roundToInt
import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.json.JsonUtil
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.location.CityLink
import yo.core.options.GeneralOptions

class WeatherEventHandler {
    /**
     * Weather download task finish listener.
     */
    private val listener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            // Every task sent on weatherTaskFinished is cast to WeatherLoadTask, so any other type
            // throws here.
            val weatherTask = task as WeatherLoadTask
            val request: WeatherRequest = weatherTask.request

            // Tasks that failed, were cancelled or have no download are ignored.
            if (weatherTask.error == null && (!weatherTask.isCancelled)) {
                val download = weatherTask.downloadTask
                if (download != null) {
                    if ("current" == request.getRequestId()) {
                        onCurrentLoaded(download)
                    }

                    if ("forecast" == request.getRequestId()) {
                        onForecastLoaded(download)
                    }
                }
            }
        }
    }

    fun register() {
        WeatherManager.weatherTaskFinished.add(listener)
    }

    private fun checkDigest(prefix: String, digest: String?) {
        // A null or empty digest means the server sent none, so nothing is compared; a differing
        // digest reloads that location's info.
        if (digest != null && ("" != digest)) {
            val info: CityLink = LocationInfos.get(prefix).serverInfo
            if (info.digest != digest) {
                p("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + info.digest)
                AppBuild.locationManager.getInfoLoader().load(prefix, "newDigestReceivedWithWeather")
            }
        }
    }

    private fun handleCurrentWeatherLoaded(download: WeatherDownloadTask) {
        val json = download.json
        var jsonObject: JsonObject? = null
        if (json != null) {
            jsonObject = json.jsonObject
        }
        // Throws if the download carries no JSON object.
        checkNotNull(jsonObject)

        val request = download.request
        val resolvedId = request.getResolvedId()

        val info = LocationInfos.find(resolvedId)
        // With no location info there is no stored digest to compare, so the info is loaded and
        // both digest checks are skipped.
        if (info == null) {
            CrashReporter.setString("abstractId", request.getAbstractId())
            CrashReporter.setString("resolvedId", resolvedId)
            CrashReporter.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            AppBuild.locationManager.getInfoLoader().load(resolvedId, "checkDigestChange")
            return
        }

        val serverInfo = info.serverInfo

        checkDigest(
            resolvedId, JsonUtil.getString(
                JsonUtil.getObject(JsonUtil.getObject(jsonObject, "location"), "digest"),
                "value"
            )
        )

        // Only locations that point to a city also check the city digest; when the server omits
        // it, the city info is reported and reloaded anyway.
        if (serverInfo.cityId != null) {
            val cityId = serverInfo.cityId
                ?: throw IllegalStateException("cityId missing")

            val cityDigest = JsonUtil.getString(
                JsonUtil.getObject(JsonUtil.getObject(jsonObject, "location"), "cityDigest"),
                "value"
            )
            if (cityDigest != null) {
                checkDigest(cityId, cityDigest)
                return
            }

            CrashReporter.setString("cityId", cityId)
            CrashReporter.setString("resolvedId", resolvedId)
            CrashReporter.setString("version", DeviceInfo.getVersionName())
            CrashReporter.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            AppBuild.locationManager.getInfoLoader().load(cityId, "checkDigestChange")
        }
    }

    private fun onCurrentLoaded(download: WeatherDownloadTask) {
        // The clock check runs first, so digest handling and the provider update come after any
        // change to the GMT correction.
        checkServerTime(download)

        handleCurrentWeatherLoaded(download)

        updateFirstHome("current", download)
    }

    private fun onForecastLoaded(download: WeatherDownloadTask) {
        updateFirstHome("forecast", download)
    }

    private fun updateFirstHome(requestId: String, download: WeatherDownloadTask) {
        val locationManager = AppBuild.locationManager
        // With no home location there is no provider to update.
        locationManager.home ?: return

        val homeId = locationManager.homeId
        // This home id is reported and skipped.
        if ("2640729" == homeId) {
            CrashReporter.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        // Only results for the home location update the provider.
        if (download.request.getResolvedId() == homeId) {
            var provider =
                WeatherManager.externalProvider

            // The external provider is used when present; otherwise it is the provider found for
            // the home id.
            if (provider == null) {
                provider =
                    WeatherManager.findProvider(homeId)
            }

            if (provider != null) {
                val firstHomeId = provider.firstHomeId
                // The provider follows only the home it was first set up for; any other home
                // leaves it unchanged.
                if (homeId != firstHomeId) {
                    p("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId)
                    return
                }

                var serverProviderId: String? = LocationInfos.get(
                    homeId
                )
                    .serverInfo.providerFor(requestId)

                // A server choice equal to the default is stored as null rather than as the
                // default id.
                if (WeatherManager.getDefaultProviderFor(requestId) == serverProviderId) {
                    p("serverProviderId is the default one, serverProviderId reset to null")
                    serverProviderId = null
                }

                provider.setProviderId(requestId, serverProviderId)

                // Listeners are notified even when the stored id did not change.
                WeatherManager.onProviderChanged()
            }
        }
    }

    private fun checkServerTime(download: WeatherDownloadTask) {
        App.getThreadController().assertThread()
        // Failed downloads leave the correction untouched.
        if (download.isSuccess) {
            val json = download.json
            var jsonObject: JsonObject? = null
            if (json != null) {
                jsonObject = json.jsonObject
            }
            checkNotNull(jsonObject)
            App.getThreadController().assertThread()

            val localGmt = App.currentTimeMillis()
            val serverGmt = TimeUtil.parseTime(
                JsonUtil.getString(
                    jsonObject,
                    "serverTime"
                )
            )
            // An unparseable serverTime is reported along with the full JSON, and the correction
            // stays as it was.
            if (TimeUtil.isNaN(serverGmt)) {
                CrashReporter.setString("json", JsonUtil.stringify(jsonObject))
                CrashReporter.recordException(IllegalStateException("serverTime is NaN"))
                return
            }

            // Difference in whole minutes, rounded to 30 minutes.
            val updatedGmtCorrection =
                ((Math.floor(serverGmt / (60 * 1000).toDouble()).toLong() - Math.floor(
                    localGmt / (60 * 1000).toDouble()
                ).toLong()).toInt() / 30.0f).roundToInt() * 30

            // Only a change in the rounded value is logged and applied, to TimeUtil, the saved
            // option and the clock's listeners.
            if (TimeUtil.getGmtCorrectionMinutes() != updatedGmtCorrection) {
                severe(
                    "Significant GMT difference between this computer and WeatherApp server." +
                            "\ndelta: " + updatedGmtCorrection + " min" +
                            ", gmt correction: " + updatedGmtCorrection + " min" +
                            "\nserverGmt=" + serverGmt + "\nlocalGmt=" + localGmt
                )

                TimeUtil.setGmtCorrectionMinutes(updatedGmtCorrection)
                GeneralOptions.gmtCorrectionMinutes = updatedGmtCorrection
                AppBuild.clock.notifyChanged()
            }
        }
    }
}
