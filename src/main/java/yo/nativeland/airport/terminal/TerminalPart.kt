package yo.nativeland.airport.terminal

import yo.lib.mp.gl.landscape.parts.GroundPart2

class TerminalPart : GroundPart2("terminal_mc", 280f) {
    init {
        add(TerminalLabel())
    }

    /**
     * With body_mc present, it and an optional snow_mc are tinted; otherwise the whole container
     * is tinted as ground.
     */
    override fun applyGroundColor() {
        val isDay = !context.sky.isNight()
        var bodyMc = container.getChildByNameOrNull("body_mc")
        if (bodyMc != null) {
            val snowMc = container.getChildByNameOrNull("snow_mc")
            if (snowMc != null) {
                applyColorTransform(snowMc, 280f, "snow")
            }
        } else {
            bodyMc = container
        }
        applyColorTransform(bodyMc, 280f, "ground")
        val lightsMc = container.getChildByName("lights_mc")
        lightsMc.isVisible = !isDay
        // Lights are shown, and tinted, only at night.
        if (isDay) return
        applyColorTransform(lightsMc, 280f, "light")
    }

    companion object {
    }
}
