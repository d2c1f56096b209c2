/*
 * Turns plain clouds of a CloudField into figure clouds by attaching a FadingCloud that shows one
 * frame of the atlas's figures sequence. Both spawning entry points end in spawnCloud: spawnRandom
 * picks an eligible cloud at once, while spawnStaggered posts spawns on the host's thread
 * controller 400 ms apart. A cloud that already carries a figure is skipped, and atlas must be set
 * before any spawn.
 */
package yo.lib.mp.gl.landscape.sky.clouds.cumulus

import rs.core.random.IndexPicker
import rs.core.random.RandomUtils
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.TextFormat
import kotlin.math.absoluteValue
import kotlin.random.Random

class CumulusManager(host: CloudField) {
    private val host: CloudField = host
    /**
     * Must be assigned before the first spawn, because spawnCloud reads it.
     */
    lateinit var atlas: TextFormat

    companion object {
        private val spriteNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }

    fun reset() {
    }

    /**
     * Collects clouds that pass the span test, are not too far above the top and carry no figure,
     * then returns one at random, or null if none qualify. Clouds with absolute speed under 15 are
     * tested against the full width; faster ones are tested against the left half when speed is
     * non-negative and the right half otherwise.
     */
    private fun pickFreeCloud(): Cloud? {
        val screenHeight = host.height
        val screenWidth = host.width
        var visibleCandidates = ArrayList<Cloud>()
        for (cloud in host.getClouds()) {
            val preferredAim = cloud.getSpeed()
            val bmp = cloud.sprite
            val x = cloud.x
            val y = cloud.y
            val width = bmp.width
            val height = bmp.height
            val top = x + width
            var canSeePlayer: Boolean
            if (preferredAim.absoluteValue < 15f) {
                canSeePlayer = if (preferredAim >= 0f) x > 0 && top < screenWidth else x > width && top < screenWidth + width
            } else {
                canSeePlayer = if (preferredAim >= 0f) x > -width && top < screenWidth / 2 else x > screenWidth / 2 && top < screenWidth + width
            }
            if (y < -screenHeight - height / 4) {
                canSeePlayer = false
            }
            if (canSeePlayer && cloud.getFadingCloud() == null) {
                visibleCandidates.add(cloud)
            }
        }
        if (visibleCandidates.size == 0) {
            return null
        }
        // nextFloat stays below 1, so the index stays below the list size.
        return visibleCandidates[(Random.nextFloat() * visibleCandidates.size).toInt()]
    }

    private fun scheduleSpawn(cloud: Cloud, delay: Long, spriteIndex: Int) {
        host.threadController.postAfter({ spawnCloud(cloud, spriteIndex) }, delay)
    }

    /**
     * An index of -1 picks a random frame. The figure is scaled so its frame matches the cloud
     * sprite's size, so a 200x100 cloud and a 100x50 frame give scale 2, and it is mirrored half
     * the time.
     */
    fun spawnCloud(cloud: Cloud, index: Int) {
        if (cloud.getFadingCloud() != null) return
        var i = index
        if (i == -1) {
            i = RandomUtils.randomInt(0, spriteNames.size - 1)
        }
        val texture = atlas.getTextures("figures")
        var cloudSprite = FrameSequenceTexture(texture)
        // Stays hidden until the FadingCloud's first tick shows it.
        cloudSprite.isVisible = false
        cloudSprite.gotoFrame(i)
        val fc = FadingCloud(cloud, cloudSprite)
        cloud.addChild(fc)
        val cloudBitmap = cloud.sprite
        val frameTexture = fc.getClipSet().subTextures[i]
        fc.scaleX = cloudBitmap.width / frameTexture.width
        fc.scaleY = cloudBitmap.height / frameTexture.height
        if (Random.nextFloat() < 0.5) {
            fc.setFlipX(true)
        }
        cloud.setFadingCloud(fc)
    }

    fun spawnStaggered() {
        var cumulusList = host.getClouds()
        var busy = cumulusList.size
        var picker = IndexPicker(spriteNames.size, 3)
        val length = cumulusList.size
        var delayStepMs = 400
        for (i in 0 until length) {
            val cloud = cumulusList[i]
            if (cloud.getFadingCloud() != null) {
                busy++
                continue
            }
            if (i == busy) {
                break
            }
            // Each spawn is delayed by the cloud's index times 400 ms, so cloud 3 starts after 1.2
            // s.
            scheduleSpawn(cloud, (i * delayStepMs).toLong(), picker.next())
        }
    }

    fun spawnRandom() {
        var cloud = pickFreeCloud()
        if (cloud == null) {
            val cumulusList = host.getClouds()
            if (cumulusList.size == 0) {
                return
            }
            // With no eligible cloud, falls back to the first cloud unless it already carries a
            // figure.
            cloud = cumulusList[0]
            if (cloud.getFadingCloud() != null) {
                return
            }
        }
        spawnCloud(cloud, -1)
    }
}
