/*
 * Reuses the grandpa coffee script under grandma's id, always offering coffee/idle paired with
 * 0.5.
 */
package yo.nativeland.village.grandma

import yo.nativeland.village.grandpa.GrandpaCoffee

class GrandmaCoffeeScript() : GrandpaCoffee("grandma_coffee") {

    override fun chooseAnimations(): Array<Pair<Float, String>> {
        return arrayOf(0.5f to "coffee/idle")
    }

    companion object
}
