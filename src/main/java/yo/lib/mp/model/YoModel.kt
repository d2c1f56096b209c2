/*
 * Holds the app-wide model singletons and wires their lifecycle. On first access, the init block
 * hangs the licence node and the option groups under the options root, so their JSON is read and
 * written with the options. The host then runs loadTask, whose doFinish calls the licence,
 * landscape and remote-config after-load hooks only on success. Afterwards the host calls start(),
 * which starts the managers once.
 */
package yo.lib.mp.model

import rs.core.system.PreferenceStore
import rs.core.task.CompositeTask
import rs.core.task.TaskGate
import yo.core.AppBuild
import yo.core.location.LocationManager2
import yo.core.location.LocationManagerLoadTask
import yo.core.options.OptionsManager
import yo.core.options.OptionsNode
import yo.core.options.PrefsStore
import yo.core.options.DebugOptions2
import yo.core.server.ServerConfig
import yo.core.weather.CurrentWeather
import yo.lib.mp.model.ad.AdModel
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.BillingServiceFactory
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The app's model: locations, landscapes, licence and billing, ads, remote config and the
 * options. The host loads it through loadTask after the options, then calls start().
 */
object YoModel {
    @JvmStatic
    lateinit var remoteConfig: YoRemoteConfig

    @JvmStatic
    var haveRemoteConfig = false

    @JvmStatic
    val licenseManager = LicenseManager()

    @JvmStatic
    val billingModel = BillingModel()

    @JvmStatic
    val billingController = BillingController()

    @JvmStatic
    var billingServiceFactory: BillingServiceFactory? = null

    /**
     * Creating the location manager also hands it to AppBuild, so code that only sees AppBuild
     * reaches this same instance.
     */
    @JvmStatic
    val locationManager: LocationManager2 = LocationManager2().also { AppBuild.locationManager = it }

    @JvmStatic
    val landscapeManager = LandscapeManager()

    @JvmField
    val ad = AdModel()

    @JvmStatic
    val showcaseRepo = LandscapeShowcaseRepository()

    @JvmStatic
    val appdataRepo = AppdataRepository()

    @JvmStatic
    val saveWatcher = SaveWatcher()

    @JvmStatic
    val radar = YoRadar()

    @JvmStatic
    var debugWeather: CurrentWeather? = null

    @JvmStatic
    var debugSeasonId: String? = null

    /**
     * Read through AppBuild on each access rather than stored here.
     */
    @JvmStatic
    val options: OptionsManager
        get() = AppBuild.optionsManager()

    @JvmStatic
    val settings: PreferenceStore
        get() = AppBuild.preferenceStore()

    /**
     * Loads the locations and the landscapes; runs after the options are loaded.
     */
    @JvmStatic
    val loadTask: CompositeTask = LoadTask()

    private var started = false

    /**
     * The licence state lives in the options, under "license".
     */
    private val licenseNode = object : OptionsNode("license") {
        // The licence manager reads its state from the options' license object and writes it back
        // into the parent map on save.
        override fun doReadJson(json: JsonObject?) {
            licenseManager.readJson(json)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            licenseManager.writeJson(parent)
        }
    }

    init {
        val root = OptionsManager.getRootNode()
        root.addChild(licenseNode)
        root.addChild(DebugOptions)
        root.addChild(UiOptions)
        root.addChild(SoundOptions)
        root.addChild(GameOptions)
        root.addChild(EggHuntOptions)
        root.addChild(UserWeatherOptions)
        // Each licence change invalidates the license node.
        licenseManager.onChange.subscribe { licenseNode.invalidate() }
    }

    /**
     * Each call makes a new gate over the same shared loadTask.
     */
    @JvmStatic
    fun buildAsyncAccess(): TaskGate = TaskGate(loadTask)

    @JvmStatic
    fun start() {
        // Repeated calls return at once, so each manager is started only once.
        if (started) return
        started = true
        locationManager.start()
        landscapeManager.start()
        // Unpaid until the store reports a purchase.
        licenseManager.billingModel = billingModel
        licenseManager.start()
        // The billing controller starts only when the build has billing and the host has set a
        // service factory before start().
        if (AppBuild.hasBilling() && billingServiceFactory != null) {
            billingController.start()
        }
        // remoteConfig is lateinit, so haveRemoteConfig guards every use of it.
        if (haveRemoteConfig) remoteConfig.start()
    }

    private class LoadTask : CompositeTask() {
        override fun doInit() {
            name = "YoModel.LoadTask"
            // The main server is the debug server name when one is set, else "android1", with an
            // empty client id when none is stored; the location server is always "android1".
            ServerConfig.init(DebugOptions2.yoserverName ?: DEFAULT_SERVER_NAME, PrefsStore.getClientId() ?: "")
            ServerConfig.locationServerName = DEFAULT_SERVER_NAME
            add(LocationManagerLoadTask(locationManager))
            addOrNot(landscapeManager.loadTask)
        }

        override fun doFinish(e: rs.core.task.TaskEvent) {
            // Without success, none of the after-load hooks run.
            if (!isSuccess) return
            licenseManager.afterOptionsLoaded()
            landscapeManager.afterYoModelLoaded()
            if (haveRemoteConfig) remoteConfig.afterYoModelLoaded()
        }
    }

    /**
     * The server name the debug menu falls back to.
     */
    private const val DEFAULT_SERVER_NAME = "android1"
}
