/*
 * Runs a scripted village scene in which a character flies a kite tethered by a simulated rope,
 * then winds it in and goes home. doStart builds four hidden actors (kite polygon, tether rope,
 * two tail ropes) and loads their textures in the background. Queued commands drive the flow:
 * ShowKiteCommand reveals the kite, UnrollCommand attaches physics ropes and ramps their joint
 * lengths from 0 to 1 over five seconds, and RollUpCommand ramps them back and detaches.
 * ropesAttached and unrollProgress are shared by these commands and doTick, which either drives
 * the physics bodies or pins the kite to a bone.
 */
package yo.nativeland.village.grandpa

import yo.nativeland.village.human.HomeOutCommand
import kotlin.math.PI
import kotlin.math.exp
import rs.core.AngleUtil
import rs.lib.mp.NativeHolder
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.BatchedLine
import rs.lib.mp.pixi.PolygonBatch
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand

/**
 * One kite flies in the air.
 */
class KiteScene : GrandpaBase2("grandpa_kite") {

	/**
	 * Guards attachRopes against building shapes and joints twice, and tells doTick whether to
	 * drive physics or place the kite by hand.
	 */
	private var ropesAttached = false
	/**
	 * Seconds spent in the current unroll or roll-up; each command resets it in setup and divides
	 * it by 5 to get a 0..1 ramp.
	 */
	private var unrollProgress = 0f


