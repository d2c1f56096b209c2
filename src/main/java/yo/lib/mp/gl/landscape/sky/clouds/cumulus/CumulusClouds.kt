/*
 * Drives a field of cumulus clouds from the landscape weather. The weather's primary and secondary
 * cloud codes are looked up in a small table of ranges and passed to the field as min and max
 * values, and a scale is applied only when the two codes differ. The field advances on every
 * renderer tick using the ticker's millisecond time. Layout sizes the field, sets its wind speed
 * and recolours it from the sky and mist light. Model changes and activation reapply the weather,
 * and stage add and remove create and dispose the wind.
 */
package yo.lib.mp.gl.landscape.sky.clouds.cumulus

import java.util.HashMap

import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.TextFormat

import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class CumulusClouds(sky: SkyBase, val atlas: TextFormat) : SkyChild(sky) {

    private var cloudCount = 5
    private var cloudType = "cloud"
    /**
     * Declared after cloudCount and cloudType so that both already hold their values when the
     * field is built.
     */
    val clouds = CloudField(atlas, cloudType, cloudCount)
    var wind: CloudWind? = null
    var showFair: Boolean = true
    /**
     * Built on first lookup. Its keys are the only cloud codes that produce clouds, and any other
     * code that reaches getTemplate throws.
     */
    private val templates: HashMap<String, CumulusRange> by lazy {
        createTemplates()
    }
    private var speedFactor = 1.0f
    /**
     * Added to the ticker in init and removed in doDispose, so every instance must be disposed to
     * stop receiving ticks. The cast assumes each tick event carries a Long.
     */
    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            tick(e as Long)
        }

        fun tick(elapsedCount: Long) {
            // clouds follow the stage ticker time, not the elapsed count
            val time: Long = sky.skyModel.landscapeContext.renderer.ticker.timeMs
            clouds.tick(time)
        }
    }
    private val tint = Color2()

    init {
        clouds.setSpeedLimits(1f, 4000f)
        clouds.setSizeRange(CumulusConstants.getSizeRange())
        addChild(clouds)
        sky.skyModel.landscapeContext.renderer.ticker.onTick.add(tickListener)
    }

    private fun getTemplate(mode: String): CumulusRange {
        return templates[mode] ?: throw RuntimeException("clouds template not found, cloudsMode=\"$mode\"")
    }

    private fun applyWeather() {
        val currentWeather = landscapeContext.weather
        val sky = currentWeather.sky
        val primary = sky.clouds.value
        val secondary = sky.cloudsArea.value

        var primaryMax = 0.0f
        var primaryMin = 0.0f
        var secondaryMax = 0.0f
        var secondaryMin = 0.0f
        var scale = 0.0f
        // Null, clear and overcast give no clouds, and fair is skipped while showFair is false. In
        // those cases min and max stay 0, which sets the field's primary range to zero.
        val primaryOn = primary != null && primary != "clear" && primary != "overcast" && (primary != "fair" || showFair)
        if (primaryOn) {
            val r = getTemplate(checkNotNull(primary))
            primaryMax = r.max
            primaryMin = r.min
        }
        clouds.setPrimaryMin(primaryMin)
        clouds.setPrimaryMax(primaryMax)

        // The same rules as for the primary code, applied separately to the cloud area code.
        val secondaryOn = secondary != null && secondary != "clear" && secondary != "overcast" && (secondary != "fair" || showFair)
        if (secondaryOn) {
            val r = getTemplate(checkNotNull(secondary))
            secondaryMax = r.max
            secondaryMin = r.min
        }

        clouds.setSecondaryMin(secondaryMin)
        clouds.setSecondaryMax(secondaryMax)

        // Scale stays 0 when both codes are equal, including when both are null.
        if (primary != secondary) {
            scale = currentWeather.getScale()
        }
        clouds.scale = scale

        // Validates the field at once with the new ranges and scale.
        clouds.validateNow()
        // Maps sky brightness to alpha: brightness 0 gives 0.2 and 1 gives 1.0, so the clouds stay
        // partly visible in the dark.
        clouds.alpha = landscapeContext.sky.brightness * .8f + .2f
    }

    private fun createTemplates(): HashMap<String, CumulusRange> {
        var result = HashMap<String, CumulusRange>()
        result.put("fair", CumulusRange(10f, .075f))
        result.put("partlyCloudy", CumulusRange(10f, .75f))
        result.put("mostlyCloudy", CumulusRange(52f, 1.5f))
        return result
    }


    private fun updateColor() {
        val color = landscapeContext.sky.color
        // The mist is sampled at half this child's height, so one light colour is used for the
        // whole field.
        val y = this.height / 2
        val sunColor = this.skyModel.mistCover.getAlphaColor(y, tint)
        // The sun's light in the mist at mid height is added by its alpha; none adds nothing.
        ColorUtil.applyLight(clouds.requestColorTransform(), color, sunColor.color, sunColor.alpha)
        clouds.applyColorTransform()
    }

    /**
     * Called both on validation changes and on layout. The wind is skipped while it is null, which
     * is the case before the first stage add.
     */
    private fun updatePlay() {
        val play = this.isPlay
        clouds.isPlay = play
        wind?.setPlay(play)

    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelState
        val contextDelta: ContextDelta? = delta.contextDelta
        // Weather is reapplied before invalidating, so the following layout pass sees the new
        // ranges.
        if (contextDelta != null || delta.all) {
            applyWeather()
        }

        if (delta.all) {
            invalidate()
        } else if (contextDelta != null) {
            if (contextDelta.allChanged || contextDelta.weatherChanged) {
                invalidate()
            } else if (contextDelta.lightChanged && clouds.isVisible) {
                invalidate()
            }
        }
    }

    override fun doDispose() {
        val sky2 = sky
        // The ticker listener is removed before the base disposal runs.
        sky2.skyModel.landscapeContext.renderer.ticker.onTick.remove(tickListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A new wind is created on each stage add and disposed on each stage remove.
        wind = CloudWind(this)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        wind?.dispose()
    }

    override fun onValidatedChanged(value: Boolean) {
        updatePlay()
    }

    override fun applyLayout() {
        clouds.x = 0f
        clouds.y = 0f
        clouds.setSize(this.width, this.height)

        // With timeSpeed 1, speedFactor 1 and density 2, this gives 1.0. A higher density gives
        // slower clouds.
        var windSpeed = CoreConfig.timeSpeed * 2 * speedFactor / CoreConfig.density
        clouds.setWindSpeed(windSpeed)
        updateColor()
        updatePlay()
    }


    override fun setActive(r: Boolean) {
        // Returns early, so a repeated call with the same value does not reapply the weather.
        if (isActive() == r) return
        super.setActive(r)
        if (r) {
            applyWeather()
        }
    }
}
