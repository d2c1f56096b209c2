/*
 * Holds one commenter row's display name, server id and selection flag.
 */
package yo.host.ui.options.comments

class CommenterItem {
    var selected: Boolean = false
    var id: String = ""
    var name: String = ""
}
