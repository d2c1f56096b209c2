package yo.lib.mp.model.ad

/**
 * How a rewarded video offer ended: WATCHED when the user watched it to the reward, NO_AD when no
 * ad could be shown, CANCELLED when the user gave up waiting.
 */
class RewardedVideoResult(val code: Int) {
    fun wasAdWatched(): Boolean = code == WATCHED

    override fun toString(): String = "RewardedVideoResult(code=$code)"

    companion object {
        const val WATCHED = 0
        const val NO_AD = 1
        const val CANCELLED = 6
    }
}
