/*
 * Renders a landscape's water or ice surface as one shader-drawn quad, driven by season, sky,
 * wind, fog and rain. doInit builds the uniform arrays, the fallback textures, a 256-pixel frame
 * buffer shared by the wave helpers, and then the macro set and the uniforms. updateUniforms
 * re-reads the weather and sky into those arrays, and doRender advances time-based offsets,
 * uploads the arrays, binds textures to fixed units and draws. The feature setters change a flag
 * and, once initialized, rebuild the macro set on the GL thread, which swaps the shader. The
 * season selects LIQUID or ICE, and each state uses its own shader, textures and set of uniforms.
 */
package yo.lib.mp.gl.landscape.parts.water.real

import android.opengl.GLES20
import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.TaskEvent
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.QuadBatch
import rs.lib.mp.gl.core.Shader2
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureHolder
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.core.AppdataTextureTask
import yo.lib.mp.gl.landscape.context.FogController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import yo.lib.mp.model.landscape.WaterConfig
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    /**
     * Played seconds summed from frame deltas; it only grows while playing and is passed to the
     * ripple helpers.
     */
    private var time = 0.0f
    private var deepWater = false
    private var isDeepFoamShadow = true
    private var interactive = false
    private val glGeometry = QuadBatch()
    /**
     * One loading task per TextureType.index; NUM gives the size of 4, and a slot stays null until
     * loadTexture fills it.
     */
    private var textures = arrayOfNulls<TextureHolder>(TextureType.NUM.index)
    /**
     * Slot 0 is checked for the water shader and slot 1 for the ice shader in getShader.
     */
    private var shaders = arrayOfNulls<Shader2>(2)
    /**
     * Must be assigned before the first render, because doRender reads isReflectionReady on it
     * every frame.
     */
    lateinit var reflection: LandscapeReflection
    /**
     * Bound to unit 7 in the LIQUID state whenever it is non-null.
     */
    private var reflectionTexture: MpTexture? = null
    /**
     * Its height sets the projection size in doInit, and null adds NO_MASK in updateMacros;
     * setting it triggers neither step.
     */
    private var maskTexture: MpTexture? = null
    /**
     * 256x256 target shared by geoWaves and both ripple helpers; created in doInit and released in
     * unregisterSurface.
     */
    private lateinit var fbo: FrameBuffer
    private var startTime: Long = 0
    /**
     * Seconds since startTime at the previous frame, kept so doRender can take deltas.
     */
    private var lastTime = 0f
    /**
     * When non-zero it replaces the wall clock in doRender and also counts as playing.
     */
    var userTime: Long = 0
    /**
     * x,y are the renderer size in pixels and z,w the view's width/height and height/width ratios;
     * stageListener swaps only x and y.
     */
    var resolution = Vec4(0f, 0f, 1f, 1f)
    /**
     * Rotation built from angleX in doInit and uploaded as the rotation matrix uniform.
     */
    lateinit var rot: Vec4
    /**
     * rgb is the fog color from setFogColor and w the density from setFogDistance.
     */
    private var fogParams = Vec4(1f, 1f, 1f, 0f)

    private var contrast = 0f
    /**
     * [unitsToMeters, fogZ, horizon y counted from the bottom, fog distance factor].
     */
    private lateinit var fogParams2: FloatArray
    /**
     * params is [camY, angleX, smoothness, biasY]; params2 through params5 are shader vectors
     * created in doInit, so updateWaveParams and setFogDistance throw if called earlier.
     */
    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    /**
     * [lengthy reflections, smooth reflections, low-frequency wave height, low-frequency wave
     * frequency]; doRender uploads a copy of it.
     */
    private lateinit var params3: FloatArray
    /**
     * [low-frequency choppiness, reflection percent, wave frequency x, wave frequency y].
     */
    private lateinit var params4: FloatArray

    /**
     * Foam values, written only while foam is enabled and uploaded only then.
     */
    private lateinit var params5: FloatArray
    /**
     * [sun x, sun y counted from the bottom, radius, intensity], filled by updateUniforms.
     */
    private var sunParams: FloatArray = floatArrayOf(0.0f, 0f, 0f, 0f)
    private var sunColor = Vec4(1f)
    private var daytimeColor = Vec4(1f)
    private var ambientColor = Vec4(1f)
    private var timeScale = 1f
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var ripplePos = Point2()
    /**
     * Pointer id from touchWaves.addPoint, or -1 before the first touch.
     */
    private var touchPointer = -1
    private var waveFrequency = Point2()
    private var smoothness = 0f
    private var waterColor = Vec4(1f)
    /**
     * UNKNOWN until updateConfigForWeather first picks LIQUID or ICE.
     */
    var state = WaterState.UNKNOWN
        private set
    /**
     * xy is the main wave drift and zw the low-frequency drift, both advanced and wrapped in
     * doRender.
     */
    private var offset = Vec4()
    private var flowDirection = Point2(1f, 0f)

    /**
     * Fresh clone of waterConfig on each state change; updateWaveParams writes derived speeds into
     * it but reads the base speeds from waterConfig, so repeated calls do not compound.
     */
    private lateinit var currentConfig: WaterConfig
    var isInitialized = false
        private set
    private var beach = true
    /**
     * Swaps resolution x and y when they disagree with the stage orientation; for example
     * 1920x1080 on a portrait stage becomes 1080x1920. z and w are kept.
     */
    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val stage = checkNotNull(this@WaterLayer.stage)
            if (stage.isPortrait() && resolution.data[0] > resolution.data[1]
                || !stage.isPortrait() && resolution.data[0] < resolution.data[1]
            ) {
                val r = resolution
                resolution = Vec4(r.data[1], r.data[0], r.data[2], r.data[3])
            }
        }
    }
    /**
     * Rain-driven ripples whose clearValue updateUniforms sets from rain intensity; like
     * touchWaves it is only initialized in doInit when interactive is set.
     */
    private var geoWavesA = InteractiveRipple()
    private var touchWaves = InteractiveRipple()
    private var geoWaves = GeoWaves()
    /**
     * Its isAware follows isPlaying, and it is cleared when the layer leaves the stage.
     */
    private var foamListener: OceanSound? = null
    private var waveOffset = Point2()
    /**
     * The flags from here down are turned into shader macros by updateMacros; allowInteractive
     * also decides whether winter yields ice.
     */
    private var sss = true
    private var foamGlobal = true
    private var foamLocal = true
    private var foamShadow = true
    private var snow = true
    private var allowInteractive = true
    private var realReflection = false
    /**
     * 1x1 fallbacks bound when the foam, ice, noise or ripple textures are not loaded.
     */
    private lateinit var transparentDummy: MpTexture
    private lateinit var rippleDummy: MpTexture

    /**
     * A default 200x200 view size gives a hit rect, and being interactive lets doMotion receive
     * touches.
     */
    init {
        name = "waterLayer"
        setViewSize(200f, 200f)
        isInteractive = true
    }

    /**
     * FIXED keeps the direction set in doInit. Otherwise a vertical vector is rotated by the cloud
     * direction, and its x is pushed 0.5 further from zero before normalizing: a rotated (0.6,
     * -0.8) becomes (1.1, -0.8) and then about (0.81, -0.59). An x of exactly 0 is pushed to +0.5.
     */
    private fun updateFlowDirection(cloudDirection: Float) {
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) return
        flowDirection = Point2(0f, -1f)
        flowDirection = flowDirection.rotated(cloudDirection)
        // shift to the side
        flowDirection = flowDirection.add(Point2(if (flowDirection.data[0] < 0) -0.5f else 0.5f, 0.0f))
        flowDirection.normalize()
        // A negative dot product with the configured direction means the flow points against it,
        // so that component is removed. For c = (1, 0) and a flow of (-0.6, 0.8): d = -0.6, and
        // flow - c*d = (0, 0.8), which normalizes to (0, 1).
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val c = currentConfig.flowDirection
            val d = c.data[0] * flowDirection.data[0] + c.data[1] * flowDirection.data[1]
            if (d < 0) {
                flowDirection = flowDirection.minus(currentConfig.flowDirection.times(d))
                flowDirection.normalize()
            }
        }
    }

    /**
     * Maps wind speed to smoothness, which lies between 0.03 and 1. For a wind of 5: normalize
     * gives 5/18.92 ≈ 0.264, so smoothness ≈ 0.286. The other values derived from wind go into
     * currentConfig and the params arrays, depending on the state.
     */
    private fun updateWaveParams(windSpeed: Float) {
        smoothness = normalize(windSpeed) * 0.97f + 0.03f
        val sign = Math.signum(windSpeed)
        when (state) {
            WaterState.LIQUID -> {
                // Grows with the square of the wind: a wind of 4 gives 0.6125*16/80 = 0.1225. The
                // only caller passes abs(wind), so sign is 0 or 1.
                val waveHeight = 0.6125f * windSpeed * windSpeed * 1.0f / 80.0f * sign
                val r = windSpeed / 8
                val t = min(r, 1f)
                // A smoothstep of wind/8 that is remapped to [0.5, 1]: a wind of 4 gives t = 0.5,
                // a smoothstep of 0.5, and n = 0.75.
                val n = t * t * (3 - 2 * t) * 0.5f + 0.5f
                if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    waveFrequency.data[0] = currentConfig.waveFrequency * 0.25f
                    waveFrequency.data[1] = currentConfig.waveFrequency * 0.5f
                } else {
                    waveFrequency.data[0] = currentConfig.waveFrequency * 0.5f
                    waveFrequency.data[1] = currentConfig.waveFrequency * 0.5f
                }
                params4[2] = waveFrequency.data[0]
                params4[3] = waveFrequency.data[1]
                val frequency = (waveFrequency.data[0] + waveFrequency.data[1]) * 0.5f
                // Scaled from waterConfig's base speed rather than currentConfig's own value, so
                // each call starts from the same base.
                currentConfig.windSpeed = waveHeight * frequency * waterConfig.windSpeed * 1.5f
                currentConfig.lfWindSpeed = waveHeight * currentConfig.lfWaveFrequency * waterConfig.windSpeed * waterConfig.lfWindSpeed
                // This local value shadows the field, and the later this.smoothness reads use the
                // field. For a field of 0.286: OCEAN gives 0.136^0.6 ≈ 0.30, and the other types
                // give sqrt ≈ 0.535. OCEAN stays at 0 below 0.15.
                val smoothness = if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    (max(smoothness - 0.15f, 0.0f)).pow(0.6f)
                } else {
                    smoothness.pow(0.5f)
                }
                params3[2] = currentConfig.lfWaveHeight * smoothness * (0.8f * n + 0.2f)
                params4[0] = currentConfig.lfWaveChoppy * sqrt(this.smoothness)
                params3[3] = currentConfig.lfWaveFrequency / (0.4f + 0.6f * n)
                // A smoothstep of sqrt(field) times 1.5; a field of 0.286 gives s ≈ 0.535 and
                // about 0.83. With a local smoothness of 0.535, 1 - 0.535 is raised to the 0.75
                // floor, so frequency2 ≈ 0.62.
                val waveHeight2 = 1.5f * sqrt(this.smoothness).let { it * it * (3 - 2 * it) }
                val frequency2 = waveHeight2 * (1.0f - smoothness).coerceAtLeast(0.75f)
                params2[2] = currentConfig.waveHeight * frequency2
                params3[0] = currentConfig.lengthyReflections - this.smoothness * 0.15f
                currentConfig.waterSpeed = waterConfig.waterSpeed * (1.0f + this.smoothness * 0.2f)
                params3[1] = currentConfig.smoothReflections * (1.0f + this.smoothness.pow(0.333f) * currentConfig.smoothReflectionsMax)
                params2[3] = (currentConfig.opacity * (0.9f + this.smoothness * 0.3f)).coerceAtMost(1.0f)
                params2[1] = (currentConfig.fresnelF0 + this.smoothness * 0.1f).coerceAtMost(1.0f)
                // The floor of 0.2 keeps fresnel and opacity from collapsing to zero at low
                // contrast.
                contrast = computeContrast()
                params2[1] = params2[1] * contrast.coerceAtLeast(0.2f)
                params2[3] = params2[3] * contrast.coerceAtLeast(0.2f)
                // With foam disabled, params5 keeps its old values and doRender does not upload
                // it.
                if (isFoamEnabled) {
                    params5[0] = -0.75f * this.smoothness.pow(0.5f) + 0.95f
                    params5[1] = -0.05f * this.smoothness + 0.1f
                    params5[2] = 0.69f * this.smoothness + 0.3f
                    params5[3] = this.smoothness.pow(1.2f) * 0.75f
                }
            }

            // Ice uses a much smaller wave height and the base config values directly, with no
            // scaling by smoothness or contrast.
            WaterState.ICE -> {
                val waveHeight = 0.6125f * windSpeed * windSpeed * 0.03f / 5f * sign
                currentConfig.windSpeed = waveHeight * waterConfig.windSpeed
                waveFrequency.data[0] = currentConfig.waveFrequency
                waveFrequency.data[1] = currentConfig.waveFrequency
                params4[2] = waveFrequency.data[0]
                params4[3] = waveFrequency.data[1]
                params2[2] = currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections
                params2[1] = currentConfig.fresnelF0
                params2[3] = currentConfig.opacity
                params3[1] = currentConfig.smoothReflections
            }

            // Only smoothness is written before a state has been chosen.
            WaterState.UNKNOWN -> {}
        }

        params[2] = smoothness
    }

    /**
     * Winter with allowInteractive chosen means ICE, and anything else means LIQUID. Textures are
     * requested before the state check on every call, but loadTexture skips tasks that are running
     * or done. Only a real change of state clones the config, and updateMacros must follow so the
     * shader matches.
     */
    private fun updateConfigForWeather() {
        if (landscapeContext.momentEvent.getSeasonId() == "winter" && allowInteractive) {
            loadTexture(TextureType.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, "water/noise_0.jpg", 60)
            if (state == WaterState.ICE) return
            state = WaterState.ICE
            currentConfig = waterConfig.clone()
            currentConfig.setIceParameters()
        } else {
            loadTexture(TextureType.FOAM, "water/foam_0.jpg", 44)
            if (state == WaterState.LIQUID) return
            state = WaterState.LIQUID
            currentConfig = waterConfig.clone()
        }
        // Runs only on a state change, so the sound turns off when water freezes.
        foamListener?.isAware = isPlaying
    }

    /**
     * Clamps smoothness to [0, 0.17] and applies t²(3-2t), then blends toward 1 as timeScale
     * falls. With a smoothness of 0.1 and a timeScale of 1 this gives 0.028; with a timeScale of 0
     * (full cover) it gives 1. Any state but LIQUID gives 1.
     */
    private fun computeContrast(): Float {
        if (state != WaterState.LIQUID) return 1.0f
        val t = MathUtil.clamp(smoothness, 0f, 0.17f)
        val contrast = t * t * (3 - 2 * t)
        return 1f - (1f - contrast) * timeScale
    }

    /**
     * Loads the ice or water program with the current macro set, so currentConfig.macros must
     * already be rebuilt; the returned shader is released later by updateMacros or
     * unregisterSurface.
     */
    private fun getShader(state: WaterState): Shader2 {
        val name: String
        if (state == WaterState.ICE) {
            if (null != shaders[1]) return shaders[1]!!
            name = "ice"
        } else {
            if (null != shaders[0]) return shaders[0]!!
            name = "water"
        }
        return renderer.shaderManager.loadShader(renderer, "shaders/water/$name.glsl", currentConfig.macros.toSet())
    }

    /**
     * Null while the slot is empty or its task has not succeeded; callers then bind
     * transparentDummy.
     */
    private fun getLoadedTexture(i: Int): MpTexture? {
        val task = textures[i]
        return if (null == task || !task.isSuccess) null else task.texture
    }

    private val isFoamEnabled: Boolean
        get() {
            return currentConfig.allowFoam && (foamGlobal || foamLocal)
        }

    private val isPlaying: Boolean
        get() {
            return landscapeView.landscape.isPlay && state == WaterState.LIQUID
        }

    /**
     * A slot whose task is running or succeeded is left alone, so a failed load is retried on the
     * next call. RIPPLE goes through the renderer's texture manager. Other types use an
     * AppdataTextureTask, whose texture is created on the GL thread after success unless it was
     * disposed first.
     */
    fun loadTexture(type: TextureType, path: String, loadingWeight: Int = 42) {
        val task = textures[type.index]
        if (task != null && (task.isRunning || task.isSuccess)) return
        log("WaterLayer.loadTexture($type, $path)")
        if (type == TextureType.RIPPLE) {
            textures[type.index] = landscapeView.renderer.textureManager.loadTexture(landscapeView.renderer, path, loadingWeight).also { it.start() }
            return
        }
        val task2 = AppdataTextureTask(renderer, path, 604800000L)
        task2.loadingWeight = loadingWeight
        task2.onFinishSignal.once(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                if (!task2.isSuccess) return
                val atlas = task2.requireTexture()
                renderer.queueOnGlThread {
                    if (!atlas.isDisposed) {
                        atlas.create()
                    }
                }
            }
        })
        textures[type.index] = task2
        task2.start()
    }

    /**
     * Both the sound and the uniforms depend on whether the landscape plays.
     */
    private fun onLandscapePlayChange(event: Any?) {
        foamListener?.isAware = isPlaying
        updateUniforms()
    }

    private fun onSkyChange(event: DeltaEvent) {
        updateUniforms()
    }

    /**
     * Starts again from the base macros each time, so cleared flags drop out. The foam macros also
     * need allowFoam, and interactive needs the config's allowInteractive. It loads and releases
     * shaders, which is why the setters queue it on the GL thread.
     */
    private fun updateMacros() {
        currentConfig.macros = waterConfig.macros.toMutableList()
        if (maskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }
        if (sss) currentConfig.macros.add("SSS")
        if (beach) currentConfig.macros.add("BEACH")
        if (deepWater) currentConfig.macros.add("DEEP_WATER")
        if (currentConfig.allowFoam) {
            if (foamLocal) currentConfig.macros.add("FOAM_LOCAL")
            if (foamGlobal) currentConfig.macros.add("FOAM_GLOBAL")
            if (isDeepFoamShadow) currentConfig.macros.add("FOAM_SHADOW")
        }
        if (currentConfig.allowInteractive && interactive) {
            currentConfig.macros.add("INTERACTIVE")
        }
        if (snow) currentConfig.macros.add("SNOW")
        // The shader mixes the reflection texture (unit 7) in by daylight.
        if (realReflection) currentConfig.macros.add("USE_REAL_REFLECTION")
        // A field of view under 25 selects tracing mode 1.
        if (currentConfig.fov < 25) {
            currentConfig.macros.add("SEA_TRACING_MODE 1")
        } else {
            currentConfig.macros.add("SEA_TRACING_MODE 0")
        }
        // The renderer shares one shader per macro set and counts its users, so each load of the
        // new set is matched by a release of the one held before.
        val old = shader
        shader = getShader(state)
        if (old != null) {
            renderer.shaderManager.releaseShader(old)
        }
        geoWaves.compileShader(currentConfig.macros.toSet())
    }

    /**
     * Does nothing before GL is set up. The state is checked first, because a change means new
     * macros and a new shader. timeScale is (1 - cloud coverage)²: a coverage of 0.5 gives 0.25,
     * and full cover gives 0.
     */
    private fun updateUniforms() {
        if (!isGlInitialized) return
        val oldState = state
        updateConfigForWeather()
        if (oldState != state) {
            updateMacros()
        }
        timeScale = (1f - landscapeContext.weather.sky.getCoverage()).pow(2f)
        val viewOffset = landscapeView.horizonY
        val sunPos = Point2()
        sky.getSunPosition(sunPos)
        // Half of the scaled sun radius; it serves as the disk radius for visibility, fog and
        // sun_params.
        var sunRay = sky.sunRadius * sky.scale / 2.0f
        val sunY = sunPos.data[1] - sunRay * 0.9f

        val apparentHorizonY = landscapeView.viewInfo.manifest.horizonLevel
        val globalApparentHorizonY = localToGlobal(Point2(0.0f, apparentHorizonY)).data[1]
        // The horizon is converted to global coordinates to compare with sunY; isSun holds while
        // sunY is less than it.
        val isSun = sunY < globalApparentHorizonY

        val sunColor: Int
        val sunIntensity: Float
        if (isSun) {
            sky.getSunPosition(sunPos)
            sunColor = sky.getSunColor()
            sunIntensity = landscapeView.computeSunVisibility(sunPos.data[0], sunPos.data[1], sunRay)
        } else {
            // below the horizon the moon takes the place of the sun
            sky.getMoonPosition(sunPos)
            sunRay = sky.sunRadius * sky.scale / 2f
            sunIntensity = landscapeView.computeSunVisibility(sunPos.data[0], sunPos.data[1], sunRay)
            sunColor = 0xFFFFFF
        }

        val weather = landscapeContext.weather
        val precipitation2 = weather.wind
        updateWaveParams(abs(landscapeContext.windSpeed))
        // The test passes for every finite value; NaN and infinite directions fall back to -90.
        if (abs(precipitation2.direction.value) <= Float.MAX_VALUE) {
            updateFlowDirection(precipitation2.direction.value)
        } else {
            updateFlowDirection(-90.0f)
        }

        // This falls off with the distance from the sun or moon to the view's horizon line. For a
        // radius of 20 and a distance of 10: sqrt(1 - 0.375) * 20 ≈ 15.8. It reaches zero at a
        // distance of 4/3 of the radius.
        val fogZ = sqrt(max(1f - abs(sunPos.data[1] - viewOffset) / sunRay * 0.75f, 0.0f)) * sunRay

        // setFogDistance also fills fogParams2[3], so it runs before the other fogParams2 entries
        // are written.
        val fogDistance = landscapeContext.fog.getWeatherValue()
        setFogDistance(fogDistance)
        setFogColor(landscapeContext.fog.fogColor)
        this.fogParams2[1] = fogZ
        this.fogParams2[2] = localToGlobal(Point2(0.0f, currentConfig.horizonLevel)).data[1]
        // Counts the horizon from the bottom: a height of 1080 and a y of 400 give 679.
        this.fogParams2[2] = resolution.data[1] - fogParams2[2] - 1f

        // rain
        val precipitation = weather.sky.precipitation
        // Reset to -100 every update, and replaced only by rain intensity above 0.0001.
        geoWavesA.clearValue = -100f
        if (precipitation.isRain()) {
            val rainValue = precipitation.getIntensityValue()
            if (rainValue > 0.0001f) {
                geoWavesA.clearValue = rainValue
            }
        }

        // sunColor
        val sunTransform: Vec3
        // At night the sun tint is white; otherwise it is the sky color.
        if (landscapeView.viewInfo.isNight()) {
            sunTransform = Vec3(1f)
        } else {
            val sunTransformColor = landscapeContext.sky.color
            sunTransform = Vec3(sunTransformColor)
        }
        // The tinted water color keeps 40% and adds 24% of the fog color. For one channel: a
        // config of 0.5 times a tint of 0.8 is 0.4, times 0.4 is 0.16; a fog of 1.0 adds 0.24,
        // giving 0.40, which the squaring below turns into 0.16.
        if (state == WaterState.LIQUID) {
            val foamColor = landscapeContext.fog.fogColor
            val darkWaterColor = Vec3(foamColor)
            val foamBrightness = 0.6f
            val foamDarkness = 0.76f
            var c = Vec3(currentConfig.color)
            waterColor.data[0] = c.data[0]
            waterColor.data[1] = c.data[1]
            waterColor.data[2] = c.data[2]
            c = Vec3(waterColor.data[0], waterColor.data[1], waterColor.data[2])
            c = Vec3(c.data[0] * sunTransform.data[0], c.data[1] * sunTransform.data[1], c.data[2] * sunTransform.data[2])
            waterColor.data[0] = c.data[0]
            waterColor.data[1] = c.data[1]
            waterColor.data[2] = c.data[2]
            c = Vec3(waterColor.data[0], waterColor.data[1], waterColor.data[2])
            c = Vec3(
                c.data[0] * (1f - foamBrightness), c.data[1] * (1f - foamBrightness),
                c.data[2] * (1f - foamBrightness)
            )
            val d = Vec3(
                darkWaterColor.data[0] * (1f - foamDarkness), darkWaterColor.data[1] * (1f - foamDarkness),
                darkWaterColor.data[2] * (1f - foamDarkness)
            )
            val sum = Vec3(c.data[0] + d.data[0], c.data[1] + d.data[1], c.data[2] + d.data[2])
            waterColor.data[0] = sum.data[0]
            waterColor.data[1] = sum.data[1]
            waterColor.data[2] = sum.data[2]

            // w marks whether the sun (1) or the moon (0) lights the scene.
            ambientColor = Vec4(sunTransform,
                if (isSun) 1f else 0f)
        } else {
            // Ice tints the config color by the sky color only, with no fog mixed in.
            val transform = landscapeContext.sky.color
            val skyColor = Vec3(transform)
            var c = Vec3(currentConfig.color)
            waterColor.data[0] = c.data[0]
            waterColor.data[1] = c.data[1]
            waterColor.data[2] = c.data[2]
            c = Vec3(waterColor.data[0], waterColor.data[1], waterColor.data[2])
            c = Vec3(c.data[0] * skyColor.data[0], c.data[1] * skyColor.data[1], c.data[2] * skyColor.data[2])
            waterColor.data[0] = c.data[0]
            waterColor.data[1] = c.data[1]
            waterColor.data[2] = c.data[2]

            ambientColor = Vec4(skyColor,
                if (isSun) 1f else 0f)
        }

        // the water color is squared
        var c = Vec3(waterColor.data[0], waterColor.data[1], waterColor.data[2])
        val sameColor = Vec3(waterColor.data[0], waterColor.data[1], waterColor.data[2])
        c = Vec3(c.data[0] * sameColor.data[0], c.data[1] * sameColor.data[1], c.data[2] * sameColor.data[2])
        waterColor.data[0] = c.data[0]
        waterColor.data[1] = c.data[1]
        waterColor.data[2] = c.data[2]

        // Uploaded only when the shader was built with USE_REAL_REFLECTION.
        daytimeColor.data[0] = sunTransform.data[0]
        daytimeColor.data[1] = sunTransform.data[1]
        daytimeColor.data[2] = sunTransform.data[2]

        // Recomputed here because updateWaveParams sets contrast only in LIQUID; in ICE this
        // yields 1.
        contrast = computeContrast()
        sunParams[0] = sunPos.data[0]
        // y is counted from the bottom, as for the fog horizon.
        sunParams[1] = resolution.data[1] - sunPos.data[1] - 1
        sunParams[2] = sunRay
        // Full cloud cover makes timeScale 0 and so removes the sun's light.
        sunParams[3] = sunIntensity * timeScale * contrast

        val sunColorVec = Vec3(sunColor)
        this.sunColor.data[0] = sunColorVec.data[0]
        this.sunColor.data[1] = sunColorVec.data[1]
        this.sunColor.data[2] = sunColorVec.data[2]
        // Alpha carries timeScale, so the sun tint also fades with cloud cover.
        this.sunColor.data[3] = timeScale
    }

    /**
     * Frees what doInit made. The shader is set to null after release so a later updateMacros does
     * not release it a second time.
     */
    private fun unregisterSurface() {
        geoWaves.release(isGlInitialized)
        if (interactive) {
            geoWavesA.bind()
            touchWaves.bind()
        }
        rippleDummy.dispose()
        transparentDummy.dispose()
        fbo.release()
        val s = shader
        if (s != null) {
            renderer.shaderManager.releaseShader(s)
        }
        shader = null
    }

    /**
     * Re-reads weather, sky and fog into the uniforms on demand.
     */
    fun refresh() {
        updateUniforms()
    }

    /**
     * Throws if the manifest has no water section.
     */
    val waterConfig: WaterConfig
        get() = checkNotNull(landscapeView.viewInfo.manifest.water)

    /**
     * Textures are disposed in every case, but the GL resources only when GL was initialized.
     */
    override fun doDispose() {
        for (item in textures) {
            item?.dispose()
        }
        if (isGlInitialized) {
            unregisterSurface()
        }
        foamListener?.dispose()
        super.doDispose()
    }

    /**
     * May run again: the old surface is released first. The mask height, or else the view height,
     * sets the projection. updateConfigForWeather picks the state and currentConfig before the
     * params arrays are read from it.
     */
    override fun doInit() {
        GlUtils.checkGlError("WaterLayer.doInit() 1")
        if (isInitialized) {
            unregisterSurface()
        }
        val projectionSize: Int
        val mask = maskTexture
        if (mask != null) {
            projectionSize = mask.height
        } else {
            projectionSize = landscapeView.height.toInt()
        }

        waterConfig.computeProjection(projectionSize)
        updateConfigForWeather()
        GlUtils.checkGlError("WaterLayer.doInit() 2")

        params = floatArrayOf(currentConfig.camY, currentConfig.angleX, 0.0f, currentConfig.biasY)
        params2 = floatArrayOf(
            currentConfig.dirZ,
            currentConfig.fresnelF0, currentConfig.waveHeight,
            currentConfig.opacity
        )
        params3 = floatArrayOf(
            currentConfig.lengthyReflections,
            currentConfig.smoothReflections, 0.0f, currentConfig.lfWaveFrequency
        )
        params4 = floatArrayOf(
            currentConfig.lfWaveChoppy,
            currentConfig.reflectionPercent, waveFrequency.data[0], waveFrequency.data[1]
        )
        params5 = floatArrayOf(0.0f, 0f, 0f, 0f)
        rot = Vec4.createRotation(currentConfig.angleX)

        val viewWidth = landscapeView.width.toFloat()
        val viewHeight = landscapeView.height.toFloat()
        resolution.data[0] = renderer.width.toFloat()
        resolution.data[1] = renderer.height.toFloat()
        // A 1000x500 view gives z = 2 and w = 0.5.
        resolution.data[2] = viewWidth / viewHeight
        resolution.data[3] = viewHeight / viewWidth
        fogParams2 = floatArrayOf(currentConfig.unitsToMeters, 0f, 0f, 1f)

        offset = Vec4(0f, 0f, 0f, 0f)
        waveOffset = Point2(0f, 0f)
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig.flowDirection
        }

        // A wind of 1 gives the wave arrays starting values; updateUniforms below replaces them
        // with real wind.
        updateWaveParams(1.0f)
        // 50000 is clamped to 3700, so fogParams2[3] starts at 1.
        setFogDistance(50_000f)

        // Fallback pixels for the units that doRender binds when a texture is missing.
        val rippleDummyData = byteArrayOf(127, 127, -1, -1)
        rippleDummy = MpTexture(renderer.textureManager, 1, 1, 4, rippleDummyData, 1)
        val transparentDummyData = byteArrayOf(0, 0, 0, 0)
        transparentDummy = MpTexture(renderer.textureManager, 1, 1, 4, transparentDummyData, 1)

        GlUtils.checkGlError("WaterLayer.doInit() 3")
        val fboSize = 256
        fbo = FrameBuffer(renderer, fboSize, fboSize)
        // Unbound so the following setup and drawing do not target the frame buffer.
        fbo.unbind()

        geoWaves.init(renderer, fbo)

        GlUtils.checkGlError("WaterLayer.doInit() 4")
        // The ripple helpers are only set up here, so turning interactive on later changes the
        // macros but needs a new doInit for the helpers.
        if (interactive) {
            geoWavesA.init(
                renderer,
                fbo,
                fboSize,
                false,
                InteractiveRipple.RippleType.RAIN
            )
            geoWavesA.decay = 0.96f
            geoWavesA.scale = 0.8f
            touchWaves.init(
                renderer,
                fbo,
                fboSize * 2,
                true,
                InteractiveRipple.RippleType.TOUCH
            )
            touchWaves.decay = 0.99f
            touchWaves.intensity = 0.5f
            touchWaves.scale = 0.1f

            // NEAR gives 0.25/camY, so a camY of 2 gives 0.125. Otherwise camY is clamped to
            // [1.33, 20] and d ≈ 0.55*sqrt(t) + 0.15; a camY of 4 gives 1.25/4 = 0.3125.
            if (currentConfig.type == WaterConfig.Type.NEAR) {
                touchWaves.scale = 0.25f / currentConfig.camY
            } else {
                val t = MathUtil.clamp(currentConfig.camY, 1.33333f, 20f)
                val d = 0.54999995f * t.pow(0.5f) + 0.15f
                touchWaves.scale = d / currentConfig.camY
            }

            touchWaves.offset = touchWaves.getHorizonUv(this)
        }
        GlUtils.checkGlError("WaterLayer.doInit() 5")
        // Called explicitly because updateConfigForWeather already set the state above, so
        // updateUniforms sees no change and would skip the rebuild.
        updateMacros()
        updateUniforms()
        GlUtils.checkGlError("WaterLayer.doInit()")
        startTime = App.currentTimeMillis()
        lastTime = 0.0f
        // Set last, so setters queue updateMacros only once everything above exists.
        isInitialized = true
    }

    /**
     * Consumes every event and converts it to fractions of the view: x 300 in a 600-wide view
     * gives 0.5. A down replaces any earlier pointer, a move updates it, and anything else removes
     * it.
     */
    override fun doMotion(event: TouchEvent) {
        val point = Point2(event.pointerX, event.pointerY)
        event.consumed = true
        val localPoint = globalToLocal(point, point)
        localPoint.data[0] = localPoint.data[0] / landscapeView.width
        localPoint.data[1] = localPoint.data[1] / landscapeView.height

        if (event.isDown) {
            if (touchPointer != -1) {
                touchWaves.removePoint(touchPointer)
            }
            touchPointer = touchWaves.addPoint()
            touchWaves.updatePoint(this, localPoint, touchPointer)
        } else if (event.isMove) {
            touchWaves.updatePoint(this, localPoint, touchPointer)
        } else {
            touchWaves.removePoint(touchPointer)
        }
    }

    /**
     * Time comes from the wall clock or from userTime. While paused the delta is 0, but lastTime
     * still advances, so resuming does not jump.
     */
    override fun doRender(transform: FloatArray) {
        val playing = landscapeView.landscape.isPlay || userTime != 0L
        val currentTime = ((if (userTime == 0L) {
            App.currentTimeMillis()
        } else {
            userTime
        }) - this.startTime) / 1000f
        val deltaTime = if (playing) (currentTime - this.lastTime) else 0.0f
        this.lastTime = currentTime
        time += deltaTime
        // With a 200x200 view and a 1000x500 renderer: x = 0.2 and y = 1000*200/(500*200) = 2.
        ripplePos.data[0] = viewWidth / renderer.width
        ripplePos.data[1] = renderer.width * viewHeight / (renderer.height * viewWidth)
        waveOffset.data[0] += currentConfig.waterSpeedLf * deltaTime
        waveOffset.data[1] += currentConfig.waterSpeed * deltaTime
        // wrap to make fract
        waveOffset.data[0] = waveOffset.data[0] - floor(waveOffset.data[0])
        waveOffset.data[1] = waveOffset.data[1] - floor(waveOffset.data[1])

        var windSpeed = 0.0f
        // FIXED flow adds a constant drift of 0.1/unitsToMeters, so it moves even without wind.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            windSpeed = 0.1f / currentConfig.unitsToMeters
        }
        val prevOffset = offset
        val direction = flowDirection.times((currentConfig.windSpeed + windSpeed) * deltaTime)
        val directionLf = flowDirection.times((currentConfig.lfWindSpeed + windSpeed) * deltaTime)
        val offsetChange = Vec4(direction, directionLf)
        offset = Vec4(
            prevOffset.data[0] + offsetChange.data[0], prevOffset.data[1] + offsetChange.data[1], prevOffset.data[2] + offsetChange.data[2],
            prevOffset.data[3] + offsetChange.data[3]
        )
        // Kotlin's % keeps the sign, so negative drift stays in (-27, 0] and (-1, 0].
        offset.data[0] = offset.data[0] % 27f
        offset.data[1] = offset.data[1] % 27f
        offset.data[2] = offset.data[2] % 1f
        offset.data[3] = offset.data[3] % 1f

        // Zoom comes from transform[0]: a viewWidth of 200 with a scale of 0.01 gives 1. The
        // denominator floor avoids division by zero at zoom 1, where touchX becomes 0.
        val zoom = 1.0f / (viewWidth * 0.5f * transform[0])
        val tlevel = ((-transform[12] - 1) / max((2 / zoom - 2), 0.00000001f)) * 2 - 1
        val touchX = tlevel * (1.0f - zoom) * 0.5f
        val touchY = (transform[13] * 0.5f + 0.5f - ripplePos.data[1] / zoom)

        // The helpers below draw into the frame buffer without blending or scissoring; scissoring
        // is turned back on before the water quad.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        if (interactive) {
            geoWavesA.update(deltaTime, time, playing)
            touchWaves.update(deltaTime, time, playing)
        }
        // A copy, so zeroing the low-frequency height before geo wave frames load leaves params3
        // intact.
        val worldOffset = params3.copyOf()
        if (!geoWaves.isLoaded) {
            worldOffset[2] = 0.0f
        }
        geoWaves.update(worldOffset, waveOffset.data[0], offset)

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        // Set by updateMacros in doInit and cleared by unregisterSurface.
        val p = checkNotNull(shader)
        p.bind()
        p.setUniform("resolution", resolution.data, 1)

        p.setUniform("touch", floatArrayOf(touchX, -zoom * touchY, zoom, touchWaves.offset.data[1]), 1)

        p.setUniform("uv_ratio", ripplePos.data, 1)

        p.setUniform("params", params, 1)
        p.setUniform("params2", params2, 1)
        p.setUniform("params3", worldOffset, 1)
        p.setUniform("params4", params4, 1)
        if (isFoamEnabled) {
            p.setUniform("params5", params5, 1)
        }
        if (currentConfig.allowInteractive && interactive && state == WaterState.LIQUID) {
            p.setUniform("params6", floatArrayOf(geoWavesA.intensity, touchWaves.intensity, 0.0f, 0.0f), 1)
        }
        // Combines the layer alpha, the world alpha and any composite color alpha.
        val w = alpha * worldAlpha
        waterColor.data[3] = w
        if (compositeColorTransform != null) {
            val c = checkNotNull(compositeColorTransform)[3]
            waterColor.data[3] *= c
        }
        p.setUniform("color", waterColor.data, 1)
        p.setUniformMatrix("rotation", rot.data, 1)
        p.setUniform("fog_params", fogParams.data, 1)
        p.setUniform("fog_params2", fogParams2, 1)
        p.setUniform("sun_params", sunParams, 1)
        p.setUniform("sun_color", sunColor.data, 1)
        p.setUniform("ambient", ambientColor.data, 1)

        if (state == WaterState.LIQUID) {
            p.setUniform("time", waveOffset.data, 1)
            p.setUniform("offset", offset.data, 1)
            if (p.macros.contains("USE_REAL_REFLECTION")) {
                p.setUniform("daytime_color", daytimeColor.data, 1)
            }
        }
        // The reflection texture is created before binding, and unit 0 is bound only when it is
        // ready.
        if (reflection.isReflectionReady) {
            val reflectionTexture = checkNotNull(reflection.reflectionTexture)
            reflectionTexture.create()
            reflectionTexture.bindToUnit(0)
        }
        maskTexture?.bindToUnit(1)
        val rippleTask = textures[TextureType.RIPPLE.index]
        val rippleTex: MpTexture = if (rippleTask != null && rippleTask.isSuccess) {
            rippleTask.texture as MpTexture
        } else {
            rippleDummy
        }
        rippleTex.bindToUnit(2)
        // LIQUID binds geo waves to unit 3, foam to 4, the ripple normals to 5 and 6, and the
        // reflection to 7; ICE binds the ice texture to 3 and noise to 4.
        if (state == WaterState.LIQUID) {
            geoWaves.getData().bindToUnit(3)
            var textur = getLoadedTexture(TextureType.FOAM.index)
            if (textur == null) textur = transparentDummy
            textur.bindToUnit(4)
            if (interactive) {
                geoWavesA.normalsData.bindToUnit(5)
                touchWaves.normalsData.bindToUnit(6)
            }
            if (reflectionTexture != null) reflectionTexture!!.bindToUnit(7)
        } else {
            var textur = getLoadedTexture(TextureType.ICE.index)
            if (textur == null) textur = transparentDummy
            textur.bindToUnit(3)
            textur = getLoadedTexture(TextureType.NOISE.index)
            if (textur == null) textur = transparentDummy
            textur.bindToUnit(4)
        }

        // With zoom 1, no touch offset and no mask rect, x spans 0..1 and y runs from
        // horizontLevel down to 0, because the mask y is inverted.
        val horizontLevel = ripplePos.data[1] / zoom
        val uvBase = Vec4(0f, 0f, 1f, horizontLevel)
        val water = checkNotNull(landscapeView.viewInfo.manifest.water)
        val uvNested = water.maskRect ?: Rect2(0.0f, 0.0f, 1f, 1f)
        val vx: Float
        vx = uvBase.data[0] + (uvBase.data[2] - uvBase.data[0]) * uvNested.x - touchX
        val uvx2: Float
        uvx2 = uvBase.data[0] + (uvBase.data[2] - uvBase.data[0]) * uvNested.right - touchX
        val vy = uvBase.data[1] + (uvBase.data[3] - uvBase.data[1]) * (1.0f - uvNested.y) + touchY
        val uvy2 = uvBase.data[1] + (uvBase.data[3] - uvBase.data[1]) * (1.0f - uvNested.bottom) + touchY
        val screenUv = Vec4(vx, vy, uvx2, uvy2)
        // Scales x about the center: with zoom 2, x = 0 becomes -0.5.
        val horzScreenUv = Point2(screenUv.data[0], screenUv.data[2]).minusScalar(0.5f).scale(zoom).plusScalar(0.5f)
        screenUv.data[0] = horzScreenUv.data[0]
        screenUv.data[2] = horzScreenUv.data[1]
        val rectUv = Vec4(screenUv.data[0] * 2, screenUv.data[1] * 2, screenUv.data[2] * 2, screenUv.data[3] * 2)
        // Maps uv to clip space: 0.25 becomes -0.5.
        val rect = Vec4(rectUv.data[0] - 1, rectUv.data[1] - 1, rectUv.data[2] - 1, rectUv.data[3] - 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val rectPixi = Rect2(rect.data[0], rect.data[1], rect.data[2] - rect.data[0], rect.data[3] - rect.data[1])
        val rectMpUv = Rect2(
            screenUv.data[0], screenUv.data[1],
            screenUv.data[2] - screenUv.data[0], screenUv.data[3] - screenUv.data[1]
        )
        // The water is blended over the landscape by the color alpha set above.
        glGeometry.drawQuad(rectPixi, rectMpUv)
    }

    /**
     * Subscribes to sky, play and stage size changes, then refreshes the uniforms for the current
     * scene.
     */
    override fun doStageAdded() {
        sky.changed.add(this::onSkyChange)
        landscapeView.landscape.onPlayChange.add(this::onLandscapePlayChange)
        val stage = checkNotNull(this.stage)
        stage.sizeChangedEvent.addListener(stageListener)
        foamListener?.isAware = isPlaying
        updateUniforms()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)
        stage.sizeChangedEvent.removeListener(stageListener)
        foamListener?.isAware = false
        sky.changed.remove(this::onSkyChange)
        landscapeView.landscape.onPlayChange.remove(this::onLandscapePlayChange)
    }

    /**
     * The distance is capped at 3700. Density takes the larger of the factors for 7000 and for the
     * distance, times 2 for OCEAN or 5 otherwise. fogParams2[3] = (d/3700)^0.1, so 1850 gives
     * about 0.933.
     */
    fun setFogDistance(fogDistance: Float) {
        var fogDistance = fogDistance
        fogDistance = fogDistance.coerceAtMost(3700.0f)
        val density = if (currentConfig.type == WaterConfig.Type.OCEAN) 2.0f else 5.0f
        fogParams.data[3] = max(FogController.getFogDensityFactor(7000f), FogController.getFogDensityFactor(fogDistance)) * density
        fogParams2[3] = (fogDistance / 3700.0f).pow(0.1f)
    }

    /**
     * Splits the packed color into the rgb of fogParams.
     */
    fun setFogColor(color: Int) {
        val c = Vec3(color)
        fogParams.data[0] = c.data[0]
        fogParams.data[1] = c.data[1]
        fogParams.data[2] = c.data[2]
    }

    /**
     * Read every frame; changing it does not rebuild macros.
     */
    fun setReflectionTexture(t: MpTexture?) {
        reflectionTexture = t
    }

    /**
     * Each of these setters stores its flag and, after init, rebuilds the macros on the GL thread
     * because the shader changes; before init, doInit picks the flag up.
     */
    fun setBeach(b: Boolean) {
        beach = b
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setDeepWater(deepWater: Boolean) {
        this.deepWater = deepWater
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setDeepFoamShadow(enabled: Boolean) {
        isDeepFoamShadow = enabled
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setFoamGlobal(b: Boolean) {
        foamGlobal = b
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun isAllowInteractive(): Boolean {
        return allowInteractive
    }

    /**
     * Its effect on the ice choice appears only when updateConfigForWeather runs next, in
     * updateUniforms.
     */
    fun setAllowInteractive(value: Boolean) {
        allowInteractive = value
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setInteractive2(value: Boolean) {
        interactive = value
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setFoamLocal(b: Boolean) {
        foamLocal = b
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setSss(value: Boolean) {
        sss = value
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    /**
     * Adds or drops USE_REAL_REFLECTION, which also decides whether daytime_color is uploaded.
     */
    fun setReflectionEnabled(b: Boolean) {
        realReflection = b
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun setSnow(b: Boolean) {
        snow = b
        if (isInitialized) {
            renderer.runOnGlThread { updateMacros() }
        }
    }

    fun getTouchWaves(): InteractiveRipple {
        return touchWaves
    }

    val landscapeContext: LandscapeContext
        get() = sky.landscapeContext

    /**
     * Ignored once the view is disposed; until frames load, doRender zeroes the low-frequency wave
     * height.
     */
    fun loadGeoWavesAnimationData(path: String) {
        log("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return
        geoWaves.loadFrames(landscapeView.renderer, path)
    }

    /**
     * An unchanged size does nothing. The first call creates the hit rect, and later calls resize
     * it in place; doRender's zoom and uv math also read this size.
     */
    fun setViewSize(width: Float, height: Float) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        var rect = hitRect
        if (rect == null) {
            rect = Rect2(0f, 0f, width, height)
            hitRect = rect
            return
        }
        rect.width = width
        rect.height = height
    }

    val sky: SkyModel
        get() = landscapeView.skyModel

    /**
     * Aware only when the water plays and the layer is on a stage.
     */
    fun setFoamListener(value: OceanSound?) {
        foamListener = value
        value?.isAware = isPlaying && stage != null
    }

    /**
     * Used by the next doInit and updateMacros.
     */
    fun setMaskTexture(value: MpTexture?) {
        maskTexture = value
    }

    /**
     * The index selects the textures slot, and NUM is the slot count.
     */
    enum class TextureType(
        val index: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4);
    }

    enum class WaterState {
        UNKNOWN,
        LIQUID,
        ICE

    }

    companion object {
        /**
         * The limit is 0.836 * 8^1.5 ≈ 18.92, so wind at or above that value gives 1.
         */
        fun normalize(v: Float): Float {
            val max = 0.836f * 8.0f.pow(1.5f)
            return min(v / max, 1.0f)
        }
    }
}
