package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask
import rs.core.time.TimeUtil

/**
 * What the app keeps about one landscape, by id: its manifest once read, the server's info, and
 * the user's state of it (new, liked, opened, its trial days). Stored as a row of the landscape
 * table; apply() announces a change and queues the row for writing.
 */
class LandscapeInfo(val id: String) {
    private var _manifest: LandscapeManifest? = null

    val manifest: LandscapeManifest
        @JvmName("manifestProperty") get() = _manifest ?: throw IllegalStateException("manifest missing, id=$id")

    val hasManifest: Boolean
        get() = _manifest != null

    fun getManifest(): LandscapeManifest = manifest

    fun getDefaultView(): LandscapeViewInfo = manifest.defaultView

    fun setManifest(value: LandscapeManifest?) {
        _manifest = value
        value?.views?.forEach { it.landscapeInfo = this }
    }

    var serverInfo: ServerLandscapeInfo? = null

    var isNew = false
    var isNotified = false
    /**
     * The user's vote: LIKE, DISLIKE, or 0 for none.
     */
    var likeStatus = 0
    var isReloadPending = false
    var timestamp: Long? = null
    var filesExpirationGmt = 0L

    /**
     * Trial days left for a premium landscape on the free licence; 0 locks it.
     */
    var trialDaysCounter = DEFAULT_TRIAL_DAYS
    var isTrialDayNotificationPending = false
    private var trialTimestamp = 0L
    @set:JvmName("rewardedTrialProperty")
    var isRewardedTrial = false
    var openCounter = 0L
    var serverVersionCheckTimestamp = 0L

    /**
     * Where the landscape's files are on this device, when they are local (the folder or .yla file
     * its file id names); a server landscape's are in its cache folder, which its files are
     * downloaded to.
     */
    var localPath: String? = null
        get() = field ?: if (isRemote(id)) LandscapeServer.getLandscapeDirForRemoteLandscape(id).path
            else if (isLocal(id)) id.removePrefix("file://") else null

    /**
     * Per-orientation view settings (1 portrait, 2 landscape) as the user adjusted them.
     */
    private val orientationInfos = HashMap<Int, OrientationInfo>()

    private var custom: JsonObject? = null
    private var views: JsonObject? = null

    private var delta: LandscapeInfoDelta? = null

    /** Removes the listener that the last sync left on the main info's onChange. */
    private var releaseMain: (() -> Unit)? = null

    /**
     * Fires on apply() with the LandscapeInfoDelta requested since the last one.
     */
    @JvmField
    val onChange = FunctionSignal<DeltaEvent>()

    val isNative: Boolean
        get() = isNative(id)

    val isPremium: Boolean
        get() = serverInfo?.isPremium ?: (_manifest?.isPremium ?: false)

    val isContentUri: Boolean
        get() = isContentUrl(id)

    fun isPhoto(): Boolean = !isNative

    /**
     * Trial days are left (a locked premium landscape has none).
     */
    val isTrialMode: Boolean
        get() = trialDaysCounter != 0

    val isLiked: Boolean
        get() = likeStatus == LIKE

    /**
     * Records the user's like once the server took it; apply() stores it.
     */
    fun like() {
        likeStatus = LIKE
    }

    fun disLike() {
        likeStatus = DISLIKE
    }

    /**
     * Marks every field as changed in the delta that the next apply() announces.
     */
    fun invalidateAll() {
        requestDelta().all = true
    }

    fun getTrialTimestamp(): Long = trialTimestamp

    fun setTrialTimestamp(value: Long) {
        trialTimestamp = value
    }

    fun setRewardedTrial(value: Boolean) {
        isRewardedTrial = value
    }

    fun setRedownloadPending(value: Boolean) {
        isReloadPending = value
    }

    /**
     * The user's settings for the orientation (1 portrait, 2 landscape), made on first use.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo() }

    /**
     * The info the collection holds under this id, of which this may be a copy.
     */
    val mainInfo: LandscapeInfo
        get() = LandscapeInfoCollection.get(id)

