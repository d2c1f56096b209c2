/*
 * Builds one passenger carriage from a named display tree and keeps its paint and glass tinted by
 * depth and by night or day. The owner calls updateVisuals to paint the wall with the train's
 * color and to show or hide each doorway from its blocked flag and the train's passengerVisible.
 * The same call adds passengers in numbers that follow the train's speedFactor. tick turns the
 * front and rear rotated parts by an angle proportional to the train's horizontal speed before
 * handing over to TrainCar. A press plays one of two sounds chosen by the train state.
 */
package yo.nativeland.shared.town.train


import kotlin.random.Random
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

class PassengerCarriage(
    train: PassengerTrain,
    private val spriteTree: SpriteTree,
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val passengerFactory: PassengerFactory
) : TrainCar(train, landscapeView, dob) {
    private val body: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    private val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    /**
     * The owner sets these before updateVisuals; true hides that doorway whatever passengerVisible
     * says.
     */
    var leftBlocked: Boolean = false
    var rightBlocked: Boolean = false
    private val bodyColorTransform = ColorUtil.createColorTransform()
    private val lightColorTransform = ColorUtil.createColorTransform()
    private val tempColorTransform = ColorUtil.createColorTransform()

    init {
        val ldef = landscapeView.getPixelRatio()
        // Each cast fails if the named child is missing from the container or from body.
        body = container.getChildByNameOrNull("body") as DisplayObjectContainer
        leftDoorway = body.getChildByNameOrNull("leftDoorway") as DisplayObject
        rightDoorway = body.getChildByNameOrNull("rightDoorway") as DisplayObject
        glass = container.getChildByNameOrNull("glass") as DisplayObject
        backGlass = container.getChildByNameOrNull("backGlass") as DisplayObject
        backWall = container.getChildByNameOrNull("backWall") as DisplayObject
        wall = body.getChildByNameOrNull("wall") as DisplayObject
        top = body.getChildByNameOrNull("top") as DisplayObject
        label = body.getChildByNameOrNull("label") as DisplayObject
        // At ratio 2 the van length is 699.1 and scale5 is 29.
        vanLength = ldef * 349.55f
        setScale5(ldef * 14.5f)
        top.setColorLight(0x888888)
        label.alpha = 0.8f
        initWheels(container)
    }

    /**
     * Inserting at the glass index places the passenger just below the glass, so the glass tint
     * draws over him; the method throws if glass is not a direct child of the container.
     */
    private fun addPassenger(x: Float, y: Float, direction: Int) {
        val man = passengerFactory.createPassenger()

        man.autodispose = true
        val index = container.children.indexOf(glass)
        if (index == -1) throw IllegalStateException("glass not found in the Carriage")

        man.x = x
        man.y = y
        man.direction = direction
        container.addChildAt(man, index)
    }

    /**
     * There are five seat pairs 47 units apart, and each seat is filled with probability
     * speedFactor × 0.9, which is 90% at speedFactor 1 and none at 0. Left seats face direction 2
     * and start at 85.65 plus up to 4 units of jitter; right seats face direction 1 and start at
     * 114 minus up to 4. At ratio 1, the left seat for i = 2 lands between 179.65 and 183.65.
     */
    private fun addRandomPassengers() {
        val ldef = landscapeView.getPixelRatio()
        val train = train as PassengerTrain
        val speed = train.speedFactor
        for (i in 0 until 5) {
            if (Random.nextFloat() < speed * 0.9f) addPassenger(
                x = (85.65f + i * 47 + 4 * Random.nextFloat()) * ldef,
                y = -48 * ldef,
                direction = 2
            )
            if (Random.nextFloat() < speed * 0.9f) addPassenger(
                x = (114f + i * 47 - 4 * Random.nextFloat()) * ldef,
                y = -48 * ldef,
                direction = 1
            )
        }
    }


    /**
     * Call this after the train's colorIndex and speedFactor are set by
     * PassengerTrain.updateSpeedFactor; each call adds a fresh batch of passengers.
     */
    fun updateVisuals() {
        val ocd = wall.requestColorTransform()
        val pTrain = train as PassengerTrain
        ColorUtil.setColor(ocd, pTrain.colorIndex)
        wall.applyColorTransform()
        leftDoorway.isVisible = !leftBlocked && pTrain.passengerVisible
        rightDoorway.isVisible = !rightBlocked && pTrain.passengerVisible
        pTrain.colorIndex
        addRandomPassengers()
    }

    override fun tick(dt: Long) {
        // The step is -(vx × dt) × scale5, e.g. vx 0.01, dt 16 and scale5 14.5 give -2.32.
        val rotationDt = -(train.vx * dt) * getScale5()
        val rotatedPart = getFrontRotatedPart()
        if (rotatedPart != null) {
            rotatedPart.rotation = rotatedPart.rotation + rotationDt
        }

        val rearRotatedPart = getRearRotatedPart()
        if (rearRotatedPart != null) {
            rearRotatedPart.rotation = rearRotatedPart.rotation + rotationDt
        }

        // The wheel rotation is applied before TrainCar's own tick.
        super.tick(dt)
    }

    override fun onPressed() {
        // States 1 and 3 play applause; any other state plays the ouch sound.
        if (train.getState() == 1 || train.getState() == 3) {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }

    override fun updateColorTransform() {
        // Depth is divided by the projector zoom, so the tint follows on-screen depth.
        val n = worldZ / landscapeView.projector.zoom
        context.findColorTransform(bodyColorTransform, n)
        context.findColorTransform(lightColorTransform, n, "light")
        body.setColorTransform(bodyColorTransform)

        // The wheels take the body tint, so they change along with it.
        if (frontWheel != null) {
            frontWheel?.setColorTransform(bodyColorTransform)
        }

        if (rearWheel != null) {
            rearWheel?.setColorTransform(bodyColorTransform)
        }

        // The back glass and back wall are reset to fixed values on every update, whatever the
        // depth.
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555

        val ocd = glass.requestColorTransform()
        // At night a fixed color is added at 0.1; by day the glass is mixed at 0.3; the result is
        // multiplied by the light transform into ocd.
        if (context.sky.isNight()) {
            ColorUtil.addColor(tempColorTransform, 0x8c7f41, 0.1f)
            ColorUtil.multiply(tempColorTransform, lightColorTransform, ocd)
        } else {
            ColorUtil.mixColor(tempColorTransform, 0x73898c, 0.3f)
            ColorUtil.multiply(tempColorTransform, lightColorTransform, ocd)
        }

        glass.applyColorTransform()
    }
}
