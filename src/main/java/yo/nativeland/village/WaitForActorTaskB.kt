/*
 * Dog task that finishes itself at the first think step where grandpa's activity named
 * activityName is inactive. It hands hit-rect view updates to dog.
 */
package yo.nativeland.village

import yo.nativeland.village.dog.DogBase

class WaitForActorTaskB(flagMask: Int, private val village: VillageArena, private val activityName: String) : DogBase() {

    init {
        this.flagMask = flagMask
    }

    override fun onThinkStep() {
        if (!this.village.grandpa.isActivityActive(this.activityName)) {
            this.finish()
        }
    }

    override fun updateHitRectView() {
        dog.updateHitRectView()
    }
}