    fun isMainInfoAvailable(): Boolean = LandscapeInfoCollection.has(id)

    /**
     * Brings this copy up to the main info: loads the main info's manifest when it has none (on the
     * main thread, which the collection and the server's requests belong to), then takes over its
     * manifest (the same object, so edits reach the main info) and state. Each later
     * change of the main info is taken over again and fired on this copy's onChange, on the thread
     * that synced the copy (the GL thread's landscape reads it there), until the next sync or
     * release().
     */
    fun syncToMainInfo(): Task2 {
        val task = CompositeTask()
        if (!isMainInfoAvailable() || !mainInfo.hasManifest) task.add(ThreadSwitchTask(App.mainThread(), TaskBuilder { LandscapeManifestLoadTask(id) }), false, "successive")
        task.add(CallbackTask {
            val main = mainInfo
            assign(main)
            val thread = App.threadHost
            release()
            val listener: (DeltaEvent) -> Unit = { e -> thread.postTask { assign(main); onChange.fire(e) } }
            main.onChange.add(listener)
            releaseMain = { main.onChange.remove(listener) }
        }, false, "successive")
        return task
    }

    /**
     * Stops this copy following its main info (the landscape that read it is disposed).
     */
    fun release() {
        releaseMain?.invoke()
        releaseMain = null
    }

    private fun assign(main: LandscapeInfo) {
        _manifest = main._manifest
        serverInfo = main.serverInfo
        isNew = main.isNew
        isNotified = main.isNotified
        likeStatus = main.likeStatus
        isReloadPending = main.isReloadPending
        timestamp = main.timestamp
        filesExpirationGmt = main.filesExpirationGmt
        trialDaysCounter = main.trialDaysCounter
        isTrialDayNotificationPending = main.isTrialDayNotificationPending
        trialTimestamp = main.trialTimestamp
        isRewardedTrial = main.isRewardedTrial
        openCounter = main.openCounter
        serverVersionCheckTimestamp = main.serverVersionCheckTimestamp
        localPath = main.localPath
        orientationInfos.clear()
        orientationInfos.putAll(main.orientationInfos)
        custom = main.custom
        views = main.views
    }

    /**
     * The delta that the next apply() announces; marks made on it say what changed.
     */
    fun requestDelta(): LandscapeInfoDelta = delta ?: LandscapeInfoDelta().also { delta = it }

    fun setAttribute(key: String, value: JsonElement?) {
        val map = LinkedHashMap<String, JsonElement>(custom ?: JsonObject(emptyMap()))
        if (value == null) map.remove(key) else map[key] = value
        custom = JsonObject(map)
    }

    fun getAttribute(key: String): JsonElement? = custom?.get(key)

    /** The custom attributes together (a scene's own settings), null when none was set. */
    val customJson: JsonObject?
        get() = custom

    /** A custom on/off setting (a debug overlay such as show_actor_trace); false when unset. */
    fun getBoolean(key: String): Boolean = JsonUtil.getBoolean(custom, key)

    /**
     * A moment that a landscape's scene recorded under [key] (the village's milk bowl, snowman,
     * stretch day); 0 (no time) when none is kept.
     */
    fun getTimestamp(key: String): Long = (getAttribute(key) as? JsonPrimitive)?.longOrNull ?: 0L

    /** Records now (GMT) under [key] and writes the row. */
    fun setGmtTimestamp(key: String) {
        setAttribute(key, JsonPrimitive(TimeUtil.now()))
        apply()
    }

    fun resetTimestamp(key: String) {
        setAttribute(key, null)
        apply()
    }

    /**
     * Announces the change and writes the row.
     */
    fun apply() {
        val d = delta ?: LandscapeInfoDelta().also { it.all = true }
        delta = null
        onChange.fire(DeltaEvent(Event.CHANGE, d))
        LandscapeInfoCollection.onInfoChanged(this)
    }

