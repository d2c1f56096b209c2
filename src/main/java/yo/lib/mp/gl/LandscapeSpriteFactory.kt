/*
 * Maps each landscape sprite role to one concrete sheet class: clouds to DoubleBitmapCloudSheet,
 * stars to StarSheet, the overlay cover to SnowSheet and the cover to RainSheet, each built from
 * the given texture. Callers get only the base types.
 */
package yo.lib.mp.gl

import rs.lib.mp.pixi.MpTexture
import yo.lib.mp.gl.landscape.cover.RainSheet
import yo.lib.mp.gl.landscape.cover.RainSheetBase
import yo.lib.mp.gl.landscape.cover.SnowSheet
import yo.lib.mp.gl.landscape.cover.SnowSheetBase
import yo.lib.mp.gl.landscape.sky.clouds.CloudSheetBase
import yo.lib.mp.gl.landscape.sky.clouds.DoubleBitmapCloudSheet
import yo.lib.mp.gl.landscape.sky.star.AbstractStarSheet
import yo.lib.mp.gl.landscape.sky.star.StarSheet

object LandscapeSpriteFactory {
    fun createCloudSprite(texture: MpTexture): CloudSheetBase = DoubleBitmapCloudSheet(texture)

    fun createStarSprite(texture: MpTexture): AbstractStarSheet = StarSheet(texture)

    fun createOverlayCover(texture: MpTexture): SnowSheetBase = SnowSheet(texture)

    fun createCoverSprite(texture: MpTexture): RainSheetBase = RainSheet(texture)
}
