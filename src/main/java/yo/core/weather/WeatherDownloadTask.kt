/*
 * Downloads weather JSON for one WeatherRequest. The constructor creates an optional NetTask
 * tracker, copies fromCache into manual and composes the URL. On finish, the base task completes,
 * checkJson validates the payload if there is no error and the task was not cancelled,
 * WeatherManager is told, and the tracker is finished with the final success and error. Because
 * checkJson runs before the last two steps, both see any error it sets.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.net.NetTask
import rs.core.service.CrashReporter
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.RandomUtil
import yo.core.server.ServerConfig

class WeatherDownloadTask(val request: WeatherRequest) : JsonRequestTask() {
    private val netRequest: NetTask?
    private val logTag = "WeatherDownloadTask@${hashCode()}"

    companion object {

        /**
         * Builds the query in a fixed order: request, location, provider, station, request params,
         * server params, version, background, citem, format, manual, client id. For example,
         * requestId "current" with location "x" starts as "<server
         * path>?request=current&location=x".
         */
        private fun composeUrl(request: WeatherRequest, taskName: String?): String {
            // The bare "gn:" id is only reported; the URL is still built with it.
            if (request.resolvedId == "gn:") {
                CrashReporter.setString("locationId", request.resolvedId)
                CrashReporter.recordException(IllegalArgumentException("unexpected locationId"))
            }
            var path = ServerConfig.buildServerPath(taskName) + "?"
            path += "request=" + request.requestId
            path += "&location=" + request.resolvedId

            if (request.customUrl != null) {
                path += "&provider=" + request.customUrl
                // A forecast request with the nowcasting provider is rejected by throwing.
                if (request.requestId == "forecast" && request.customUrl == "foreca-nowcasting") throw IllegalStateException("nowcasting in forecast request")
            }


            if (request.stationId != null) {
                path += "&station=" + request.stationId
            }


            // The params go through a HashMap, so their order in the URL is not guaranteed.
            val map = HashMap<String, String>()
            map.putAll(request.params)
            if (request.ignoreServerCache) {
                map["force_update"] = "true"
            }

            // A fresh random no_cache value makes each valid request's URL unique.
            if (request.isValid) {
                map["no_cache"] = RandomUtil.generateId()
            }

            for (entry in map.entries) {
                path += "&" + entry.key + "=" + entry.value
            }

            // A null server parameter value is appended as a bare key.
            val params = ServerConfig.requestParams
            for (key in params.keys) {
                val value = params[key]
                path += if (value != null) {
                    "&$key=$value"
                } else {
                    "&$key"
                }
            }


            // Version 0 is omitted from the URL, yet it is below 4, so it still gets the
            // output=json&format=2 suffix.
            val version = ServerConfig.version
            if (version != 0) {
                path += "&version=" + version
            }


            if (request.forceLoad) {
                path += "&background"
            }


            if (request.clientItem != null) {
                path += "&citem=" + request.clientItem
            }

            if (version < 4) {
                path += "&output=json&format=2"
            }

            if (request.fromCache) {
                path += "&manual"
            }

            // Appended as is; no separator is added here.
            path += ServerConfig.clientIdParam
            return path
        }
    }

    init {
        this.netRequest = NetTask.factory?.create("WeatherDownloadTask, request=" + request)
        this.manual = request.fromCache

        val taskName = this.netRequest?.getTaskName()
        // Fails with IllegalStateException if the task name contains "#".
        check(taskName == null || !taskName.contains("#"))

        this.url = composeUrl(request, taskName)
    }

    override fun doFinish(event: TaskEvent) {
        log("doFinish()")
        super.doFinish(event)
        if (error == null && !isCancelled) checkJson()
        WeatherManager.onWeatherLoaded(this)
        this.netRequest?.finish(this.isSuccess, this.error)
    }

    /**
     * Only validates the payload, once it is parsed. A non-object or an unparsable
     * weather/updateTime sets the task's error. With CoreConfig.throwOnError, the missing time
     * throws instead.
     */
    private fun checkJson() {
        log("checkJson()")
        val json = checkNotNull(this.getJson())
        if (json !is JsonObject) {
            CrashReporter.recordException(IllegalStateException("Not a json object"))
            error = RsError("error", LocalizedStrings.translate("Error"), "Not a json object")
            return
        }
        // Reads the string at weather → updateTime → value; the payload fails when that value does
        // not parse to a time.
        val updateString = JsonUtil.getString(JsonUtil.findObject(JsonUtil.findObject(json.jsonObject, "weather"), "updateTime"), "value")
        val time = TimeUtil.parseTime(updateString)
        if (TimeUtil.isNaN(time)) {
            CrashReporter.setString("updateTimeString", updateString)
            CrashReporter.setString("url", this.url)
            val e = IllegalStateException("updateTime missing")
            if (CoreConfig.throwOnError) throw e
            CrashReporter.recordException(e)
            error = RsError("error", LocalizedStrings.translate("Update error"))
            return
        }
    }

    /**
     * WeatherManager is notified before the base task starts.
     */
    override fun doStart() {
        log("doStart(), url=" + this.url)
        WeatherManager.onRequestFinished(this)
        super.doStart()
    }

    /**
     * Empty override, so every log call in the class is silent.
     */
    override fun log(message: String) {
    }
}
