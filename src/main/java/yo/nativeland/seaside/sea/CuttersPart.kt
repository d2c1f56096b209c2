package yo.nativeland.seaside.sea

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

class CuttersPart: LandscapePart() {
    /**
     * Its delay is replaced before every start in scheduleNextSpawn.
     */
    private val timer = RsTimer(1000L, 1)

    val sea: Sea
        get() = parent as Sea

    fun releaseCutter(p: Cutter) {
        p.dispose()
    }

    /**
     * -1 picks a random cutter type.
     */
    private fun spawnCutter(i: Int = -1): Cutter? {
        var index = i;
        if (index == -1) {
            index = randomCutterType()
        }

        val cutter = Cutter(index)

        add(cutter)
        // root is only set once the cutter has found its sprite. Otherwise it is removed and
        // null is returned.
        if (cutter.root == null) {
            remove(cutter)
            return null
        }

        return cutter
    }

    /** The rain's intensity level, 0 without rain, NaN while the weather has no precipitation. */
    private fun rainIntensity(): Float {
        val p = context.weather.sky.precipitation
        return if (!p.isProvided()) Float.NaN else if (p.isRain()) p.getIntensityValue() else 0f
    }

    private fun spawnInitialCutters() {
        // wait for the rain value to get set
        val rain = rainIntensity()
        // Zero rain still spawns the initial cutters. Only NaN or negative values skip them.
        if (rain.isNaN() || rain < 0f) return

        val count = 2
        for (i in 0..<count) {
            val cutter = spawnCutter(-1)
            cutter?.spawn(true)
        }
    }


    /**
     * Gives type 2 with 20% probability, type 1 with 10% and type 0 with 70%.
     */
    private fun randomCutterType(): Int {
        val r = Random.nextFloat()
        if (r < 0.2) return 2
        if (r < 0.3) return 1
        return 0
    }

    private fun scheduleNextSpawn() {
        timer.stop()
        val rain = rainIntensity()
        // The timer stays stopped unless playing with rain of zero or above. The negated comparison
        // also keeps it stopped for NaN rain.
        if (!isPlay || !(rain >= 0f)) return
        val seconds = RandomUtils.randomFloatBetween(5f, 30f)
        // For example, 12.5 s gives a delay of 12500 ms.
        val periodMs = (seconds * 1000).toLong()
        timer.delay = periodMs
        timer.cancel()
        if (isPlay) {
            timer.start()
        }
    }

    override fun doAttach() {
        spawnInitialCutters()
        scheduleNextSpawn()
        timer.tickEvent.add(tickListener)
    }

    override fun onDispose() {
        removeAll()
        timer.tickEvent.remove(tickListener)
        timer.stop()
    }

    override fun doPlay(value: Boolean) {
        timer.setRunning(value)
        scheduleNextSpawn()
    }

    override fun doSpecialEvent(command: String): Boolean {
        if (command == "w") {
            val cutter = spawnCutter(-1)
            cutter?.spawn()
            return true
        }
        return false
    }

    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // Spawning needs context and parents, so ticks must only arrive while attached.
            if (!isAttached) throw IllegalStateException("not attached")
            val cutter = spawnCutter()
            cutter?.spawn()
            scheduleNextSpawn()
        }
    }
}
