/*
 * Strikes an hour count through the host ChimeController, optionally after a melody. doStart plays
 * the first strike, or the melody, and listens to the host ticker. Each tick lowers a countdown,
 * and when chimeReached reaches zero or less another strike plays. Once chimesCount exceeds
 * hoursToChime the script finishes, and doFinish removes the listener.
 */
package yo.nativeland.shared.town.sound

import rs.core.event.ObjectEventListener
import rs.lib.mp.script.Script

class HourlyChimeScript(private val host: ChimeController) : Script() {
    private var chimePause = 3000f
    private var chimeReached = 0f
    private var chimesCount = 0

    /**
     * If not null, play melody instead of usual chimes.
     */
    var melodyName: String? = null

    /**
     * if [melodyName] is not null, pause before melody start.
     */
    var melodyDelay = 0f

    private var melodyReached = 0f

    val chimeInterval: Float
        get() = chimePause

    var hoursToChime: Int = 1

    private val tickListener = ObjectEventListener<Any?> { e ->
        onTick((e as Number).toLong())
    }


    private fun onTick(time: Long) {
        val deltaTime = host.ticker.currentTime
        if (melodyReached == 0f) {
            // A chimeReached of 0 means idle, so nothing counts down.
            if (chimeReached == 0f) return
            chimeReached -= deltaTime
            if (chimeReached <= 0) {
                chimesCount++
                chimeReached = chimeInterval
                // Example: with hoursToChime 3 and no melody, strikes play at start and at counts
                // 2 and 3, then count 4 finishes, giving three strikes spaced by chimePause. After
                // a melody, the first strike comes at count 1, so the total is the same.
                if (chimesCount > hoursToChime) {
                    chimeReached = 0f
                    finish()
                    return
                }
                host.playSound("chimes_1_hour")
            }
        } else {
            melodyReached -= deltaTime
            if (melodyReached <= 0) {
                melodyReached = 0f
                chimeReached = chimeInterval
            }
        }
    }

    override fun doFinish() {
        host.ticker.events.removeListener(tickListener)
    }

    override fun doStart() {
        val melodyName = melodyName
        if (melodyName != null) {
            melodyReached = melodyDelay
            host.playSound(melodyName)
        } else {
            chimeReached = chimePause
            chimesCount++
            host.playSound("chimes_1_hour")
        }
        host.ticker.events.addListener(tickListener)
    }

    companion object {

    }
}
