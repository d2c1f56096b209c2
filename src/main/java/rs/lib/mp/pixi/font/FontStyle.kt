/*
 * Font name and size; as a map key, compared by identity.
 */
package rs.lib.mp.pixi.font

class FontStyle(val fontName: String, val fontSize: Int) {
    var variant: String? = null

    companion object
}
