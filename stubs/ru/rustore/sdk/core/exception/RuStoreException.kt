// Stand-in for the RuStore SDK (not the library).
package ru.rustore.sdk.core.exception

open class RuStoreException(message: String?) : RuntimeException(message)
