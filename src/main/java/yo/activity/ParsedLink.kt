/*
 * A mutable result holder for LandscapeUrlParser that carries the rebuilt landscape URL or id and
 * the comment id.
 */
package yo.activity

internal class ParsedLink() {
    var url: String = ""
    var commentId: String = ""
}