    internal fun readRow(row: yo.sqldelight.Landscape) {
        isNew = row.isNew != 0L
        isNotified = row.isNotified != 0L
        likeStatus = row.likeStatus.toInt()
        isReloadPending = row.isReloadPending != 0L
        timestamp = row.timestamp
        row.portraitInfo?.let { getOrientationInfo(PORTRAIT).readJson(JsonUtil.parse(it) as? JsonObject) }
        row.landscapeInfo?.let { getOrientationInfo(LANDSCAPE).readJson(JsonUtil.parse(it) as? JsonObject) }
        filesExpirationGmt = row.filesExpirationGmt
        trialDaysCounter = row.trialDaysCounter.toInt()
        isTrialDayNotificationPending = row.isTrialDayNotificationPending != 0L
        trialTimestamp = row.trialTimestamp
        serverInfo = row.serverJson?.let { ServerLandscapeInfo.fromServerJson(JsonUtil.parse(it) as? JsonObject) }
        views = row.viewsJson?.let { JsonUtil.parse(it) as? JsonObject }
        custom = row.customJson?.let { JsonUtil.parse(it) as? JsonObject }
        isRewardedTrial = row.isRewardedTrial != 0L
        openCounter = row.openCounter
        serverVersionCheckTimestamp = row.serverVersionCheckTimestamp
    }

    internal fun toRow(): yo.sqldelight.Landscape = yo.sqldelight.Landscape(
        id,
        if (isNew) 1 else 0,
        if (isNotified) 1 else 0,
        likeStatus.toLong(),
        if (isReloadPending) 1 else 0,
        timestamp ?: TimeUtil.gmtNow(),
        orientationInfos[PORTRAIT]?.toJson()?.let { JsonUtil.toJson(it) },
        orientationInfos[LANDSCAPE]?.toJson()?.let { JsonUtil.toJson(it) },
        filesExpirationGmt,
        trialDaysCounter.toLong(),
        if (isTrialDayNotificationPending) 1 else 0,
        trialTimestamp,
        serverInfo?.let { JsonUtil.toJson(it.toJson()) },
        views?.let { JsonUtil.toJson(it) },
        custom?.let { JsonUtil.toJson(it) },
        if (isRewardedTrial) 1 else 0,
        openCounter,
        serverVersionCheckTimestamp,
    )

    override fun toString(): String = "LandscapeInfo(id=$id)"

    /**
     * The user's transform of the landscape in one orientation; null keeps the view's default.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        fun readJson(json: JsonObject?) {
            transform = JsonUtil.getObject(json, "transform")?.let { LandscapeTransform().apply { readJson(it) } }
        }

        fun toJson(): JsonObject? = transform?.let { JsonObject(mapOf("transform" to it.toJson())) }
    }

    companion object {
        /**
         * Trial days a premium landscape starts with.
         */
        const val DEFAULT_TRIAL_DAYS = 3

        const val LIKE = 1
        const val PORTRAIT = 1
        const val LANDSCAPE = 2
        const val DISLIKE = -1

        @JvmStatic
        fun isNative(id: String?): Boolean = id != null && NativeLandscapeIds.isNative(id)

        @JvmStatic
        fun isNative(info: LandscapeInfo?): Boolean = info != null && info.isNative

        @JvmStatic
        fun isRemote(id: String?): Boolean = id != null && LandscapeServer.isLandscapeUrl(id)

        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && (id.startsWith("file://") || id.startsWith("/"))

        /**
         * The id of a landscape in a folder or file of this device.
         */
        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(path: String): String = "file://$path"

        /**
         * The id of a landscape packed in one .yla file.
         */
        @JvmStatic
        fun isYlaUrl(id: String?): Boolean = id != null && id.endsWith(".yla")

        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        /**
         * The id in the form the app uses now: a landscape server url is rebuilt on the current
         * server from its short id, any other id stays as it is.
         */
        @JvmStatic
        fun normalizeId(id: String): String = if (isRemote(id)) LandscapeServer.resolvePhotoLandscapeId(id) else id
    }
}
