/*
 * Shows smoke puffs rising from a fire in the mountains, and they run only while the part plays
 * and a time-of-day monitor reads ok. doInit builds the monitor and the particle system. Attach
 * adds the particles to the container and detach removes them. Wind, weather and light changes
 * reach the smoke through updateSmoke, updatePlayState and updateColor.
 */
package yo.nativeland.oriental.mountains

import rs.core.event.ObjectEventListener
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeOfDayEntry
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.smoke.SmokeParticle

class FireSmoke: LandscapePart("smoke_mc") {
    private lateinit var smoke: SmokeParticle

    private lateinit var fireMonitor: TimeOfDayMonitor
    private var windy = false

    init {
        // Width comes from the shared range of 7000, the same distance used for the smoke's color
        // transform.
        width = range
    }

    private val listener = object : ObjectEventListener<TimeOfDayEntry> {
        override fun onEvent(value: TimeOfDayEntry) {
            // While the weather is windy, fire times fade the smoke in or out instead of switching
            // it at once.
            windy = context.weather.isWindy
            updatePlayState()
        }
    }

    private fun updateSmoke() {
        var windSpeed = context.windSpeed
        if (windSpeed.isNaN()) {
            windSpeed = 0f
        }
        // Puffs are rebuilt only when the wind speed actually changes, and running smoke is
        // recycled and repopulated so the puffs follow the new wind.
        if (smoke.getTargetWindSpeed() != windSpeed) {
            smoke.setWindSpeed(windSpeed)
            if (smoke.isRunning()) {
                smoke.recyclePuffs()
                smoke.populate()
            }
        }
        updatePlayState()
        updateColor()
    }

    private fun updateColor() {
        val matrix2 = smoke.requestColorTransform()
        context.findColorTransform(matrix2, range)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val isPlayEnabled = isPlay
        val isOk = isPlayEnabled && fireMonitor.currentValue() == "ok"
        // Nothing happens if the smoke already runs exactly when it should.
        if (smoke.isRunning() == isOk) return
        if (windy) {
            if (isOk) {
                smoke.fadeIn()
            } else {
                smoke.fadeOut()
            }
        } else {
            if (isOk) {
                smoke.populate()
            } else {
                smoke.recyclePuffs()
            }
            smoke.setPlay(isOk)
        }
    }

    override fun doInit() {
        val fireMonitor = TimeOfDayMonitor()
        this.fireMonitor = fireMonitor
        val step = 0.5f
        val min = step
        // Entries alternate between ok and empty, starting at 0.5 and ending with ok at 21, and
        // the smoke runs only while the current value is ok.
        val list = ArrayList<TimeOfDayEntry?>()
        list.add(TimeOfDayEntry(min, "ok"))
        list.add(TimeOfDayEntry(3f, ""))
        list.add(TimeOfDayEntry(6f, "ok"))
        list.add(TimeOfDayEntry(7f, ""))
        list.add(TimeOfDayEntry(8f, "ok"))
        list.add(TimeOfDayEntry(13f, ""))
        list.add(TimeOfDayEntry(14f, "ok"))
        list.add(TimeOfDayEntry(20f, ""))
        list.add(TimeOfDayEntry(21f, "ok"))
        fireMonitor.setEntries(list)
        fireMonitor.setMoment(context.momentModel.clock)
        val smoke = SmokeParticle(checkNotNull(YoStage.instance.sceneController.landscapeShareTask.spriteTree).getTextures("Puff2"))
        smoke.x = 935f * getScale()
        smoke.y = 35f * getScale()
        val scale = getScale() * 0.75f
        smoke.scaleX = scale
        smoke.scaleY = scale
        smoke.setIntensity(0f)
        this.smoke = smoke
    }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.listeners.add(listener)
        updateSmoke()
    }

    override fun doDetach() {
        // The container may be another season page by now: the smoke leaves the one it is on.
        smoke.removeFromParent()
        fireMonitor.listeners.remove(listener)
    }

    override fun onDispose() {
        // doInit sets the lateinit monitor and smoke, so a part that was never initialized has
        // nothing to dispose.
        if (!this.isInitialized) {
            return
        }
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged) {
            if (!delta.weatherChanged) {
                if (delta.lightChanged) {
                    updateColor()
                }
                return
            }
        }
        // A weather change clears windy, so any play change it triggers switches the smoke at
        // once. The listener sets windy again from the weather at the next fire time.
        windy = false
        updateSmoke()
    }

    override fun onActiveChanged(value: Boolean) {
        updatePlayState()
    }

    companion object {
        private var range = 7000f
    }
}
