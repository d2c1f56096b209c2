/*
 * Grandma test script built on GrandpaBase, with flag 1 and debug logging, which clears track 2 on
 * entry.
 */
package yo.nativeland.village.grandma

import yo.nativeland.village.grandpa.GrandpaBase

class GrandmaTestScript : GrandpaBase("grandma_test") {
    init {
        flagMask = 1
        debugLogging = true
    }

    override fun onEnterHook() {
        clearTrack2()
    }

    companion object
}
