/*
 * Turns a launch Intent into window settings held in the inherited fields: label takes a location
 * id, title a local uri to open, startTime and endTime the date and time extras, and visible the
 * live flag. The location comes from the locationId extra first. Failing that, VIEW data is read
 * as JSON with geoname_id, and then as a weather URL's location_id query parameter. Other VIEW
 * data that is not a web or local-file path is handled as a file or content uri to open.
 * Notification categories then send analytics and may map the location to #home, and enabled is
 * worked out last from everything set before it.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import rs.core.file.FileSaver
import rs.core.service.Analytics
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.json.JsonUtil
import yo.core.location.GeoIds
import yo.lib.mp.model.YoModel
import yo.lib.mp.storage.StorageInfoReader
import yo.lib.mp.window.WindowBase

class ActivityIntentParser: WindowBase() {
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        var action = intent.action
        var location = intent.dataString
        var locationId = intent.getStringExtra("locationId")
        this.label = locationId
        // The extra must be a "#" alias or a "gn:" id; anything else fails this check with an
        // IllegalStateException before the intent data is looked at.
        check(!(locationId != null && !locationId.startsWith("#") && !locationId.startsWith("gn:"))) { "gn missing, id=${locationId}" }
        var geonameJson: JSONObject? = null
        if ("android.intent.action.VIEW" == action && location != null && location != "error") {
            if (locationId == null) {
                try {
                    // Data that isn't JSON, such as a URL, throws JSONException here and leaves
                    // geonameJson null, so the URL check and the file-opening path below still
                    // run.
                    var json = JSONObject(location)
                    geonameJson = json
                    locationId = JsonUtil.optString(json, "geoname_id")
                    this.label = locationId
                    if (locationId != null && !locationId.startsWith("gn:")) {
                        this.label = GeoIds.normalizeId(locationId)
                    }
                } catch (exception: JSONException) {
                    geonameJson = null
                }
                if (this.label == null && location.indexOf("http://") != -1) {
                    var uri = Uri.parse(location)
                    if (weatherUrlPattern.matcher(location).matches()) {
                        locationId = uri.getQueryParameter("location_id")
                        this.label = locationId
                        if (locationId != null && !locationId.startsWith("gn:")) {
                            throw IllegalStateException("gn missing, id=${locationId}".toString())
                        }
                    }
                }
            }
            if (geonameJson == null) {
                // Web URLs and local files only supply a location id, so they leave the
                // file-opening path even when label stayed null.
                if (location.startsWith("http://") || location.startsWith("https://") || FileSaver.isLocalFile(location)) {
                    location = null
                }
                if (location != null) {
                    AppLog.logFormattedTagged("YoActivityInput", "parse: view %s", location)
                    var nonlocalDataUri = checkNotNull(intent.getData())
                    var scheme = nonlocalDataUri.getScheme()
                    if (scheme != null && scheme.startsWith("file")) {
                        openLocalUri(nonlocalDataUri.toString())
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        // The info is read before the name test, so it is fetched for every
                        // content uri, including .yla names that then open without using it.
                        var info = StorageInfoReader.getInfoSafe(nonlocalDataUri.toString())
                        // A .yla name opens at once. Otherwise an unreadable uri records null and
                        // aborts with YoActivityInputException, and a readable one opens only if
                        // it is an image or yla, so other kinds are left unopened.
                        if (nonlocalDataUri.getLastPathSegment() != null && nonlocalDataUri.getLastPathSegment().endsWith(".yla")) {
                            openLocalUri(nonlocalDataUri.toString())
                        } else if (info == null) {
                            openLocalUri(null)
                            throw YoActivityInputException("Can not open uri")
                        } else if (info.image || info.yla) {
                            openLocalUri(nonlocalDataUri.toString())
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification") || intent.hasCategory("alert_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.sendEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.sendEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                Analytics.sendEvent("alert_notification_app_opened", null)
                this.label = "#home"
            }
            // Opening from a notification with the home location's own id rewrites it to the #home
            // alias, which the enabled test below accepts.
            if (this.label != null && this.label == YoModel.locationManager.homeId) {
                this.label = "#home"
            }
        }
        this.startTime = TimeUtil.parseDate(intent.getStringExtra("date"))
        this.endTime = TimeUtil.parseTime(intent.getStringExtra("time"))
        this.visible = intent.getBooleanExtra("live", false)
        // MAIN counts as no action, so a launcher start can still be a plain launch; any uri
        // passed to openLocalUri has set title, which rules that out.
        if ("android.intent.action.MAIN" == action) {
            action = null
        }
        // A plain launch: home (or no) location, no date/time, no origin
        this.enabled = action == null && (this.label == null || this.label == "#home") && TimeUtil.isUnset(this.endTime) && TimeUtil.isUnset(this.startTime) && this.title == null && intent.getStringExtra("origin") == null
    }

    /**
     * Records the local landscape or photo uri the intent asks to open; null when it can't be read.
     */
    private fun openLocalUri(uri: String?) {
        title = uri
    }

    companion object {
        /**
         * Matches any http URL on any host whose path begins with /weather; the query string falls
         * into the second group.
         */
        private val weatherUrlPattern: Pattern = Pattern.compile("http://([^/]+)/weather(.*)", 2)
    }
}
