/*
 * Holds a native object and exposes it read-only as native to its wrapper subclasses.
 */
package rs.lib.mp.fb

abstract class FbNativeHolder(private val nativeObject: Any) {
    val native: Any
        get() {
            return nativeObject
        }
}
