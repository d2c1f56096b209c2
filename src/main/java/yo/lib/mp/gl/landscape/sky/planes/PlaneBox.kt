/*
 * Owns the FlyingPlane instances shown in the sky and decides when to spawn them. Planes are
 * active only when the sky model is not in full day. onModelChanged and onActiveChanged switch
 * this state: they clear all planes when it turns off, and when it turns on they set startPending
 * and invalidate, so onValidate seeds an initial batch already mid-flight. While the box is
 * validated, a spawn timer adds planes at random and the planes keep moving; when it is
 * invalidated, both stop. Each plane adds itself through addPlane in its constructor and removes
 * itself through removePlane in dispose, so planes lists the planes that are alive.
 */
package yo.lib.mp.gl.landscape.sky.planes

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.time.RsTimer
import yo.lib.mp.gl.landscape.sky.ClassicSky
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class PlaneBox(sky: SkyBase) : SkyChild(sky) {
    val classicSky: ClassicSky get() = sky as ClassicSky
    /**
     * Fires every 60000 ms.
     */
    private var spawnTimer = RsTimer(60_000L)
    private var active = false
    private var startPending = false
    private val planes = ArrayList<FlyingPlane>()
    private val trajectory = PlaneTrajectory(this)
    val planeCount: Int get() = planes.size

    private val spawnChance: Float get() {
        // With two or more planes, a tick spawns with 25% chance; otherwise it always spawns.
        return if (planes.size > 1) {
            0.25f
        } else {
            1f
        }
    }

    private val spawnEnabled get() = !skyModel.isFullDay()
    private val spawnListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (stage == null) {
                CrashReporter.logException(IllegalStateException("getStage() is null"))
                return
            }
            val chance = spawnChance
            val p = Random.nextFloat()
            // Inactive state, a failed roll or a NaN width skips the spawn.
            if (!this@PlaneBox.active || p >= chance || width.isNaN()) return
            createPlane()
        }
    }

    init {
        // Climb angles are drawn between 2° and 5°.
        trajectory.angle = FloatRange(2.0f, 5f)
    }

    private fun createPlane(): FlyingPlane {
        val plane = FlyingPlane(this)
        plane.path = trajectory.createPath()
        val trace = plane.trace
        // Trace width is random in [100, 500).
        trace.setSize(100.0f + Random.nextFloat() * 400f, trace.height)
        // Scale falls in [0.56, 1.12].
        plane.scale = RandomUtils.randomFloat(0.4f, 0.8f) * 1.4f
        // Speed falls in [10, 25).
        plane.speed = Random.nextFloat() * 15 + 10
        plane.setMoving(true)
        addChild(plane.container)
        return plane
    }

    private fun removeAllPlanes() {
        // Each dispose removes the plane from planes through removePlane, so index 0 always holds
        // the next one.
        while (planes.size != 0) {
            val oldPlane = planes[0]
            oldPlane.dispose()
        }
    }

    private fun spawnPlanes() {
        // 20% of calls spawn nothing; otherwise two planes spawn with 30% chance, else one. Each
        // is placed at a random point of its flight.
        if (Random.nextFloat() < 0.2f) return
        val num = if (Random.nextFloat() < 0.3f) 2 else 1
        for (i in 0 until num) {
            val plane = createPlane()
            plane.seek(Random.nextFloat())
        }
    }

    private fun updateAllColors() {
        for (i in 0 until planes.size) {
            val plane = planes[i]
            plane.updateColors()
        }
    }

    override fun onModelChanged(event: DeltaEvent) {
        val skyModelDelta = event.delta as SkyModelState
        val value = spawnEnabled
        if (active != value) {
            active = value
            if (!active) {
                removeAllPlanes()
            } else {
                startPending = true
                invalidate()
            }
        }
        if (!value) return
        val contextDelta = skyModelDelta.contextDelta
        // Colours are refreshed only when the context delta reports an all, air or light change.
        if (contextDelta == null || !contextDelta.allChanged && !contextDelta.airChanged && !contextDelta.lightChanged) return
        updateAllColors()
    }

    override fun doDispose() {
        removeAllPlanes()
        spawnTimer.stop()
        super.doDispose()
    }

    override fun onValidatedChanged(value: Boolean) {
        val size = planes.size
        for (i in 0 until size) {
            val plane = planes[i]
            plane.setMoving(value)
        }
        if (value) {
            // The listener is added on each validation and removed on each invalidation, so it
            // stays single as long as these calls alternate.
            spawnTimer.start()
            spawnTimer.tickEvent.add(spawnListener)
        } else {
            spawnTimer.stop()
            spawnTimer.tickEvent.remove(spawnListener)
        }
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        // On activation, the active state is recomputed, existing planes are discarded and a fresh
        // batch is queued for validation.
        active = spawnEnabled
        startPending = active
        removeAllPlanes()
        invalidate()
    }

    fun spawnPlaneNow() {
        createPlane()
    }

    fun addPlane(plane: FlyingPlane) {
        planes.add(plane)
    }

    fun removePlane(plane: FlyingPlane) {
        val index = planes.indexOf(plane)
        // An unknown plane only logs; the list is left as it is.
        if (index == -1) {
            severe("planeRemoved(), plane not found")
            return
        }
        planes.removeAt(index)
    }

    override fun onValidate() {
        if (startPending) {
            // startPending is consumed once; spawning happens only if the box is still active.
            startPending = false
            if (active) {
                spawnPlanes()
            }
        }
    }
}
