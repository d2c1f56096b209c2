/*
 * Holds the two body track names a human plays leaving and entering home.
 */
package yo.nativeland.village.human

class HomeNames(homeOut: String, homeIn: String) {
    val homeIn: String = homeIn

    val homeOut: String = homeOut
}
