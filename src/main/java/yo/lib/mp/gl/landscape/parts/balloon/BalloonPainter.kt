/*
 * Randomly recolors the balloon display tree in place before a balloon is built from it. paint
 * decides whether the sign shows and picks one color scheme. The helpers then write colors into
 * the body's grid of pixel children, which are named by 1-based row and column.
 */
package yo.lib.mp.gl.landscape.parts.balloon

import kotlin.math.floor
import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorMath
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContext

class BalloonPainter(private val landscapeContext: LandscapeContext) {
    fun paint(container: DisplayObjectContainer) {
        val r = Random.Default
        // 20% of balloons show the sign.
        val hasSign = r.nextFloat() < 0.2
        container.getChildByName("sign_mc").isVisible = hasSign
        val selection = r.nextFloat().toDouble()
        if (selection < 0.2) {
            if (r.nextFloat() < 0.5) {
                colorPlain(container)
            } else {
                colorStriped(container)
            }
        } else {
            // Without a sign, floor(r * 1) is always 0, so single-color bodies occur only together
            // with a sign. With a sign, cases 0 and 1 are equally likely.
            val addon = if (hasSign) 2f else 1f
            val randomCase = floor(r.nextFloat() * addon).toInt()
            when (randomCase) {
                0 -> colorRandom(container)
                1 ->                     //single color
                    colorSingle(container)
            }
        }
    }

    companion object {
        /**
         * Color pairs for colorRandom. The array is typed Any, so colorRandom casts the chosen
         * entry to IntArray.
         */
        private val patterns: Array<Any> = arrayOf(
            intArrayOf(16689730, 16777215),
            intArrayOf(6926924, ColorMath.shade(6926924, 0.2f)),
            intArrayOf(1935829, ColorMath.shade(1935829, 0.2f)),
            intArrayOf(14443881, ColorMath.shade(14443881, 0.2f)),
            intArrayOf(1935829, 14443881),
            intArrayOf(14443881, 16777215)
        )
        /**
         * Colors for colorSingle, which picks one of them.
         */
        private val palette = intArrayOf(0x1d89d5, 0xdc6569, 0x69b24c, 0xffffff, 0x8b75a5, 0xfeaa42)

        private val bodyMask = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0)
        )

        /**
         * Gives each of up to 5 by 9 pixels an independent random color. Missing pixel children
         * are skipped. body_mc must exist, because casting null to the non-null type throws.
         */
        private fun colorBodyPixels(containerHolder: DisplayObjectContainer, colors: IntArray) {
            val body = containerHolder.getChildByNameOrNull("body_mc") as DisplayObjectContainer
            for (row in 0..4) {

                for (col in 0..8) {
                    val pixel = body.getChildByNameOrNull("p" + (row + 1) + "_" + (col + 1)) ?: continue
                    val color = colors[floor(Random.nextFloat() * colors.size).toInt()]
                    pixel.color = color
                }
            }
        }

        /**
         * Colors pixels by column, or by row when flipped, cycling through the colors. Dithering
         * adds a random start shift: with 2 colors and shift 1, column index 2 gets (2 + 1) % 2 =
         * 1. A one-color array paints the whole body that color.
         */
        private fun colorBodyPixelsAt(
            containerHolder: DisplayObjectContainer,
            colors: IntArray,
            flipped: Boolean,
            dithering: Boolean = false
        ) {
            var shift = 0
            if (dithering) {
                shift = floor(Random.nextFloat() * colors.size).toInt()
            }
            val body = containerHolder.getChildByNameOrNull("body_mc") as DisplayObjectContainer
            for (a in 0..4) {
                for (b in 0..8) {
                    val child = body.getChildByNameOrNull("p" + (a + 1) + "_" + (b + 1)) ?: continue
                    val index = if (flipped) a else b
                    val color = colors[(index + shift) % colors.size]
                    child.color = color
                }
            }
        }

        private fun colorPlain(container: DisplayObjectContainer) {
            colorBodyPixels(container, intArrayOf(0xdc6569, 0xfeaa42, 0xf6ea38, 0x69b24c, 0x1d89d5, 0x8b75a5))
        }

        private fun colorStriped(container: DisplayObjectContainer) {
            val flipped = Random.nextFloat() < 0.5
            colorBodyPixelsAt(
                container, intArrayOf(0xdc6569, 0xfeaa42, 0xf6ea38, 0x69b24c, 0x1d89d5, 0x8b75a5),
                flipped,
                true
            )
        }

        private fun colorSingle(container: DisplayObjectContainer) {
            // A one-element array, so every pixel gets the same palette color.
            colorBodyPixelsAt(container, intArrayOf(RandomUtils.randomIntElement(palette)), false)
        }

        private fun colorRandom(container: DisplayObjectContainer) {
            val flipped = Random.nextFloat() < 0.5
            val pattern = RandomUtils.randomElement(patterns)
            colorBodyPixelsAt(container, pattern as IntArray, flipped, true)
        }
    }
}
