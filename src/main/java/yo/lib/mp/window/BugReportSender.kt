/*
 * Builds bug-report text from device, build, location, weather and landscape state, then hands it
 * to the window's native UI, and for detailed reports to CrashReporter as well. Both public entry
 * points share the one-line subject from buildReportSubject. sendDetailedReport pairs it with the
 * long body from buildSystemInfo, and sendSupportReport pairs it with a short translated template.
 * Subclasses fill in platform text through getExtraInfo (added to the body) and getDebugInfo
 * (added to the subject). Both builders need an active location id in the window's scene model,
 * because checkNotNull throws without one.
 */
package yo.lib.mp.window

import rs.core.MpLogger
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.net.NetworkState
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.system.PreferenceStore
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.DpiFolders
import rs.lib.mp.system.DensityBucket
import yo.core.AppBuild
import yo.core.StoreCodes
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer

abstract class BugReportSender(private val window: YoWindow) {

    /**
     * The checks run in order, so an available device yields "A" even if the emulator flag is also
     * set. The result is placed directly before the OS release in the subject, with no space.
     */
    private fun getPlatformCode(): String {
        val deviceInfo = DeviceInfo
        if (deviceInfo.isAvailable) return "A"
        if (deviceInfo.isEmulator) return "iOS"
        return "?"
    }

    private fun buildSystemInfo(): String {
        val deviceInfo = DeviceInfo
        val model = YoModel
        val locationManager = model.locationManager
        val locationSelector = window.sceneModel.location
        // Throws IllegalStateException when no location is active, so a report can't be built
        // before a location is chosen.
        val locationId = checkNotNull(locationSelector.getActiveId())
        val info = LocationInfos.get(locationId)
        TimeUtil.toLocalTime(TimeUtil.now(), info.timeZone)
        val storeType = AppBuild.storeType
        val sdkInt = deviceInfo.sdkVersion
        val serverUrl = ServerConfig.buildServerUrl()
        val density = deviceInfo.density
        val dpi = deviceInfo.densityDpi
        val dpiId = DpiFolders.dpiLabel(DensityBucket.getBucket())
        val screenWidth = deviceInfo.getScreenWidth()
        val screenHeight = deviceInfo.getScreenHeight()
        val clientId = PrefsStore.getClientId()
        val s2 = """
            store=$storeType
            sdk_int=$sdkInt
            serverUrl=$serverUrl
            density=$density, dpi=$dpi, dpiId=$dpiId, screen: ${screenWidth}x${screenHeight}, clientId: $clientId
            """.trimIndent()
        // trimIndent drops the raw string's trailing newline, so clientItem follows the clientId
        // value on the same line.
        val clientTag = window.clientItem
        var s3 = s2 + clientTag + "\n"
        val extraInfo = getExtraInfo()
        s3 += extraInfo + "\n"
        // The log section is added only when MpLogger keeps its output in memory, and it passes a
        // limit of 100000 to buildLimitedLog.
        if (MpLogger.logToString) {
            s3 += "log...\n"
            s3 += MpLogger.buildLimitedLog(100000) + "\n"
        }
        s3 += "Settings...\n"
        // The preference dump and the options JSON are joined with no separator between them.
        s3 += PreferenceStore.dump()
        val options = model.options
        var json = options.toJson()
        s3 += JsonUtil.stringify(json)
        s3 += """
            LocationManager...
            ${locationManager.repository.serialize()}
            """.trimIndent()
        return s3 + "Locations...\n" + LocationInfos
    }

