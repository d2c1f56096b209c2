/*
 * Runs a single train across the station track: a countdown held in nextTrainTime, ticked by
 * updateListener, builds a train through TrainFactory, and placeTrain puts it on trackLayer as
 * currentTrain. State events from that train either hand passengers to the street life or clear it
 * and start the next countdown. Each tick also limits the locomotive's smoke to positions worked
 * out by converting points between this container, the smoke's parent and the track layer.
 * createPreloadTask must run before doInit, because the factory is built from the preload task's
 * sprite tree and armature factory.
 */
package yo.nativeland.station

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.core.task.Task2
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.town.train.PassengerTrain
import yo.nativeland.shared.town.train.Train
import yo.nativeland.shared.town.train.TrainPart
import yo.nativeland.shared.town.vehicle.VehicleStateEvent

class TrainSpawner : LandscapePart(null) {
	private lateinit var trainCollectionPreloadTask: TrainCollectionLoadTask
	private var currentTrain: Train? = null
	private var currentTrainType: String? = null
	private lateinit var factory: TrainFactory
	/**
	 * Counts spawns from the timed path. scheduleNextTrain uses it to widen the random delay.
	 */
	private var trainFrequency: Long = 0
	private val trackLayer: LandscapePart = LandscapePart("track", "tunnelFront")
	/**
	 * Milliseconds left until the next timed spawn. -1 means no countdown is running.
	 */
	private var nextTrainTime = -1L
	private val updateListener = object: ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			// Ticker events arrive as a Number, so they are narrowed to Long here.
			onUpdate((event as Number).toLong())
		}

		fun onUpdate(deltaMs: Long) {
			val context = landscapeContext
			// The step comes from ticker.deltaMs rather than the event argument.
			val delta = context.renderer.ticker.deltaMs
			if (nextTrainTime != -1L) {
				nextTrainTime -= delta
				if (nextTrainTime < 0) {
					nextTrainTime = -1
					if (currentTrain == null) {
						// Direction 1 starts 1500 scaled units past the right edge of view.width.
						// Direction 2 starts at -1500 scaled units on the left.
						val direction = if (Random.nextDouble() < 0.5) 1 else 2
						val x = if (direction == 1) view.width + 1500 * scale else -1500 * scale
						spawnTrain(direction, x)
						trainFrequency++
					} else {
						CrashReporter.recordException(IllegalStateException("currentTrain is not null"))
					}
				}
			}
			val train = currentTrain
			if (train != null) {
				val front = train.locomotive
				if (front != null && front is TrainPart) {
					// Smoke limits come from two fixed points on the spawner (x 526 and x 290,
					// scaled), expressed in the smoke's parent space. The smoke origin is
					// expressed in track space to decide whether the limit applies.
					val frontX = 526 * scale
					val frontStopX = 290 * scale
					val smoke = front.smoke
					val mySmokeCon = smoke.getParentContainer()
					val smokeRef = Point2(frontX, 0f)
					container.localToGlobal(smokeRef, smokeRef)
					mySmokeCon.globalToLocal(smokeRef, smokeRef)
					val splitX = smokeRef.data[0]
					val stopRef = Point2(frontStopX, 0f)
					container.localToGlobal(stopRef, stopRef)
					mySmokeCon.globalToLocal(stopRef, stopRef)
					val stopX = stopRef.data[0]
					val trackContainer = trackLayer.container
					val trackRef = Point2(0f, 0f)
					smoke.localToGlobal(trackRef, trackRef)
					trackContainer.globalToLocal(trackRef, trackRef)
					val trackX = trackRef.data[0]
					// Restrict the smoke to a range only while it is left of the front stop line
					smoke.setPositionRange(null)
					smoke.setAgeLimit(Float.NaN)
					if (trackX < frontStopX) {
						smoke.setPositionRange(FloatRange(splitX, stopX))
					}
				}
			}
		}
	}
	private val stateListener = TrainStateListener()

	private inner class TrainStateListener: ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			onTrainStateChanged(event as VehicleStateEvent)
		}

		// The state codes are compared as raw numbers. Code 3 passes the train to
		// handleTrainReady. Code 2 drops it and arms a new random countdown.
		fun onTrainStateChanged(event: VehicleStateEvent) {
			val train = event.actor as Train
			log("train state change, state=${train.getState()}")
			if (event.state == 3) {
				this@TrainSpawner.handleTrainReady(train)
			} else if (event.state == 2) {
				this@TrainSpawner.setCurrentTrain(null)
				this@TrainSpawner.scheduleNextTrain()
			}
		}
	}

	private fun getTrainFrequencyValue(direction: Int): Float = if (direction == 1) view.width else 0f

	/**
	 * Only trains whose type is "passenger" replace the street actors with that train's
	 * passengers.
	 */
	private fun handleTrainReady(train: Train) {
		val streetLife = (landscape as StationLandscape).streetLife
		if (train.type == "passenger") {
			val passengerTrain = train as PassengerTrain
			streetLife.clearActors()
			streetLife.spawnPassengers(passengerTrain)
		}
	}

	private fun handleDebugKey() {
		this.spawnArrivingTrain()
	}

	/**
	 * Passing -1 or nothing draws a random delay. Its upper bound grows by 5 s per spawn from 30 s
	 * up to a 60 s cap; for example, trainFrequency 2 gives 40 s and trainFrequency 6 or more
	 * gives 60 s.
	 */
	fun scheduleNextTrain(delay: Long = -1L) {
		this.nextTrainTime = if (delay == -1L) {
			RandomUtils.randomDelay(5_000, minOf(60L, 30 + 5 * trainFrequency) * 1000L)
		} else {
			delay
		}
	}

	/**
	 * Requesting "passenger" builds a post train. With no type, 40% of trains are post trains and
	 * 60% are goods trains. Passenger trains always stop at stopX. Goods trains stop 10% of the
	 * time at speed 200, and otherwise pass at 300.
	 */
	private fun spawnTrain(direction: Int, x: Float, type: String? = null) {
		currentTrain?.dispose()
		val train = if (type == "passenger") {
			factory.createPostTrain()
		} else if (type == "goods") {
			factory.createGoodsTrain()
		} else if (Random.nextDouble() < 0.4) {
			factory.createPostTrain()
		} else {
			factory.createGoodsTrain()
		}
		train.name = "train"
		train.direction = direction
		var v = 200
		val stopX = if (direction == 1) (0 - 100) else 1900
		if (train.type == "passenger") {
			train.stopAt(stopX.toFloat() * scale)
		}
		if (train.type == "goods") {
			val d = 0.1
			if (Random.nextDouble() < d) {
				train.stopAt(stopX.toFloat() * scale)
			} else {
				v = 300
			}
		}
		// Speed is scaled per millisecond: at scale 1, v = 200 gives vx = 0.2.
		train.vx = (v * scale) / 1000.0f
		train.setSpeed(train.vx)
		train.x = x
		placeTrain(train)
		train.start()
	}

	private fun placeTrain(train: Train) {
		// Clearing the countdown here stops a pending timer from spawning a second train over this
		// one.
		nextTrainTime = -1L
		train.y = 692 * scale
		trackLayer.container.addChild(train)
		currentTrain = train
		// Both listeners are detached by TrainDisposeListener when the train is disposed.
		train.onDisposed.add(TrainDisposeListener(train, this))
		train.stateEvent.add(stateListener)
		currentTrainType = train.type
	}

	private class TrainDisposeListener(private val train: Train, private val spawner: TrainSpawner): ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			onTrainDisposed(event as ActorEvent)
		}

		fun onTrainDisposed(event: ActorEvent) {
			train.onDisposed.remove(this)
			train.stateEvent.remove(spawner.stateListener)
		}
	}
	override fun createPreloadTask(): Task2 {
		this.trainCollectionPreloadTask = TrainCollectionLoadTask(landscape)
		return this.trainCollectionPreloadTask
	}

	override fun doDetach() {
		this.landscapeContext.renderer.ticker.onTick.remove(this.updateListener)
		this.currentTrain?.dispose()
		this.currentTrain = null
	}

	override fun doSpecialEvent(key: String): Boolean {
		if (key == "q") {
			this.handleDebugKey()
			return true
		}
		return false
	}

	fun respawnTrain() {
		val direction = if (Random.nextDouble() < 0.5) 1 else 2
		// With no current train, direction 1 starts at view.width and direction 2 starts at x 0.
		val x = this.getTrainFrequencyValue(direction)
		val current = this.currentTrain
		if (current != null) {
			if (CoreConfig.debug == true) {
				current.dispose()
				this.spawnTrain(direction, x)
				return
			}
			// Outside debug, an existing train is never replaced. It is only restarted, with a
			// 4000 ms wait, when stopped.
			if (current.isStopped()) {
				current.start()
				current.waitFor(4000L)
			}
			return
		}
		this.spawnTrain(direction, x)
	}

	fun spawnArrivingTrain() {
		this.currentTrain?.dispose()
		val train = this.factory.createPostTrain()
		train.name = "train"
		train.stopAt((0 - 160) * scale)
		train.setSpeed((20 * scale) / 1000.0f)
		train.vx = train.getSpeed()
		train.stopAt(Float.NaN)
		train.direction = 1
		train.x = 500 * scale
		this.placeTrain(train)
		train.start()
	}

	fun getCurrentTrain(): Train? = this.currentTrain

	fun getNextTrainTime(): Long = this.nextTrainTime

	fun spawnDebugTrain() {
		if (CoreConfig.debug == true) {
			this.currentTrain?.dispose()
			val direction = if (Random.nextDouble() < 0.5) 1 else 2
			this.spawnTrain(direction, getTrainFrequencyValue(direction), "passenger")
		}
	}

	fun spawnDepartingTrain() {
		this.currentTrain?.dispose()
		val train = this.factory.createPostTrain()
		train.direction = 2
		// Because direction is set to 2 just above, the stop point works out to 1900 × scale.
		train.stopAt((if (train.direction == 1) (0 - 100).toFloat() else 1900.0f) * scale)
		train.setSpeed(400 * scale / 1000.0f)
		train.vx = 0.0f
		train.setStopDurationMs(0L)
		train.setStartPauseMs(0L)
		train.x = 850 * scale
		this.placeTrain(train)
	}

	fun setCurrentTrain(v: Train?) {
		this.currentTrain = v
	}

	override fun doInit() {
        val streetLife = (this.landscape as StationLandscape).streetLife
		val manFactory = streetLife.menController.manFactory
		// Throws when the preload task produced no sprite tree.
		this.factory = TrainFactory(this.view, trainCollectionPreloadTask.spriteTree ?: throw IllegalStateException("Required value was null."), trainCollectionPreloadTask.armatureFactory, manFactory, streetLife.menController.density)
		this.landscapeContext.renderer.ticker.onTick.add(this.updateListener)
		// 20% of the time a train is already on the track at start, at a random x from -200 to
		// 1800 scaled units.
		if (Random.nextDouble() < 0.2) {
			// 20% of the time a train starts on the track. Otherwise a Gaussian delay of about 20
			// s spread is scheduled, and a negative draw other than -1 makes the first tick spawn
			// at once.
			this.spawnTrain(if (Random.nextDouble() < 0.5) 1 else 2, RandomUtils.randomFloat((0 - 200).toFloat(), 1800.0f) * scale)
		} else {
			this.scheduleNextTrain((RandomUtils.nextGaussian() * 20 * 1000).toLong())
		}
	}

	fun setNextTrainTime(nextTrainTime: Long) {
		this.nextTrainTime = nextTrainTime
	}

	init {
		// trackLayer becomes a child part, so its container exists for placeTrain.
		add(trackLayer)
	}
}
