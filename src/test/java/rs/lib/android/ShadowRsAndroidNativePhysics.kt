package rs.lib.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plain stand-in, under Robolectric (AppRun and the tests that show the main screen), for the app's
 * native physics engine behind RsAndroidNativePhysics: that library is not in the repository and
 * the JVM has no native code for it. It simulates nothing: worlds, bodies and joints get handles,
 * a body stays where it is made or put (x, y, rotation 0), and a world's update moves nothing.
 * A test or run that draws frames names it in @Config(shadows = ...).
 */
@Implements(RsAndroidNativePhysics::class)
class ShadowRsAndroidNativePhysics {
    private val bodies = HashMap<Long, FloatArray>()
    private var nextHandle = 1L

    @Implementation protected fun createWorld(gravityX: Float, gravityY: Float): Long = nextHandle++
    @Implementation protected fun destroyWorld(handle: Long) {}
    @Implementation protected fun setWind(handle: Long, x: Float, y: Float) {}
    @Implementation protected fun clearWorld(handle: Long) {}
    @Implementation protected fun updateWorld(handle: Long, dt: Float) {}

    @Implementation
    protected fun createBody(world: Long, x: Float, y: Float, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float): Long {
        val handle = nextHandle++
        bodies[handle] = floatArrayOf(x, y, 0f)
        return handle
    }

    @Implementation protected fun getBodyTransform(handle: Long): FloatArray? = bodies[handle]?.copyOf()

    @Implementation
    protected fun setBodyPosition(handle: Long, x: Float, y: Float) {
        bodies[handle]?.let { it[0] = x; it[1] = y }
    }

    @Implementation protected fun addPlaneShape(handle: Long, min: Float) {}
    @Implementation protected fun addBoxShape(handle: Long, width: Float, height: Float, depth: Float) {}
    @Implementation protected fun applyTorque(handle: Long, torque: Float) {}
    @Implementation protected fun addConvexShape(handle: Long, vertices: FloatArray?, radius: Float) {}
    @Implementation protected fun createJointBall(world: Long, a: Long, x1: Float, y1: Float, x2: Float, y2: Float): Long = nextHandle++
    @Implementation protected fun setJointLengthFactor(handle: Long, factor: Float) {}
}
