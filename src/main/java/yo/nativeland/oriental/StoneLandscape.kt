/*
 * Builds the foreground ground: two snow-enabled foreground parts and eight stone clips named
 * stone1_mc to stone8_mc. Each part is given a distance of 200 or 260.
 */
package yo.nativeland.oriental

class StoneLandscape : yo.lib.mp.gl.landscape.core.LandscapePart() {
    init {
        var part = yo.lib.mp.gl.landscape.parts.GroundPart("leftForeground_mc", 10f, 400f)
        part.setDistance(200f)
        add(part)
        part.snowEnabled = true

        part = yo.lib.mp.gl.landscape.parts.GroundPart("rightForeground_mc", 10f, 400f)
        part.setDistance(260f)
        part.snowEnabled = true
        add(part)

        addStone(1, 200f)
        addStone(2, 260f)
        addStone(3, 200f)
        addStone(4, 200f)
        addStone(5, 260f)
        addStone(6, 260f)
        addStone(7, 260f)
        addStone(8, 260f)
    }

    private fun addStone(index: Int, y: Float) {
        // The stone index is one-based: stone 3 reads entry 2, 20f, and passes it as the part's
        // second constructor value, with `y` used as its distance.
        val height = StoneLandscape.stoneWidths[index - 1]
        val name = "stone" + index + "_mc"
        val part = yo.lib.mp.gl.landscape.parts.GroundPart2(name, height)
        part.setDistance(y)
        add(part)
    }

    companion object {
        private val stoneWidths = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
    }
}
