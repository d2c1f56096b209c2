/*
 * Ad size wrapping a platform object, with mutable width and height.
 */
package rs.lib.mp.ad

abstract class AdSize2 (val native: Any) {
    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0
}
