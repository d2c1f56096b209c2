package yo.lib.mp.gl.landscape.sky.clouds.cumulus

/**
 * The wind that shapes the cumulus clouds into figures: start() turns the free clouds into figures
 * one after another; they go on fading back while the layer plays.
 */
class CloudWind(layer: CumulusClouds) {
    private val manager = CumulusManager(layer.clouds).also { it.atlas = layer.atlas }
    fun start() {
        manager.spawnStaggered()
    }

    /**
     * The figures run on their own timers, so pausing leaves them be.
     */
    fun setPlay(value: Boolean) {
    }

    fun dispose() {
        manager.reset()
    }
}

