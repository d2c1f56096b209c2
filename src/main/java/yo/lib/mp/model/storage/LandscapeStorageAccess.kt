package yo.lib.mp.model.storage

/**
 * The folder the user picked for landscapes, reached through its tree uri.
 */
abstract class LandscapeStorageAccess {
    abstract fun getStorageUri(): String?

    abstract fun initializeWithUri(uri: String)

    abstract fun forgetCurrentStorageFolder()

    abstract fun isInitialized(): Boolean

    abstract fun isStorageDirAvailable(): Boolean

    abstract fun isUsingPrimaryStorageRoot(): Boolean
}
