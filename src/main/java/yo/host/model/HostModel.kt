package yo.host.model

/**
 * The host's model is the location sync manager that HostLoadTask attaches to HostApp.
 */
typealias HostModel = LocationSyncManager
