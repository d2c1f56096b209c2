package yo.nativeland.village.grandpa

import kotlin.math.PI
import kotlin.math.exp
import rs.core.AngleUtil
import rs.lib.mp.NativeHolder
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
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

/**
 * One kite flies in the air.
 */
class KiteScene : GrapaBase2("grandpa_kite") {

	private var ropesAttached = false
	/**
	 * Shared by both commands, and reset in each command's setup.
	 */
	private var unrollProgress = 0f


	private fun attachRopes() {
		// Guard against adding shapes and joints a second time.
		if (ropesAttached) return

		ropesAttached = true
		val kiteShape = kiteActor.content as PolygonBatch
		kiteActor.addConvexShape(3f, 0.5f, 1.0f, 0.3f, -1.2f, -25f)
		val handPosition = getArenaActor().getPointByName("object_l")
		// This is the world position of shape vertex 2, the bottom tip (0, 60), rotated by the
		// kite's rotation.
		val kiteHandWorldPosition = kiteActor.getWorldPositionXY().add(kiteShape.getPoints()[2].rotate(kiteActor.getRotation()))
		val ropeShape = ropeActor.content as BatchedLine
		for (c in 0..14) {
			// Fifteen points evenly spaced from the hand (index 0) to the kite tip (index 14).
			ropeShape.getPoints()[c] = handPosition.add(kiteHandWorldPosition.sub(handPosition).mul(c.toFloat() / 14f))
		}
		ropeActor.setVisible(true)

		joints.addAll(ropeActor.addRopeShape(ropeShape.getThickness(), 0.1f, Point2(0f, 10f), 0f, fixedEnd = true, connectEnds = true))

		// The kite is joined to rope point 14, the end that was placed at the tip.
		kiteActor.addJointBall(ropeActor, 0, 14, kiteShape.getPoints()[2], Point2(0f, 0f))

		val freeRopeShape1 = freeRopeActor1.content as BatchedLine
		// Free ropes start collapsed onto the tip and are joined there at their index 0.
		freeRopeShape1.getPoints().fill(kiteHandWorldPosition)
		freeRopeActor1.setVisible(true)
		joints.addAll(freeRopeActor1.addRopeShape(ropeShape.getThickness() * 2f, 0.1f, Point2(0f, 18f), 1.3f, fixedEnd = true))
		kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.getPoints()[2], Point2(0f))
		val freeRopeShape2 = freeRopeActor2.content as BatchedLine
		freeRopeShape2.getPoints().fill(kiteHandWorldPosition)
		freeRopeActor2.setVisible(true)
		joints.addAll(freeRopeActor2.addRopeShape(ropeShape.getThickness() * 2f, 0.1f, Point2(0f, 12f), 1.3f, fixedEnd = true))
		kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.getPoints()[2], Point2(0f))
	}

	private fun detachRopes() {
		// With joints cleared, later applyJointLength calls iterate nothing.
		joints.clear()
		kiteActor.removeShape()
		ropeActor.removeShape()
		freeRopeActor1.removeShape()
		freeRopeActor2.removeShape()
		freeRopeActor1.setVisible(false)
		freeRopeActor2.setVisible(false)
		freeRopeActor1.setVisible(false)
		ropeActor.setVisible(false)
		ropesAttached = false
	}

	private lateinit var kiteActor:LandscapeActor
	private lateinit var ropeActor:LandscapeActor
	private lateinit var freeRopeActor1:LandscapeActor
	private lateinit var freeRopeActor2:LandscapeActor

	private val actors = arrayListOf<Actor>()
	private val joints = arrayListOf<Number>()

	companion object {
		// 40 degrees in radians
		val kiteAngle: Float = 0.6981317f
	}

	override fun doDispose() {
		super.doDispose()
		joints.clear()
		for (actor in actors) actor.dispose()
		actors.clear()
		getLandscapeContext().onScriptDispose()
	}

	override fun onEnter() {
		super.onEnter()
		val shape = arrayOf(
				Point2(0f, -33f),
				Point2(22f, 0f),
				Point2(0f, 60f),
				Point2(-22f, 0f))
		val kiteShapeBatch = PolygonBatch()
		kiteShapeBatch.setColor(0xffffff)
		kiteShapeBatch.setPoints(shape)
		// Each UV point pairs with the shape vertex at the same index.
		kiteShapeBatch.setMappedPoints(arrayOf(Point2(0.5f, 0f), Point2(1f, 22f / 62f), Point2(0.5f, 1f), Point2(0f, 22f / 62f)))
		kiteActor = LandscapeActor(landscapeView, kiteShapeBatch)
		actor.addChild(kiteActor)
		actors.add(kiteActor)
		kiteActor.setVisible(false)
		kiteActor.setCoordinateSpace(1)
		kiteActor.setWorldX(actor.getWorldX())
		// This places the kite's bottom tip at world Y -300, since -300 - 60 = -360.
		kiteActor.setWorldY(-300-kiteShapeBatch.getPoints()[2].getValues()[1])
		kiteActor.setWorldZ(actor.getWorldZ())
		kiteActor.setRotation(0f)
		val ropePoints = arrayListOf<Point2>()
		for (c in 0..14) {
			ropePoints.add(Point2(actor.getWorldX(), (actor.getWorldY()) - 50 - c * 20f))
		}
		val ropeShapeBatch = BatchedLine(arenaView.getStage().getRenderer(), arenaView.getContainer())
		ropeShapeBatch.setColor(0xffffff)
		ropeShapeBatch.setThickness(1f)
		ropeShapeBatch.setSubdivisions(4)
		ropeShapeBatch.setPoints(ropePoints.toTypedArray())
		ropeActor = LandscapeActor(landscapeView, ropeShapeBatch)
		actor.addChild(ropeActor)
		actors.add(ropeActor)
		ropeActor.setVisible(false)
		ropeActor.setCoordinateSpace(1)
		ropeActor.setWorldX(0f)
		ropeActor.setWorldY(0f)
		ropeActor.setWorldZ(actor.getWorldZ())
		val ropePoints2 = arrayListOf<Point2>()
		for (c in 0..7) {
			ropePoints2.add(Point2(kiteActor.getWorldX() + kiteShapeBatch.getPoints()[2].getValues()[0], kiteActor.getWorldY() + kiteShapeBatch.getPoints()[2].getValues()[1] + c * 36f))
		}
		val freeRopeShapeBatch = BatchedLine(arenaView.getStage().getRenderer(), arenaView.getContainer(), true)
		freeRopeShapeBatch.setColor(0xffffff)
		freeRopeShapeBatch.setThickness(4f)
		freeRopeShapeBatch.setSubdivisions(4)
		freeRopeShapeBatch.setPoints(ropePoints2.toTypedArray())
		freeRopeActor1 = LandscapeActor(landscapeView, freeRopeShapeBatch)
		actor.addChild(freeRopeActor1)
		actors.add(freeRopeActor1)
		freeRopeActor1.setVisible(false)
		freeRopeActor1.setCoordinateSpace(1)
		freeRopeActor1.setWorldX(0f)
		freeRopeActor1.setWorldY(0f)
		freeRopeActor1.setWorldZ(actor.getWorldZ())
		val ropePoints3 = arrayListOf<Point2>()
		for (c in 0..7) {
			ropePoints3.add(Point2(kiteActor.getWorldX() + kiteShapeBatch.getPoints()[2].getValues()[0], kiteActor.getWorldY() + kiteShapeBatch.getPoints()[2].getValues()[1] + c * 24f))
		}
		val freeRopeShapeBatch2 = BatchedLine(arenaView.getStage().getRenderer(), arenaView.getContainer(), true)
		freeRopeShapeBatch2.setColor(0xffffff)
		freeRopeShapeBatch2.setThickness(4f)
		freeRopeShapeBatch2.setSubdivisions(4)
		freeRopeShapeBatch2.setPoints(ropePoints3.toTypedArray())
		freeRopeActor2 = LandscapeActor(landscapeView, freeRopeShapeBatch2)
		actor.addChild(freeRopeActor2)
		actors.add(freeRopeActor2)
		freeRopeActor2.setVisible(false)
		freeRopeActor2.setCoordinateSpace(1)
		freeRopeActor2.setWorldX(0f)
		freeRopeActor2.setWorldY(0f)
		freeRopeActor2.setWorldZ(actor.getWorldZ())
		// Textures are applied only in the load's finish callback.
		val task = SpriteTreeDiskLoadTask(landscapeView.getStageRenderer(), landscapeContext.getResourcePath() + "/kite", 4)
		task.onFinishSignal.add {
			val tree = task.getSpriteTree()
			kiteShapeBatch.setMapper(tree.getTexture("rhomb_classic"))
			freeRopeShapeBatch.setUvMapper(tree.getTexture("rope1"))
			freeRopeShapeBatch2.setUvMapper(tree.getTexture("rope2"))

		}
		task.start()
	}

	override fun doStart() {
		// With flag 1 the door wait, spawn and home-out steps are skipped, and the character is
		// placed at node 2.
		if (hasFlag(1)) {
			placeAtNode(2)
			addCommand(ShowKiteCommand())
		} else {
			addCommand(WaitDoorCommand())
			addCommand(ScriptHuman.SpawnCommand())
			addCommand(ShowKiteCommand())
			addCommand(ScriptHuman.HomeOutCommand())
		}
		addCommand(ScriptHuman.TurnCommand(1))
		addCommand(UnrollCommand())
	}

	private fun applyJointLength(factor:Float) {
		val physics = NativeHolder.getNative().createNative()
		joints.forEach {physics.setJointLengthFactor(it.toLong(), factor)}
	}

	inner class UnrollCommand:Command() {

		override fun setup() {
			unrollProgress = 0f
			attachRopes()
			applyJointLength(0f)
			animationTracks.setAnimation(0, "stand", true)
		}

		override fun update2(deltatime: Float) {
			unrollProgress += deltatime
			// The joint length factor ramps linearly from 0 to 1 over five units of deltatime, so
			// 2.5 gives 0.5.
			applyJointLength(Math.min(Math.max(unrollProgress / 5f, 0f), 1f))
			val isDone = unrollProgress >= 5f
			moveAndFinishWhen(deltatime) { isDone }
		}

		override fun getName3() = "unroll"

	}

	inner class RollUpCommand:Command() {

		override fun setup() {
			unrollProgress = 0f
			animationTracks.setAnimation(0, "stand", true)
		}

		override fun update2(deltatime: Float) {
			unrollProgress += deltatime
			// Mirror of the unroll ramp, from 1 down to 0.
			applyJointLength(1.0f - Math.min(Math.max(unrollProgress / 5f, 0f), 1f))
			// Ropes are detached only once the joint factor has reached 0, after five units of
			// deltatime.
			if (ropesAttached && unrollProgress >= 5f) detachRopes()
			var isDone = false
			if (!ropesAttached) {
				val center = getArenaActor().getPointByName("center_obj")
				val targetAngle = kiteAngle * -AngleUtil.getDirectionSign(actor.getDirection())
				// Exponential approach to center_obj, scaled by frame time. With deltatime 0.016
				// the factor is about 0.938, closing roughly 6% of the remaining gap per update.
				val factor = exp((-deltatime * 4f).toDouble())
				kiteActor.setWorldX(center.getValues()[0] + (kiteActor.getWorldX() - center.getValues()[0]) * factor.toFloat())
				kiteActor.setWorldY(center.getValues()[1] + (kiteActor.getWorldY() - center.getValues()[1]) * factor.toFloat())
				kiteActor.setRotation(MathUtil.interpolateAngle(targetAngle, kiteActor.getRotation(), factor.toFloat()))
				isDone = (Math.abs(kiteActor.getWorldX() - center.getValues()[0]) < 1f)
						&& (Math.abs(kiteActor.getWorldY() - center.getValues()[1]) < 1f)
						&& (Math.abs(kiteActor.getRotation() - 0f) < 1f)
			}
			moveAndFinishWhen(deltatime) { isDone }
		}

		override fun getName3() = "rollUp"
	}

	override fun doTick(deltatime: Long) {
		super.doTick(deltatime)
		if (ropesAttached) {
			val windX = landscapeContext.getContext().getWindSpeed()
			val physics = NativeHolder.getNative().createNative()
			// Wind acts only horizontally, at 50 times the context wind speed.
			physics.setWind(landscapeView.getPhysicsWorld().getHandle(), windX*50, 0f)
			val handPosition = getArenaActor().getPointByName("object_l")
			// The rope's first body is pinned to the hand point every tick, so the rope follows
			// the carrier.
			physics.setBodyPosition(ropeActor.getPhysicsBody()[0].toLong(), handPosition.getValues()[0], handPosition.getValues()[1])
			// Kotlin float % keeps the dividend's sign, so negative results are shifted up before
			// subtracting PI. This wraps the rotation into [-PI, PI): -4 gives -0.858, then 5.425,
			// then 2.283.
			val angle = (kiteActor.getRotation()+ PI.toFloat())% (2 * PI).toFloat()
			val rotation = (if (angle<0) angle+ (2 * PI).toFloat() else angle)- PI.toFloat()
			// The torque is sign(r) * (PI/2 - |r|) * 90, so r = 0.5 gives about 96. It is zero at
			// r = 0 and at |r| = PI/2.
			kiteActor.applyTorque(Math.signum(rotation) * ((PI / 2).toFloat() - Math.abs(rotation)) * 90f)
		} else {
			// During RollUpCommand the command moves the kite itself. Otherwise, with ropes
			// detached, the kite is parked at center_obj, tilted by kiteAngle against the facing
			// direction.
			if (commandQueue.getCurrentCommandClass() != RollUpCommand::class) {
				val center = getArenaActor().getPointByName("center_obj")
				kiteActor.setWorldX(center.getValues()[0])
				kiteActor.setWorldY(center.getValues()[1])
				kiteActor.setWorldZ(actor.getWorldZ())
				kiteActor.setRotation(kiteAngle * -AngleUtil.getDirectionSign(actor.getDirection()))
			}
		}
		// Every added actor copies the character's color transform each tick.
		for (actor in actors) ColorUtil.copyColorTransform(this.actor.content.requestColorTransform(), actor.content.requestColorTransform())
	}

	override fun onThinkStep() {
		// After 18 seconds the character walks back, rolls up the kite and leaves. Until then it
		// runs another lap through nodes 9 and 3.
		if (elapsedSeconds > 18) {
			addCommand(SetModeCommand("walk"))
			addCommand(RouteToNodeCommand(2))
			addCommand(RollUpCommand())
			addCommand(WaitDoorCommand())
			val leaveDoor = homeInCommand
			leaveDoor.setLeaveAllowed(false)
			addCommand(leaveDoor)
			addCommand(FinishCommand())
		} else {
			addCommand(SetModeCommand("run"))
			addCommand(RouteToNodeCommand(9))
			addCommand(RouteToNodeCommand(3))
		}
	}

	inner class ShowKiteCommand:Command() {
		override fun setup() {
			kiteActor.setVisible(true)
			// This command completes within its own setup.
			finish()
		}

		override fun getName3() = "showKite"
	}
}
