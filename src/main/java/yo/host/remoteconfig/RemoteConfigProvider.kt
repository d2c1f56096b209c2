/*
 * Implements Preferences on top of Firebase Remote Config: all getters read from one lazily
 * created FirebaseRemoteConfig, and the two task factories return SetDefaultsTask and
 * FetchConfigTask, which use the same singleton instance. Fetched values reach the getters only
 * after activate() is called.
 */
package yo.host.remoteconfig

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rs.core.service.Preferences
import rs.core.system.ContextIdHolder
import rs.core.system.SystemInfo
import rs.core.task.Task2
import rs.lib.RsSystemContext

class RemoteConfigProvider : Preferences {
    /**
     * The first access initializes FirebaseApp with the app context before taking the instance, so
     * any getter or setting call can trigger that setup.
     */
    private val firebaseConfig: FirebaseRemoteConfig by lazy {
        createConfig()
    }

    override fun createTask(xmlLocator: SystemInfo): Task2? {
        return SetDefaultsTask((xmlLocator as ContextIdHolder).sourceId)
    }

    /**
     * The minimum fetch interval is set to zero whatever enabled is, so this setting does not
     * throttle fetches.
     */
    override fun setEnabled(enabled: Boolean) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0L).build()
        firebaseConfig.setConfigSettingsAsync(configSettings)
    }

    override fun getTaskById(id: Long): Task2? {
        // The id is passed on as the fetch cache expiration.
        return FetchConfigTask(id)
    }

    override fun getBoolean(key: String): Boolean {
        return firebaseConfig.getBoolean(key)
    }

    override fun getLong3(key: String): Long {
        return firebaseConfig.getLong(key)
    }

    override fun activate() {
        firebaseConfig.activate()
    }

    override fun getString3(key: String): String? {
        return firebaseConfig.getString(key)
    }

    companion object {
        private fun createConfig(): FirebaseRemoteConfig {
            FirebaseApp.initializeApp(RsSystemContext.requireInstance().appContext)
            val instance = FirebaseRemoteConfig.getInstance()
            return instance
        }
    }

}
