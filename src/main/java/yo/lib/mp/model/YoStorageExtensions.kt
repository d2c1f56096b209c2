package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Landscape storage access of [YoStorage] as [LandscapeStorage].
 */
val YoStorage.landscapeStorage: LandscapeStorage
  get() {
    // Throws ClassCastException if the storage access is not a LandscapeStorage.
    return YoStorage.landscapeStorageAccess as LandscapeStorage
  }
