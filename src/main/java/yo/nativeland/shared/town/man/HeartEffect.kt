/*
 * Shows a stream of heart sprites that rise above a man, grow, fade and are removed.
 * startWhenReady starts the effect at once if the body has an armature, and otherwise waits for
 * the body's dispatcher to fire once. After that, update must be called with the elapsed time each
 * frame. It moves and fades every heart and spawns another each time the 1500 countdown runs out.
 * heartY, set in start, is the shared baseline for both spawn height and fade band.
 */
package yo.nativeland.shared.town.man

import rs.core.random.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.core.YoStage

class HeartEffect(private val man: BaseMan) {
    private val hearts = ArrayList<DisplayObject>()
    private var heartY = 0f
    private var active = false
    private var spawnTimer = -1f
    private var riseSpeed = 1f
    private var growRate = 1f
    private val startCallback: () -> Unit

    init {
        // The rise per unit of dt follows the landscape scale: at scale 2 a heart climbs 0.03 per
        // unit.
        this.riseSpeed = this.man.landscapeVectorScale * 0.01f * 1.5f
        this.growRate = 5.0000002e-5f
        this.startCallback = { startEffect(this) }
    }

    fun release() {
    }

    private fun start() {
        heartY = -30 * this.man.landscapeVectorScale
        this.active = true
        resetTimer()
        spawnHeart()
    }

    private fun resetTimer() {
        spawnTimer = 1500f
    }

    private fun spawnHeart() {
        val scale = man.landscapeVectorScale
        val stage = YoStage.instance
        val spriteTree = man.streetLife.actorsSpriteTree
        val heart = spriteTree.findDisplayObject("Heart") as TextureBitmap
        heart.pivotX = heart.width / 2f
        heart.scaleX = scale * 0.8f
        heart.scaleY = scale * 0.8f
        man.container.addChild(heart)
        hearts.add(heart)
        heart.alpha = RandomUtils.randomFloat(0.5f, 1f)
        heart.x = RandomUtils.randomFloat(-0.4f * 10f, 0.4f * 10f) * scale
        heart.y = this.heartY - 4 * scale
    }

    fun startWhenReady() {
        val controller = man.bodyAccess
        if (controller.activeArmature != null) {
            start()
        } else {
            controller.eventDispatcher.once(this.startCallback)
        }
    }

    fun update(dt: Long) {
        if (active) {
            val scale = man.landscapeVectorScale
            var size = hearts.size
            var index = 0
            while (index < size) {
                var f17 = 0f
                val heart = hearts[index]
                heart.y = heart.y - riseSpeed * dt
                val grow = heart.scaleX + growRate * dt
                heart.scaleX = grow
                heart.scaleY = grow
                val fadeStart = this.heartY - 40 * scale
                val alpha: Float
                if (heart.y < fadeStart) {
                    val fadeRange = 20 * scale
                    // Alpha falls linearly across a band of 20*scale past fadeStart. At scale 1,
                    // heartY is -30, a heart spawns at -34, begins fading past -70 and reaches
                    // alpha 0 at -90.
                    alpha = (fadeRange - (fadeStart - heart.y)) / fadeRange
                } else {
                    alpha = 1f
                }

                if (alpha < 0.0f) {
                    hearts.removeAt(index)
                    // Stepping the index back makes the loop check the heart that shifted into
                    // this slot, so no heart is skipped.
                    index--
                    size--
                    man.container.removeChild(heart)
                } else {
                    f17 = alpha
                }

                // Before the fade band this writes 1, replacing the random alpha that spawnHeart
                // gave.
                heart.alpha = f17
                index++
            }

            if (spawnTimer != -1f) {
                spawnTimer -= dt.toFloat()
                if (spawnTimer < 0f) {
                    spawnHeart()
                    spawnTimer = -1f
                    resetTimer()
                }
            }
            return
        }
    }

    companion object {
        private fun startEffect(heart: HeartEffect) {
            heart.start()
        }
    }
}
