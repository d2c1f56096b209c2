/*
 * Pairs a marquee title with the symbol name of its poster artwork.
 */
package yo.nativeland.americana.secondLine

class PosterInfo(
    val title: String,
    val symbolName: String,
)