    private fun buildReportSubject(start: String): String {
        val deviceInfo = DeviceInfo
        val version = deviceInfo.getVersionName()
        val locationSelector = window.sceneModel.location
        // The selected id decides the weather providers and landscape below, while the active id
        // supplies the id, country and station written into the subject.
        val newLocation = checkNotNull(locationSelector.getSelectedId())
        val id = checkNotNull(locationSelector.getActiveId())
        val info = LocationInfos.get(id)
        val countryCode = info.serverInfo.countryId
        val model = YoModel
        val licenseManager = model.licenseManager
        // With start "X" and version "5.0", a paid unlimited subscription build gives "X 5.0us ",
        // and a free build gives "X 5.0f ".
        var s2 = start + " " + version
        s2 += if (AppBuild.isFree()) "f" else "u"
        if (licenseManager.isSubscriptionPowered() && licenseManager.isUnlimited) {
            s2 += "s"
        }
        s2 += " "
        // The manufacturer is left out for emulators; otherwise it joins the model with a comma,
        // as in "Maker,Model".
        if (!deviceInfo.isEmulator) {
            s2 += deviceInfo.manufacturer + ","
        }
        val model2 = deviceInfo.model
        val platform = getPlatformCode()
        val osRelease = deviceInfo.osRelease
        var s3 = s2 + model2 + " " + platform + osRelease + " " + id + " " + countryCode
        // " auto" marks that the active location is the current geo-location.
        if (model.locationManager.isGeoLocationEnabled && id == model.locationManager.geoLocation.locationId) {
            s3 += " auto"
        }
        val storeType = AppBuild.storeType
        val storeCode = StoreCodes.toCode(storeType)
        s3 += " " + storeCode
        val currentLocaleValue = LocalizedStrings.getCurrentLocaleValue()
        s3 += " " + currentLocaleValue
        val milestoneLeft = AppBuild.getRootDomain()
        s3 += " $milestoneLeft"
        val userRootDomain = PrefsStore.getUserRootDomain()
        // Only the presence of a user root domain is flagged; its value is not written.
        if (userRootDomain != null) {
            s3 += "(m)"
        }
        val isOffline = NetworkState.isOffline()
        var s4 = if (isOffline) "$s3 ilocked" else s3
        val locationManager = model.locationManager
        val currentProviderId = WeatherManager.findLocationProviderId(newLocation, "current")
        val forecastProviderId = WeatherManager.findLocationProviderId(newLocation, "forecast")
        var reportProvider: String? = null
        // A short provider token is used only when forecast is "foreca" and current is "foreca" or
        // "foreca-nowcasting"; any other pairing falls through to the generic form.
        if ("foreca" == forecastProviderId) {
            if ("foreca" == currentProviderId) {
                reportProvider = " foreca"
            } else if ("foreca-nowcasting" == currentProviderId) {
                reportProvider = " foreca-nowcasting"
            }
        }
        if (reportProvider == null) {
            reportProvider = ""
            // With current "x" and forecast "y", the subject gains " forecast=y current=x".
            if (currentProviderId != null) {
                reportProvider = " current=$currentProviderId"
            }
            // the forecast provider lands before the current one in the subject
            if (forecastProviderId != null) {
                s4 = "$s4 forecast=$forecastProviderId"
            }
        }
        s4 += reportProvider
        val stationInfo = info.stationInfo
        if (stationInfo != null) {
            s4 += " station=" + stationInfo.id
        }
        val host = AppBuild.getServerDomain()
        s4 = "$s4 s:$host"
        // The debug text is appended with no separator, so any spacing has to come from the
        // subclass's string.
        s4 += getDebugInfo()
        s4 += " n=" + PrefsStore.activitySessionCount
        val landscapeManager = model.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(newLocation)
        val s6 =
            landscapeManager.resolveLandscapeId(landscapeId)
        // A landscape token is written only when the location's landscape is not the default.
        // "#random" gives "#random/" plus the short id of the resolved landscape, a landscape URL
        // gives "#" plus its short id, and anything else gives the manifest name or "picture
        // landscape".
        val s7 =
            if (landscapeId != landscapeManager.defaultLandscapeId) {
                val s5 =
                    s4 + " " + if ("#random" == landscapeId) {
                        "#random/" + LandscapeServer.getShortId(s6)
                    } else if (LandscapeServer.isLandscapeUrl(s6)) {
                        "#" + LandscapeServer.getShortId(s6)
                    } else {
                        var manifest: LandscapeManifest? = null
                        val pic = LandscapeInfoCollection.getOrNull(s6)
                        if (pic != null) {
                            manifest = pic.getManifest()
                        }
                        // checkNotNull throws if a manifest is found but has no name.
                        if (manifest != null) checkNotNull(manifest.name) else "picture landscape"
                    }
                s5
            } else {
                s4
            }
        // When geo-location is on, its coordinates come last, as "lat,lon" formatted by
        // formatDouble.
        return if (!locationManager.isGeoLocationEnabled) s7 else {
            val geoSearch = locationManager.geoLocation
            "$s7 ${LocationManager2.formatDouble(geoSearch.latitude)},${LocationManager2.formatDouble(geoSearch.longitude)}"
        }
    }

    private fun getReportTemplate(): String {
        var s = LocalizedStrings.translate("YoWindow Weather") + "\n"
        s = s + LocalizedStrings.translate("What exactly went wrong?") + " " + LocalizedStrings.translate("We need a maximum of details.") + "\n"
        s = "$s\n"
        return s
    }

    fun sendDetailedReport() {
        val deviceInfo = DeviceInfo
        // The recipient's local part is picked by the same device checks, in the same order, as
        // getPlatformCode.
        var appName = if (deviceInfo.isAvailable) "android" else if (deviceInfo.isEmulator) "ios" else "support"
        appName += "@mail.example"
        val subject = buildReportSubject(deviceInfo.getOsName() + " detailed report")
        val body = buildSystemInfo()
        // The mail UI opens only on builds that support mail, but the crash-reporter steps below
        // run regardless.
        if (AppBuild.isMailSupported()) {
            window.nativeUi.checkPermission(appName, subject, body)
        }
        // Both keys are set before the synthetic exception is recorded, and the pending reports
        // are then sent, so the crash path carries the same subject as the mail.
        CrashReporter.setString("clientId", PrefsStore.getClientId())
        CrashReporter.setString("subject", subject)
        CrashReporter.recordException(IllegalStateException("report"))
        CrashReporter.sendUnsentReports()
    }

    fun sendSupportReport() {
        // The support report uses a translated prefix and the fill-in template, and it carries no
        // system info.
        val subject = buildReportSubject(LocalizedStrings.translate("YoWindow Report"))
        val body = getReportTemplate()
        window.nativeUi.checkPermission("support@mail.example", subject, body)
    }

    /**
     * Returned text is added to the body on its own line, after the client line.
     */
    protected abstract fun getExtraInfo(): String
    protected abstract fun getDebugInfo(): String
}
