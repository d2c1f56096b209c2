/*
 * Shows the current location's name as a label on a landscape part, with a garland child attached.
 * doStart finds the body and the optional snow objects, creates the text field and lays out the
 * label. doContextChange later redoes the whole layout when everything changed, or only the tint
 * when just the light changed. updateLabel fits the name into at most two lines, picks a font size
 * from the widest line, centers the text and then calls updateColors. updateColors tints the body,
 * the text and the snow with the context's color transforms for distance 1200.
 */
package yo.nativeland.americana

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart

class WaterTower : LandscapePart("waterTower") {
    /**
     * Created in doStart from the context's small font; updateLabel, updateColors and onDispose
     * all read it, so they must not run before doStart.
     */
    private lateinit var txt: TextField
    private lateinit var body: DisplayObject
    /**
     * Null when the container has no child named snow, and updateColors then skips the snow tint.
     */
    private var snow: DisplayObject? = null
    /**
     * Scratch transform that each findColorTransform call overwrites, so a value read from it only
     * holds until the next lookup.
     */
    private val colorTransform = ColorUtil.createColorTransform()

    init {
        // The garland uses distance 1200, the same distance as the tower's own color lookups.
        val garlandPart = GarlandPart("garland")
        garlandPart.setDistance(1200f)
        garlandPart.setStyle(4)
        garlandPart.flickerOverride = 0.5f
        add(garlandPart)
    }

    private fun updateLabel() {
        // A missing location info or name gives an empty string, which ends up as one empty line.
        val s = context.locationState.getCurrentInfo()?.name.orEmpty()
        txt.text = s
        val textSize = txt.fontStyle.fontSize.toFloat()
        val unit = getVectorScale()
        val targetSize = 12f
        // Scales the small font so its glyphs render at 12 units, e.g. font size 24 with
        // vector scale 2 gives 12 * 2 / 24 = 1.
        val scale = targetSize * unit / textSize
        txt.text = s
        txt.scaleX = scale
        txt.scaleY = scale
        var textWidth = (txt.width * scale).toInt()
        // Split the name into two lines at a space, after a hyphen or, if too wide, in the middle
        val list = ArrayList<String>()
        // Only the first space splits the name, and any later spaces stay in the second line, e.g.
        // "Salt Lake City" becomes "Salt" and "Lake City".
        val spaceIndex = s.indexOf(" ")
        var labelWidth = 0
        if (spaceIndex != -1) {
            val p1 = s.substring(0, spaceIndex)
            list.add(p1)
            val p2 = s.substring(spaceIndex + 1)
            list.add(p2)
        } else {
            val dashIndex = s.indexOf("-")
            if (dashIndex != -1) {
                // The hyphen stays at the end of the first line, e.g. "Wilkes-Barre" becomes
                // "Wilkes-" and "Barre".
                val splitIndex = dashIndex + 1
                val p1 = s.substring(0, splitIndex)
                list.add(p1)
                val p2 = s.substring(splitIndex)
                list.add(p2)
            } else {
                // A name with neither a space nor a hyphen is split only when wider than 62 units,
                // at half its length rounded down, so a 9-letter name splits into 4 and 5 letters.
                if (textWidth > 62 * unit) {
                    val half = (s.length / 2f).toInt()
                    val p1 = s.substring(0, half)
                    list.add(p1)
                    val p2 = s.substring(half)
                    list.add(p2)
                } else {
                    list.add(s)
                }
            }
        }
        var label = ""
        // Each line is set on the field in turn only to measure it; labelWidth ends as the width
        // of the widest line, and the lines are joined with newlines.
        for (index in list.indices) {
            if (index != 0) label += "\n"
            val line = list[index]
            txt.text = line
            val lineWidth = (txt.width * scale).toInt()
            if (lineWidth > labelWidth) labelWidth = lineWidth
            label += line
        }

        // Wider labels get a smaller font size
        var fontSize = if (labelWidth.toFloat() > 36 * unit) 12 else 14
        if (labelWidth.toFloat() > 50 * unit) fontSize = 10
        // The thresholds step down: above 36 units gives 12, above 50 gives 10, above 60 gives 8
        // and above 120 gives 4, so a 55-unit line gets 10.
        if (labelWidth.toFloat() > 120 * unit) {
            fontSize = 4
        } else if (labelWidth.toFloat() > 60 * unit) {
            fontSize = 8
        }
        // Font size scales the base scale against 14, so 14 keeps the scale and 10 gives scale *
        // 10 / 14.
        val displayWidth = scale * fontSize / 14f
        txt.scaleX = displayWidth
        txt.scaleY = displayWidth
        val centerX = 40f * unit
        val centerY = 43f * unit
        txt.text = label
        // Centers the multi-line text on the point (40, 43) in vector units.
        val finalTxtX = centerX - txt.width * displayWidth / 2f
        val finalTxtY = centerY - txt.height * displayWidth / 2f
        txt.x = finalTxtX
        txt.y = finalTxtY
        updateColors()
    }

    private fun updateColors() {
        context.findColorTransform(colorTransform, 1200f)
        body.setColorTransform(colorTransform)
        context.findColorTransform(colorTransform, 1200f)
        val textTransform = txt.requestColorTransform()
        // The text color is set to 0, multiplied by the light transform and then drawn at 0.4
        // alpha.
        ColorUtil.setColor(textTransform, 0)
        ColorUtil.multiply(textTransform, colorTransform)
        txt.applyColorTransform()
        txt.alpha = 0.4f
        if (snow != null) {
            // Snow takes its own "snow" variant of the transform.
            context.findColorTransform(colorTransform, 1200f, "snow")
            snow!!.setColorTransform(colorTransform)
        }
    }

    override fun onDispose() {
        // txt is the display object that doStart added to the container.
        container.removeChild(txt)
    }

    override fun doContextChange(delta: ContextDelta) {
        // updateLabel ends by calling updateColors, so a full change covers both; a light-only
        // change just retints.
        if (delta.allChanged) {
            updateLabel()
        } else if (delta.lightChanged) {
            updateColors()
        }
    }

    override fun doStart() {
        // A child named body must exist, while snow may be missing.
        body = container.getChildByName("body")
        snow = container.getChildByNameOrNull("snow")
        // checkNotNull throws IllegalStateException when the context has no small font.
        txt = TextFieldFactory.create(checkNotNull(context.smallFont))
        txt.name = "label"
        txt.multColor = 0
        txt.alignment = 2
        container.addChild(txt)
        updateLabel()
    }

    companion object {

    }
}
