/*
 * Gives the coffee activity four weighted idles; the sniff weighs .1 against .5 for each other
 * idle.
 */
package yo.nativeland.village.grandpa

class GrandpaCoffee2 : GrandpaCoffee("grandpa_coffee") {

    override fun chooseAnimations() = arrayOf(
            .5f to "coffee/idle",
            .5f to "coffee/idle2",
            .1f to "coffee/idle_sniff",
            .5f to "coffee/idle_eat_snack")

    companion object
}
