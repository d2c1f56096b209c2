package yo.nativeland.seaside.sea

import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The sea in front of the village. Its scene holds one container per channel (the labels of
 * channelParams, near to far), where the cutters sail; the beacon, the masts of the moored boats,
 * the cutters and the yachts are its parts.
 */
class Sea : LandscapePart("sea_mc") {
    /**
     * The channel containers, in the order of channelParams; set on attach.
     */
    lateinit var channels: List<DisplayObjectContainer>
        private set

    /**
     * Projects the boats on the channels: their depth gives their scale, and their screen height
     * stays the channel's water line.
     */
    val colorFilter = Projection2()

    init {
        colorFilter.setPerspectiveEnabled(false)
        add(Beacon())
        add(Masts())
        add(CuttersPart())
        add(SeaPart())
    }

    override fun doAttach() {
        val container = container
        channels = channelParams.map { container.getChildByName(it.label) as DisplayObjectContainer }
        // At the near edge of the first channel a boat keeps its own scale.
        colorFilter.setFocalLength(channelParams[0].offsetX)
    }

    companion object {
        /**
         * Per channel: the screen range the boats cross (originX to originY, vector units), the
         * depth range they sail at (offsetX to offsetY) and the channel's container name.
         */
        @JvmField
        val channelParams = arrayOf(
            WaveParams(0f, 960f, 0f, 0f, 1000f, 1300f, "channel0_mc"),
            WaveParams(0f, 960f, 0f, 0f, 1600f, 2200f, "channel1_mc"),
            WaveParams(0f, 960f, 0f, 0f, 2600f, 3400f, "channel2_mc")
        )

        /**
         * Height of a boat above its channel's water line, in vector units.
         */
        const val seaBaseY = 0f

        private val waveHeights = floatArrayOf(300f, 600f, 1000f)

        /**
         * Distances of the near, middle and far water in meters, which the sea's parts are tinted
         * by: the masts and the beacon light by the near one, the beacon by the far one.
         */
        @JvmStatic
        fun getWaveHeights(): FloatArray = waveHeights
    }
}
