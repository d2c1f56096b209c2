/*
 * Holds a picked document's title, MIME type and kind flags.
 */
package yo.lib.mp.storage

class PromoFileInfo {
    var title: String = ""
    var mimeType: String? = null
    var directory = false
    var yla = false
    var image = false
}
