/*
 * Shows lightning bolt sprites in the sky in answer to the thunder model's events, which are only
 * listened to while the box is active. The first start event begins a single atlas load. Each
 * flash start builds a bolt from the atlas, places it by flash direction and stores it by uin, and
 * each flash end removes it. Validation scales every stored bolt to a little over the box height
 * plus the last flash intensity. Flashes are ignored until the atlas task has finished without
 * error.
 */
package yo.lib.mp.gl.landscape.sky.lightening

import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.StringUtil
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureBitmap

import yo.lib.mp.gl.landscape.context.thunder.ThunderboltEvent
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild

class LighteningBox(sky: SkyBase) : SkyChild(sky) {

    private lateinit var atlas: TextFormat
    /**
     * Cycles from 0 to 6 and selects the atlas frame for bolts whose index is -1.
     */
    private var boltCounter = 0
    /**
     * Null until the first load. Afterwards loadTexture returns this same task, so the atlas is
     * requested only once.
     */
    private var texture: TextureAtlasLoadTask? = null
    /**
     * Intensity of the most recent flash, added to every bolt's scale in onValidate.
     */
    private var brightness = 0f
    /**
     * Keyed by bolt uin. An entry is added on flash start and removed on flash end.
     */
    private val bolts = HashMap<String, LighteningBolt>()

    private val reserveListener = object : ObjectEventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent) {
            boltReserve(e)
        }

        fun boltReserve(value: ThunderboltEvent) {
            // Loading starts at the thunderbolt's start event so that the atlas can be ready by
            // the time the flash arrives.
            if (texture == null) {
                loadTexture()
            }
        }
    }

    private val startListener = object : ObjectEventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent) {
            boltFlashStart(e)
        }

        fun boltFlashStart(value: ThunderboltEvent) {
            if (texture == null) return
            val bolt = value.bolt
            val texture = checkNotNull(this@LighteningBox.texture)
            // A running or failed load leaves the atlas unset, so the flash is dropped without
            // drawing anything.
            if (texture.isRunning || texture.error != null) {
                return
            }
            var boltIndex = bolt.index
            // An index of -1 uses the rotating counter instead. For example, counter 3 selects the
            // frame for number 4.
            if (boltIndex == -1) boltIndex = boltCounter
            val nn: String = StringUtil.padNumber(boltIndex + 1)
            var pointResolver = atlas.getTexture("lightening_" + nn)
            val body = TextureBitmap(pointResolver)
            this@LighteningBox.boltCounter++
            if (this@LighteningBox.boltCounter == 7) this@LighteningBox.boltCounter = 0
            val lightening = LighteningBolt(body)
            if (bolts[bolt.toString()] != null) {
                severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            }
            bolts.put(bolt.uin, lightening)
            this@LighteningBox.addChild(lightening)
            // Centres the bolt on a point set by the flash direction: -1 puts it at the left edge,
            // 0 at mid width and 1 at the right edge.
            lightening.x = width * (bolt.flashDirection + 1) / 2f - lightening.body.width / 2f
            brightness = bolt.intensity
            // Invalidation makes onValidate rescale the new bolt with this intensity.
            invalidate()
        }
    }

    private val finishListener = object : ObjectEventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent) {
            boltFinish(e)
        }

        fun boltFinish(value: ThunderboltEvent) {
            if (texture == null) return
            val bolt = value.bolt
            // Finish events for bolts that never flashed, for example while the atlas was still
            // loading, find no entry and return.
            val lightening = bolts[bolt.uin]
            if (lightening == null) {
                return
            }
            if (lightening.parent != null) {
                this@LighteningBox.removeChild(lightening)
            } else {
                severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uin)
            }
            bolts.remove(bolt.uin)
        }
    }

    private val updateListener = object : ObjectEventListener<ThunderboltEvent> {
        override fun onEvent(e: ThunderboltEvent) {
            boltUpdate(e)
        }

        fun boltUpdate(value: ThunderboltEvent) {
            if (texture == null) return
        }
    }

    /**
     * Uses n exactly as given, without the +1 added on flash start. It needs the atlas to be set
     * first, which isAtlasLoaded reports, because reading an uninitialized lateinit property
     * throws.
     */
    fun createBolt(n: Int): LighteningBolt {
        val nn = StringUtil.padNumber(n)
        var pointResolver = atlas.getTexture("lightening_$nn")
        val body = TextureBitmap(pointResolver)
        return LighteningBolt(body)
    }

    val isAtlasLoaded: Boolean
        get() = ::atlas.isInitialized

    fun loadTexture(): TextureAtlasLoadTask {
        val result = texture
        if (result != null) {
            return result
        }
        // Throws when the sky is not on a stage.
        val stage = checkNotNull(sky.stage)
        val renderer = stage.renderer
        val result2 = TextureAtlasLoadTask(
            renderer,
            "landscape/sky/lightening",
            2
        )
        texture = result2
        // The callback is set before start, so it is already in place however soon the task
        // finishes.
        result2.onFinishCallback = textureLoadCallback
        result2.start()
        return result2
    }

    override fun onActiveChanged(value: Boolean) {
        val lc = skyModel.landscapeContext
        val thunderModel = lc.thunderModel
        if (value) {
            thunderModel.startEvent.add(reserveListener)
            thunderModel.flashStartEvent.add(startListener)
            thunderModel.flashEndEvent.add(finishListener)
            thunderModel.finishEvent.add(updateListener)
            // On activation, bolts that are still attached are detached but remain in the map.
            for (key in bolts.keys) {
                val bolt = checkNotNull(bolts[key])
                if (bolt.parent != null) removeChild(bolt)
            }
        } else {
            thunderModel.startEvent.remove(reserveListener)
            thunderModel.flashStartEvent.remove(startListener)
            thunderModel.flashEndEvent.remove(finishListener)
            thunderModel.finishEvent.remove(updateListener)
        }
    }

    override fun onValidate() {
        for (key in bolts.keys) {
            val bolt = checkNotNull(bolts[key])
            // The bolt is scaled to 105% of the box height plus the flash intensity. For example,
            // a height of 100, a body height of 200 and a brightness of 0.5 give 1.025.
            val f = (height + height * .05f) / bolt.body.height + brightness
            bolt.scaleX = f
            bolt.scaleY = f
            // Raises the bolt by a tenth of its unscaled body height.
            bolt.y = -bolt.body.height * .1f // negative margin

        }
    }

    private val textureLoadCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loader = checkNotNull(texture)
            // On error the atlas stays unset, and the flash start check on the loader's error
            // keeps it from being read.
            if (loader.error != null) {
                severe("LighteningBox texture load error...\n" + loader.error)
                return
            }
            this@LighteningBox.atlas = loader.requireAtlasTexture()
        }
    }

    companion object
}
