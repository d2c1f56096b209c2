/*
 * Singleton MpEngine backed by the native library rslibMp. It hands out the image, spine and
 * physics modules and declares the JNI entry points for flag cloth simulation, GL buffer uploads,
 * texture-load notification and consistency checks. loadNativeLibrary() must have returned true
 * before any external function here is called, or those calls fail with UnsatisfiedLinkError. The
 * three module instances are captured when this object first initializes.
 */
package rs.lib.android

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import rs.core.severe
import rs.lib.mp.MpEngine

object RsAndroidNative : MpEngine {

    /**
     * Returns the object itself so Java callers can reach it as a static member.
     */
    @JvmStatic
    val instance: RsAndroidNative
        get() = this

    private val imageModule = RsAndroidNativeImage.instance
    private val spineModule = RsAndroidNativeSpine.instance
    private val physicsModule = RsAndroidNativePhysics.instance

    override fun getImageApi(): RsAndroidNativeImage {
        return imageModule
    }

    override fun getPhysicsApi(): RsAndroidNativePhysics {
        return physicsModule
    }

    override fun getSpineApi(): RsAndroidNativeSpine {
        return spineModule
    }

    /**
     * Tries the system loader first and falls back to ReLinker on UnsatisfiedLinkError. A ReLinker
     * failure is logged through the callback and the return value is false; otherwise it is true.
     */
    fun loadNativeLibrary(context: Context): Boolean {
        try {
            // Only UnsatisfiedLinkError from the system loader leads to the ReLinker retry; other
            // throwables from this call propagate to the caller.
            System.loadLibrary("rslibMp")
        } catch (e: UnsatisfiedLinkError) {
            try {
                ReLinker.loadLibrary(context, "rslibMp")
            } catch (t: Throwable) {
                // Logs the first UnsatisfiedLinkError's message, not the ReLinker throwable.
                LinkErrorCallback("rslibMp", e).failure(t)
                return false
            }
        }
        return true
    }

    // MpEngine native declarations
    override external fun checkConsistency(pointer: Long): Boolean

    // Flag simulation
    override external fun flagSimulate(
        windForcePower: Float, windForceAngle: Float,
        positions: FloatArray, previousPositions: FloatArray, velocities: FloatArray, forces: FloatArray,
        normals: FloatArray, vertices: FloatArray, pinned: IntArray
    )
    override external fun flagUpdateVertices(interval: Float, t: Float, positions: FloatArray, vertices: FloatArray, indices: ShortArray)

    // GL buffer uploads
    external fun glBufferDataF(target: Int, size: Long, data: FloatArray, usage: Int)

    external fun glBufferDataS(target: Int, size: Long, data: ShortArray, usage: Int)

    external fun onTextureLoad(prevBitmapHeight: Int, width: Int, height: Int, format: Int)

    /**
     * success() does nothing, and failure() ignores its argument in favour of the stored
     * system-loader error.
     */
    private class LinkErrorCallback(private var name: String, private var e: UnsatisfiedLinkError) : ReLinker.LoadListener {
        override fun success() {
        }

        override fun failure(t: Throwable) {
            severe(name + ": " + e.message)
        }
    }
}
