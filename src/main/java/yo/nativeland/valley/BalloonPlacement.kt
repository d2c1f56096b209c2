/*
 * Picks random horizontal balloon positions for the spawner, either left or right of the scene
 * middle, multiplied by the view scale.
 */
package yo.nativeland.valley

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import kotlin.random.Random

class BalloonPlacement(spawner: BalloonSpawner, private val view: LandscapeView) : BalloonSpawner.PositionProvider(spawner) {
    override fun randomX(): Float {
        val x : Float
        val factor : Float
        // 40% of picks land between 0 and 350 and the rest between 650 and 1280; x = 200 at view
        // scale 2 returns 400.
        if (Random.nextDouble() < 0.4) {
            x = RandomUtils.randomFloat(0f, 350f);
            factor = view.scale;
        } else {
            x = RandomUtils.randomFloat(650f, 1280f);
            factor = this.view.scale;
        }
        return x * factor;
    }
}
