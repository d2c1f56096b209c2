package yo.skyeraser.mp.core

import java.io.IOException

/**
 * A photo does not fit in the memory left to the app at any allowed sample size. An IOException,
 * so the loaders that catch read errors report it the same way.
 */
class NotEnoughMemoryException(message: String) : IOException(message)
