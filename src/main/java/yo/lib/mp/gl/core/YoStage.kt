package yo.lib.mp.gl.core

import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import yo.core.weather.WeatherIconPicker
import yo.lib.mp.gl.ui.weather.WeatherUi
import yo.lib.mp.gl.view.screen.alarm.AlarmScreen

class YoStage(renderer: StageRenderer) : PixiStage(renderer) {

    val sceneController = CoreTextureRepo(renderer)
    val weatherModel by lazy { createWeatherModel() }

    val weatherUi by lazy { createWeatherUi() }

    /** The alarm prompt that the host shows over the stage while an alarm rings. */
    val alarmScreen by lazy { AlarmScreen(this) }


    /**
     * Dispatches an event to the RS stage.
     * Returns true if event is consumed
     */
    fun dispatchEvent(rsEvent: KeyEvent2, t: Long): Boolean {
        // Layout listeners see the key event first, and the focus manager only gets it when none
        // of them consumed it.
        layoutEvent.fire(rsEvent)
        if (rsEvent.consumed) return true
        return ui.focusManager.onKeyEvent(rsEvent)
    }

    override fun doDispose() {
        ui.controlStyle?.clearInitializers()
        // weatherUi and weatherModel are lazy, so disposing creates them if they were never used.
        sceneController.disposeAll()
        weatherUi.dispose()
        weatherModel.reset()
        super.doDispose()
    }



    private fun createWeatherModel(): WeatherIconPicker {
        val res = WeatherIconPicker()
        return res
    }

    private fun createWeatherUi(): WeatherUi {
        val res = WeatherUi()
        return res
    }

    companion object {
        val instance: YoStage
            get() {
                // Throws ClassCastException when the current PixiStage instance is not a YoStage.
                return PixiStage.getCurrent() as YoStage
            }
    }
}
