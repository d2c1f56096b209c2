/*
 * Runs a network task that probes a server root domain and, when the probe fails while the device
 * is online, moves the override to the next entry in ServerConfig.domains. getTaskName decides
 * whether a probe runs: the primary server must be enabled, the build must not be the Russian one,
 * and a Russian language, device locale or home region must apply. It then claims a flag shared by
 * all instances and a flag of its own. finish releases both flags and, on success, stores the
 * probed domain as the last connected one. A one-minute timer clears the shared flag if finish
 * never clears it.
 */
package yo.core.server

import rs.core.App
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.net.NetTask
import rs.core.net.NetworkMonitor
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore

/**
 * Checks whether the current server domain is reachable and switches to the next domain when it is not.
 */
class DomainCheckTask(private val taskName: String) : NetTask() {

    /**
     * While one task holds this shared state, getTaskName of every other instance returns null.
     */
    companion object {
        private var isChecking: Boolean = false
        /**
         * Set to the current time each time the flag is cleared, not when it is set; checkTimeout
         * compares it with the time the flag was set.
         */
        private var checkStartTime: Long = 0

        /**
         * @param newValue
         * set to false when the checking is done
         * set to true when the check is being performed
         */
        private fun setCheckingFlag(newValue: Boolean) {
            // Repeated calls with the same value do nothing, so a second set does not schedule a
            // second timer.
            if (isChecking == newValue) return

            isChecking = newValue
            if (newValue) {
                val appTime = App.currentTimeMillis()
                // The timer gets the time the flag was set, so it can tell whether the flag was
                // cleared since then.
                App.getThreadController().postAfter({ checkTimeout(appTime) }, TimeUtil.MINUTE)
                return
            }
            checkStartTime = App.currentTimeMillis()
        }

        private fun checkTimeout(appTime: Long) {
            // A stamp older than the set time means the flag was never cleared, e.g. set at 1000
            // and last cleared at 500, so the check counts as stuck and the flag is dropped; a
            // stamp at or after the set time leaves things alone.
            if (checkStartTime < appTime) {
                CrashReporter.log("Unexpectedly long checking, isChecking discarded")
                setCheckingFlag(false)
            }
        }
    }

    /**
     * Marks that this instance claimed the shared flag, so finish releases the flag and acts only
     * for a check this task started.
     */
    private var checkingFlag = false


    public override fun getTaskName(): String? {
        App.getThreadController().assertThread()
        val info = LocationInfos.get(AppBuild.locationManager.homeId)

        var preferredRootDomainId: String? = null
        if (ServerConfig.isPrimaryEnabled && (!AppBuild.isRussianBuild()) &&
            ((LocalizedStrings.isRussian()) || (LocalizedStrings.hasRussianDeviceLocale() && ServerConfig.checkLocale) || info.isRussianRegion())
        ) {
            // Another check is running: null is returned without claiming any flag, so finish of
            // this task does nothing.
            if (isChecking) {
                return null
            }

            // With no override the result stays null; otherwise the id is resolved to a host, e.g.
            // "#russian" to the configured Russian domain.
            val root = ServerConfig.overrideDomain
            if (root != null) {
                preferredRootDomainId = ServerConfig.resolveDomain(root)
            }
            setCheckingFlag(true)
            checkingFlag = true
        }

        return preferredRootDomainId
    }

    public override fun finish(success: Boolean, error: RsError?) {
        App.getThreadController().assertThread()
        var currentId: String?

        if (checkingFlag) {
            checkingFlag = false
            setCheckingFlag(false)
            // The domain just probed: the override when set, otherwise the id getDomainId picks.
            currentId = ServerConfig.overrideDomain
            if (currentId == null) {
                currentId = ServerConfig.getDomainId()
            }

            if (success) {
                // Clearing the override lets getDomainId choose again, and it prefers the id
                // stored here when preferClientDomain is on.
                ServerConfig.overrideDomain = null
                PrefsStore.setLastConnectedRootDomainId(currentId)
                PrefsStore.setLastConnectedRootDomainTimestamp(TimeUtil.now())
                return
            }

            // A failure with no error, or while offline, leaves the override as it is, so the same
            // domain is tried again.
            if (error != null && NetworkMonitor.isConnected()) {
                // The server was unavailable while the network was fine, so try the next domain.
                ServerConfig.overrideDomain = nextDomain
            }
        }
    }


    /**
     * Computed on every read, and each read logs an analytics event. The index wraps: "#russian"
     * at index 1 gives 2, past the end, so "#default" is returned. An unknown id gives index -1,
     * is reported, and yields index 0.
     */
    private val nextDomain: String
        get() {
            Analytics.logEvent("pick_next_domain", null)
            var currentId =
                ServerConfig.overrideDomain
            if (currentId == null) {
                currentId = ServerConfig.getDomainId()
            }

            val domains = ServerConfig.domains
            val index = domains.indexOf(currentId)
            if (index == -1) {
                CrashReporter.recordException(IllegalStateException("domain not found: " + currentId + ", resolved=" + ServerConfig.getDomainId()))
            }

            var i = index + 1
            if (i > domains.size - 1) i = 0

            return domains.get(i)
        }
}
