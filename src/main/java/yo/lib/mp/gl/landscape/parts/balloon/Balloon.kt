/*
 * Moves one hot-air balloon actor across the landscape. The wind sets its horizontal speed and
 * tilt, and each tick integrates its position. Its height is driven either by a lift model or by a
 * fixed upward speed. While drifting, it wanders in depth between random targets from the spawner
 * and recolors itself whenever the depth shifts enough, because the tint depends on depth. Touch
 * events drag it using a stored pointer offset. A context listener, active only while the balloon
 * is on stage, reapplies wind and colors. The balloon disposes itself once it leaves the spawner's
 * rectangle.
 */
package yo.lib.mp.gl.landscape.parts.balloon

import kotlin.math.max
import rs.core.App
import rs.core.Intrp
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Balloon(host: BalloonSpawner, dob: DisplayObject) : LandscapeActor(host.getLandscapeView(), dob) {
    var isDraggable = false
    var isDrifting = false
    var launchedFromBottom = false
    /**
     * Offset from the pointer to the balloon, captured on touch down. It is null whenever no drag
     * is active, which turns move events into no-ops.
     */
    private var dragOffset: Point2? = null
    private var verticalAccel = 0f
    /**
     * Depth the drift heads for. It stays NaN until the first drifting tick picks one.
     */
    private var targetWorldZ = Float.NaN
    /**
     * Depth at the last color update. tick compares worldZ against it to decide when to recolor.
     */
    private var lastWorldZ = 0f
    /**
     * Counterweight to the constant 4.9 times vector scale term in tick. When the two are equal,
     * vertical acceleration is zero.
     */
    private var lift = 0f
    /**
     * While nonzero, the flash clip is shown and the body is tinted. tick counts it down in
     * seconds and clamps it at 0.
     */
    private var fireTimeLeft = 0f
    private val spawner = host
    private val lightTint = ColorUtil.createColorTransform()
    private var lastTickTime = 0L
    private val stageListener: ObjectEventListener<DeltaEvent>

    init {
        // A counter shared by every instance gives each balloon a distinct name.
        nameCounter++
        name = "balloon_" + nameCounter
        this.container.getChildByName("fireFlash_mc").isVisible = false
        isZOrderUpdateEnabled = true
        scale = host.getVectorScale()
        val p = Point2()
        DisplayUtils.getSize(dob, p)
        width = p.values[0]
        height = p.values[1]
        lastTickTime = App.currentTimeMillis()
        applyWind()
        isInteractive = true
        // Created here but subscribed only between doStageAdded and doStageRemoved, so a balloon
        // that is off stage ignores context changes.
        stageListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                applyWind()
                updateColors()
            }
        }
    }

    /**
     * Wind weaker than 2 in magnitude is raised to 2, keeping its sign; exactly 0 counts as
     * negative. Speed is |w| + w², capped at 130 times vector scale, then given the wind's sign.
     * Examples at scale 1: wind 5 gives 30, wind -1 gives -6, and wind 12 gives 156, which is
     * capped to 130.
     */
    private fun applyWind() {
        var wind = context.windSpeed
        if (Math.abs(wind) < 2) {
            wind = if (wind > 0) 2f else -2f
        }
        vx = Math.abs(wind) + 1 * wind * wind
        val limit = 130 * landscapeView.getVectorScale()
        if (vx > limit) {
            vx = limit
        }
        if (wind < 0) {
            vx = -vx
        }
        // Tilt in degrees, growing with the wind and capped at 10
        var angle = wind * wind / 100
        if (angle > 10) {
            angle = 10f
        }
        // The tilt is converted to radians. Wind 5 tilts 0.25 degrees, while wind 40 reaches the
        // 10-degree cap.
        rotation = ((if (wind < 0) -angle else angle) * Math.PI / 180).toFloat()
    }

    /**
     * Recomputes the tints for the current depth. It also resets lastWorldZ, so tick's 100-unit
     * recolor check measures from this point.
     */
    private fun updateColors() {
        lastWorldZ = worldZ
        val context = this.context
        val body = container.getChildByName("body_mc")
        val sign = container.getChildByNameOrNull("sign_mc")
        val fireClip = container.getChildByName("fire_mc")
        val fireGlow = container.getChildByNameOrNull("fireGlow_mc")
        val flash = container.getChildByName("fireFlash_mc")
        flash.isVisible = fireTimeLeft != 0f
        val bodyTransform = body.requestColorTransform()
        landscapeView.getContext().findColorTransform(bodyTransform, lastWorldZ)
        var fire = 0f
        if (fireTimeLeft != 0f) {
            // Chooses one of three curve segments by elapsed time: a rise up to 0.2, a flat 0.8 up
            // to 0.4, then a fade.
            val time = 1000 - fireTimeLeft
            fire = if (time <= 0.2) {
                Intrp.interpolate(time, 0f, 0.2f, 0f, 1f)
            } else if (time <= 0.4) {
                0.8f
            } else {
                Intrp.interpolate(time, 0.8f, 1f, 1f, 0f)
            }
            // The fire tint must be concatenated into the body before lightTint is overwritten
            // below with the depth light transform.
            ColorUtil.setTint(lightTint, 0xf5be4b, 0.1f * fire)
            ColorUtil.concat(bodyTransform, lightTint)
        }
        context.findColorTransform(lightTint, lastWorldZ, "light")
        val flashTransform = flash.requestColorTransform()
        ColorUtil.copy(lightTint, flashTransform)
        // Slot 3 of the flash transform takes the fire level, so the flash follows the fire and
        // stays at 0 when no fire is running.
        flashTransform[3] = fire
        flash.applyColorTransform()
        fireClip.setColorTransform(lightTint)
        fireGlow?.setColorTransform(lightTint)
        body.applyColorTransform()
        // The sign takes the body's transform, fire tint included, so the two always match.
        sign?.setColorTransform(bodyTransform)
    }

    private fun removeIfOffscreen() {
        finish()
    }

    private fun startDrag(e: TouchEvent) {
        val p = Point2(e.pointerX, e.pointerY)
        val parent = parent ?: throw IllegalStateException("Required value was null.")
        parent.globalToLocal(p, p)
        // Storing this offset keeps the balloon from jumping to the pointer on the first move.
        dragOffset = Point2(screenX - p.values[0], getScreenY() - p.values[1])
    }

    private fun stopDrag() {
        dragOffset = null
    }

    private fun moveDrag(e: TouchEvent) {
        val dragOffset = dragOffset ?: return
        val p = Point2(e.pointerX, e.pointerY)
        val parent = parent ?: throw IllegalStateException("Required value was null.")
        parent.globalToLocal(p, p)
        screenX = (p.values[0] + dragOffset.values[0])
        val h = height * dobScale
        var y = p.values[1] + dragOffset.values[1]
        // Dragging downward is capped at one scaled balloon height below the spawn rectangle's
        // bottom. For example, rect y 0, height 500 and h 80 give a limit of 580.
        val limitY = spawner.spawnRect.y + spawner.spawnRect.height + h
        if (y > limitY) {
            y = limitY
        }
        setScreenY(y)
    }

    private fun removeWhenParentLost() {
        if (this.parent == null) {
            severe("parent is missing")
        }
        finish()
    }

    override fun doMotion(e: TouchEvent) {
        // Left unconsumed so the touch still reaches others. Action 0 starts a drag, 1 ends it and
        // 2 continues it; any other action is ignored.
        e.consumed = false
        when (e.action) {
            0 -> startDrag(e)
            1 -> stopDrag()
            2 -> moveDrag(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.getContext().changeEvent.addListener(stageListener)
        updateColors()
    }

    override fun doStageRemoved() {
        landscapeView.getContext().changeEvent.removeListener(stageListener)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // The rectangle is allocated on the first test and reused on every later one.
        var rect = hitRect
        if (rect == null) {
            rect = Rect2()
            hitRect = rect
        }
        rect.x = screenX
        rect.y = getScreenY()
        val pos = Point2(width, height)
        localToGlobal(pos)
        // Each far-corner coordinate is at least half the screen density, which gives the hit area
        // a minimum extent. A miss falls back to the base class test.
        val addon = DeviceInfo.densityDpi * 0.5f
        pos.values[0] = max(addon, pos.values[0])
        pos.values[1] = max(addon, pos.values[1])
        rect.width = pos.values[0] - rect.x
        rect.height = pos.values[1] - rect.y
        return if (rect.contains(x, y)) true else super.hitTest(x, y)
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        val delta = deltaMs / 1000f
        val gs = landscapeView.getVectorScale()
        lastTickTime = App.currentTimeMillis()
        if (this.isDrifting) {
            // Move toward a random depth and pick a new one once it is passed
            if (targetWorldZ.isNaN()) {
                targetWorldZ = spawner.randomDepth()
            } else {
                // vz steps by 5 per tick, not per second, toward |vx|, so depth speed follows wind
                // speed.
                val targetVeloZ = Math.abs(vx).toFloat()
                if (vz < targetVeloZ) {
                    vz += 5f
                } else if (vz > targetVeloZ) {
                    vz -= 5f
                }
                // Overshooting the target picks a new one, so the balloon keeps wandering within
                // spawnSize.
                if (worldZ < targetWorldZ) {
                    worldZ += vz * delta
                    if (worldZ > targetWorldZ) {
                        targetWorldZ = spawner.randomDepth()
                    }
                } else if (worldZ > targetWorldZ) {
                    worldZ -= vz * delta
                    if (worldZ < targetWorldZ) {
                        targetWorldZ = spawner.randomDepth()
                    }
                }
                if (Math.abs(worldZ - lastWorldZ) > 100) {
                    lastWorldZ = worldZ
                    updateColors()
                }
            }
        }
        val dx = vx * delta * zScale
        worldX += dx
        val spawnRect = spawner.spawnRect
        // Balloons launched from the bottom get no acceleration and keep the vy set at spawn.
        if (launchedFromBottom) {
            verticalAccel = 0f
        } else {
            // Near the top while rising, lift drops below neutral to brake the climb. For example,
            // gs 1 and vy -10 give lift 1.7 and acceleration 3.2. Later checks override earlier
            // ones, so their order matters.
            if (getScreenY() < 200 * gs && vy < gs * -0.1) {
                lift = gs * 4.9f + vy / 3.125f
            } else if (vy > gs * 0.1) {
                lift += (gs * 0.1 * delta).toFloat()
            } else if (vy < -1 * gs) {
                lift -= (gs * 0.1 * delta).toFloat()
            } else if (lift > 4) {
                lift -= (gs * 0.1 * delta).toFloat()
            }
            // A very fast ascent resets lift to neutral. Falling raises lift to at least 4 gs.
            // Within 150 gs of the rectangle's bottom, and not rising fast, lift becomes 5 gs for
            // a slight upward push.
            if (vy < -40 * gs) {
                lift = gs * 4.9f
            }
            if (vy > 0 && lift < 4 * gs) {
                lift = 4 * gs
            }
            if (spawnRect.y + spawnRect.height - getScreenY() < 150 * gs && vy > -1 * gs && lift < 5 * gs) {
                lift = (5 * gs)
            }
            verticalAccel = -lift + gs * 4.9f
        }
        // Acceleration is scaled by zScale, but the position step below is not.
        vy += verticalAccel * delta * zScale
        val dy = vy * delta
        worldY += dy
        val w = width * dobScale
        // The balloon is removed once it is fully past the edge it is heading toward, or, for
        // bottom launches, once it is above the rectangle's top. Returning here skips the fire
        // countdown.
        if (dx < 0 && screenX + w / 2 < spawnRect.x || dx > 0 && screenX - w / 2 > spawnRect.x + spawnRect.width) {
            removeIfOffscreen()
            return
        } else if (launchedFromBottom && getScreenY() < spawnRect.y) {
            removeWhenParentLost()
            return
        }
        if (fireTimeLeft == 0f) {
            return
        }
        // Colors are updated on the tick that reaches 0 as well, so the flash gets hidden.
        fireTimeLeft -= delta
        if (fireTimeLeft < 0) {
            fireTimeLeft = 0f
        }
        updateColors()
    }

    fun finish() {
        dispose()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object {
        /**
         * Shared by all balloons and never reset.
         */
        private var nameCounter = 0L
    }
}