	/**
	 * Builds the physics from current positions: the tether's 15 points are laid on a straight
	 * line from the hand bone to the kite's bottom vertex (points[2], rotated by the kite's
	 * rotation), and every joint handle goes into joints so applyJointLength can scale it.
	 */
	private fun attachRopes() {
		if (ropesAttached) return

		ropesAttached = true
		val kiteShape = kiteActor.content as PolygonBatch
		kiteActor.addConvexShape(3f, 0.5f, 1.0f, 0.3f, -1.2f, -25f)
		val handPosition = arenaActor.getBoneWorldPosition("object_l")
		val kiteHandWorldPosition = kiteActor.worldPositionXY.add(kiteShape.points[2].rotate(Vec4.createRotation(kiteActor.rotation)))
		val ropeShape = ropeActor.content as BatchedLine
		for (c in 0..14) {
			// For example, c=0 gives the hand position, c=7 the midpoint and c=14 the kite
			// attachment point.
			ropeShape.points[c] = handPosition.add(kiteHandWorldPosition.sub(handPosition).mul(c.toFloat() / 14f))
		}
		ropeActor.isVisible = true

		joints.addAll(ropeActor.addRopeShape(ropeShape.thickness, 0.1f, Point2(0f, 10f), 0f, fixedEnd = true, connectEnds = true))

		// Ties tether point 14, the last one, to the kite's bottom vertex.
		kiteActor.addJointBall(ropeActor, 0, 14, kiteShape.points[2], Point2(0f, 0f))

		val freeRopeShape1 = freeRopeActor1.content as BatchedLine
		// Both tail ropes start collapsed onto the attachment point and are spread out by the
		// simulation.
		freeRopeShape1.points.fill(kiteHandWorldPosition)
		freeRopeActor1.isVisible = true
		joints.addAll(freeRopeActor1.addRopeShape(ropeShape.thickness * 2f, 0.1f, Point2(0f, 18f), 1.3f, fixedEnd = true))
		kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.points[2], Point2(0f))
		val freeRopeShape2 = freeRopeActor2.content as BatchedLine
		freeRopeShape2.points.fill(kiteHandWorldPosition)
		freeRopeActor2.isVisible = true
		joints.addAll(freeRopeActor2.addRopeShape(ropeShape.thickness * 2f, 0.1f, Point2(0f, 12f), 1.3f, fixedEnd = true))
		kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.points[2], Point2(0f))
	}

	/**
	 * Undoes attachRopes and clears the flag, so doTick goes back to placing the kite itself and
	 * attachRopes can run again.
	 */
	private fun detachRopes() {
		joints.clear()
		kiteActor.removeShape()
		ropeActor.removeShape()
		freeRopeActor1.removeShape()
		freeRopeActor2.removeShape()
		freeRopeActor1.isVisible = false
		freeRopeActor2.isVisible = false
		freeRopeActor1.isVisible = false
		ropeActor.isVisible = false
		ropesAttached = false
	}

	private lateinit var kiteActor:LandscapeActor
	private lateinit var ropeActor:LandscapeActor
	private lateinit var freeRopeActor1:LandscapeActor
	private lateinit var freeRopeActor2:LandscapeActor

	private val actors = arrayListOf<Actor>()
	/**
	 * Handles returned by addRopeShape, passed to the physics API as Long.
	 */
	private val joints = arrayListOf<Number>()

	companion object {
		// 40 degrees in radians
		val kiteAngle: Float = 0.6981317f
	}

	/**
	 * Disposes every actor that doStart created and empties both lists.
	 */
	override fun doDispose() {
		super.doDispose()
		joints.clear()
		for (actor in actors) actor.dispose()
		actors.clear()
		landscapeContext.onScriptDispose()
	}

	override fun doStart() {
		super.doStart()
		// Rhombus with its top at y=-33, widest (±22) at y=0 and its bottom vertex at y=60.
		val shape = arrayOf(
				Point2(0f, -33f),
				Point2(22f, 0f),
				Point2(0f, 60f),
				Point2(-22f, 0f))
		val kiteShapeBatch = PolygonBatch()
		kiteShapeBatch.color = 0xffffff
		kiteShapeBatch.points = shape
		kiteShapeBatch.mappedPoints = arrayOf(Point2(0.5f, 0f), Point2(1f, 22f / 62f), Point2(0.5f, 1f), Point2(0f, 22f / 62f))
		kiteActor = LandscapeActor(landscapeView, kiteShapeBatch)
		actor.addChild(kiteActor)
		actors.add(kiteActor)
		kiteActor.isVisible = false
		kiteActor.coordinateSpace = 1
		kiteActor.worldX = actor.worldX
		// Puts the bottom vertex at -300: -300 - 60 = -360.
		kiteActor.worldY = -300-kiteShapeBatch.points[2].values[1]
		kiteActor.worldZ = actor.worldZ
		kiteActor.rotation = 0f
		val ropePoints = arrayListOf<Point2>()
		for (c in 0..14) {
			// Placeholder column stepping 20 units from actor.worldY - 50; attachRopes overwrites
			// these points before the rope is shown.
			ropePoints.add(Point2(actor.worldX, (actor.worldY) - 50 - c * 20f))
		}
		val ropeShapeBatch = BatchedLine(landscapeView.requireProjector(), arenaView.getContainer())
		ropeShapeBatch.color = 0xffffff
		ropeShapeBatch.thickness = 1f
		ropeShapeBatch.subdivisions = 4
		ropeShapeBatch.points = ropePoints.toTypedArray()
		ropeActor = LandscapeActor(landscapeView, ropeShapeBatch)
		actor.addChild(ropeActor)
		actors.add(ropeActor)
		ropeActor.isVisible = false
		ropeActor.coordinateSpace = 1
		ropeActor.worldX = 0f
		ropeActor.worldY = 0f
		ropeActor.worldZ = actor.worldZ
		val ropePoints2 = arrayListOf<Point2>()
		for (c in 0..7) {
			// Tail ropes hang from the kite's bottom vertex: 8 points spaced 36 units here and 24
			// for the second rope.
			ropePoints2.add(Point2(kiteActor.worldX + kiteShapeBatch.points[2].values[0], kiteActor.worldY + kiteShapeBatch.points[2].values[1] + c * 36f))
		}
		val freeRopeShapeBatch = BatchedLine(landscapeView.requireProjector(), arenaView.getContainer(), true)
		freeRopeShapeBatch.color = 0xffffff
		freeRopeShapeBatch.thickness = 4f
		freeRopeShapeBatch.subdivisions = 4
		freeRopeShapeBatch.points = ropePoints2.toTypedArray()
		freeRopeActor1 = LandscapeActor(landscapeView, freeRopeShapeBatch)
		actor.addChild(freeRopeActor1)
		actors.add(freeRopeActor1)
		freeRopeActor1.isVisible = false
		freeRopeActor1.coordinateSpace = 1
		freeRopeActor1.worldX = 0f
		freeRopeActor1.worldY = 0f
		freeRopeActor1.worldZ = actor.worldZ
		val ropePoints3 = arrayListOf<Point2>()
		for (c in 0..7) {
			ropePoints3.add(Point2(kiteActor.worldX + kiteShapeBatch.points[2].values[0], kiteActor.worldY + kiteShapeBatch.points[2].values[1] + c * 24f))
		}
		val freeRopeShapeBatch2 = BatchedLine(landscapeView.requireProjector(), arenaView.getContainer(), true)
		freeRopeShapeBatch2.color = 0xffffff
		freeRopeShapeBatch2.thickness = 4f
		freeRopeShapeBatch2.subdivisions = 4
		freeRopeShapeBatch2.points = ropePoints3.toTypedArray()
		freeRopeActor2 = LandscapeActor(landscapeView, freeRopeShapeBatch2)
		actor.addChild(freeRopeActor2)
		actors.add(freeRopeActor2)
		freeRopeActor2.isVisible = false
		freeRopeActor2.coordinateSpace = 1
		freeRopeActor2.worldX = 0f
		freeRopeActor2.worldY = 0f
		freeRopeActor2.worldZ = actor.worldZ
		// Textures arrive asynchronously; until the finish signal fires, the shapes have no
		// texture assigned.
		val task = SpriteTreeDiskLoadTask(landscapeContext.getRenderer(), landscapeContext.getDirUrl() + "/kite", 4)
		task.onFinishSignal.add {
			val tree = task.getSpriteTree()
			kiteShapeBatch.mapper = tree.getTexture("rhomb_classic")
			freeRopeShapeBatch.uvMapper = tree.getTexture("rope1")
			freeRopeShapeBatch2.uvMapper = tree.getTexture("rope2")

		}
		task.start()
	}

	/**
	 * With flag 1 set, the character starts at node 2 and the kite shows at once; otherwise the
	 * character waits for the door, spawns, shows the kite and steps out. Both paths then turn the
	 * character and unroll, so the ropes attach only after the kite is visible.
	 */
	override fun onEnterHook() {
		if (hasFlag(1)) {
			setPositionToNode(2)
			addCommand(ShowKiteCommand())
		} else {
			addCommand(WaitDoorCommand())
			enqueueCallback { prepareSpawn() }
			addCommand(ShowKiteCommand())
			addCommand(HomeOutCommand())
		}
		addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
		addCommand(UnrollCommand())
	}

	/**
	 * 0 collapses every rope joint and 1 gives full length.
	 */
	private fun applyJointLength(factor:Float) {
		val physics = NativeHolder.getNative().getPhysicsApi()
		joints.forEach {physics.setJointLengthFactor(it.toLong(), factor)}
	}

	inner class UnrollCommand:Command() {

		override fun setup() {
			unrollProgress = 0f
			attachRopes()
			applyJointLength(0f)
			animationTracks.playAnimation(0, "stand", true)
		}

		override fun update2(deltatime: Float) {
			unrollProgress += deltatime
			// Clamped ramp: after 2.5 s the factor is 0.5, and from 5 s on it stays 1.
			applyJointLength(Math.min(Math.max(unrollProgress / 5f, 0f), 1f))
			val isDone = unrollProgress >= 5f
			moveAndFinishWhen(deltatime) { isDone }
		}

		override val name3: String get() = "unroll"

	}

	inner class RollUpCommand:Command() {

		override fun setup() {
			unrollProgress = 0f
			animationTracks.playAnimation(0, "stand", true)
		}

		override fun update2(deltatime: Float) {
			unrollProgress += deltatime
			// Inverse ramp: 0.5 at 2.5 s and 0 at 5 s, when the ropes are detached.
			applyJointLength(1.0f - Math.min(Math.max(unrollProgress / 5f, 0f), 1f))
			if (ropesAttached && unrollProgress >= 5f) detachRopes()
			var isDone = false
			if (!ropesAttached) {
				val center = arenaActor.getBoneWorldPosition("center_obj")
				val targetAngle = kiteAngle * -AngleUtil.getDirectionSign(actor.direction)
				// Each frame keeps exp(-4·dt) of the remaining offset; at dt=0.25 about 0.37
				// remains, so the kite eases toward the bone whatever the frame rate.
				val factor = exp((-deltatime * 4f).toDouble())
				kiteActor.worldX = center.values[0] + (kiteActor.worldX - center.values[0]) * factor.toFloat()
				kiteActor.worldY = center.values[1] + (kiteActor.worldY - center.values[1]) * factor.toFloat()
				kiteActor.rotation = MathUtil.interpolateAngle(targetAngle, kiteActor.rotation, factor.toFloat())
				isDone = (Math.abs(kiteActor.worldX - center.values[0]) < 1f)
						&& (Math.abs(kiteActor.worldY - center.values[1]) < 1f)
						&& (Math.abs(kiteActor.rotation - 0f) < 1f)
			}
			moveAndFinishWhen(deltatime) { isDone }
		}

		override val name3: String get() = "rollUp"
	}

	override fun doTick(deltatime: Long) {
		super.doTick(deltatime)
		if (ropesAttached) {
			val windX = landscapeContext.getContext().windSpeed
			val physics = NativeHolder.getNative().getPhysicsApi()
			// Only horizontal wind is applied, scaled by 50.
			physics.setWind(arenaView.getStage().physicsWorld, windX*50, 0f)
			val handPosition = arenaActor.getBoneWorldPosition("object_l")
			// Pins the tether's first body to the hand bone every tick, so the rope follows the
			// character.
			physics.setBodyPosition(ropeActor.physicsBody[0], handPosition.values[0], handPosition.values[1])
			// Kotlin's % keeps the dividend's sign, so the next line adds 2π to negative results
			// before shifting the value into [-π, π).
			val angle = (kiteActor.rotation+ PI.toFloat())% (2 * PI).toFloat()
			val rotation = (if (angle<0) angle+ (2 * PI).toFloat() else angle)- PI.toFloat()
			// Torque is sign(r)·(π/2 − |r|)·90, which is zero at r=0 and at |r|=π/2. For example,
			// a rotation of 3π/2 wraps to r=−π/2 and gets no torque.
			kiteActor.applyTorque(Math.signum(rotation) * ((PI / 2).toFloat() - Math.abs(rotation)) * 90f)
		} else {
			// RollUpCommand moves the kite itself, so the snap to the bone is skipped while it
			// runs.
			if (commandQueue.currentType != RollUpCommand::class) {
				val center = arenaActor.getBoneWorldPosition("center_obj")
				kiteActor.worldX = center.values[0]
				kiteActor.worldY = center.values[1]
				kiteActor.worldZ = actor.worldZ
				kiteActor.rotation = kiteAngle * -AngleUtil.getDirectionSign(actor.direction)
			}
		}
		// Gives every scene actor the character's colour transform so they share its tint.
		for (actor in actors) ColorUtil.copy(this.actor.content.requestColorTransform(), actor.content.requestColorTransform())
	}

	/**
	 * Once more than 18 s have passed, queues the walk back to node 2, the roll-up, the return
	 * home with leaving disallowed, and the finish. Before that, each step queues a run to node 9
	 * and then to node 3.
	 */
	override fun onThinkStep() {
		if (elapsedSeconds > 18) {
			addCommand(SetModeCommand("walk"))
			addCommand(RouteToNodeCommand(2))
			addCommand(RollUpCommand())
			addCommand(WaitDoorCommand())
			val leaveDoor = human.createHomeInCommand()
			leaveDoor.setLeaveAllowed(false)
			addCommand(leaveDoor)
			addCommand(FinishCommand())
		} else {
			addCommand(SetModeCommand("run"))
			addCommand(RouteToNodeCommand(9))
			addCommand(RouteToNodeCommand(3))
		}
	}

	/**
	 * Finishes inside setup, so it completes without taking a frame of updates.
	 */
	inner class ShowKiteCommand:Command() {
		override fun setup() {
			kiteActor.isVisible = true
			finish2()
		}

		override val name3: String get() = "showKite"
	}
}
