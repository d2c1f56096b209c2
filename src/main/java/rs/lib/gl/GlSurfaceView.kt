/*
 * Abstract subclass of Android's GLSurfaceView that adds no members.
 */
package rs.lib.gl

import android.content.Context

abstract class GlSurfaceView(context: Context): android.opengl.GLSurfaceView(context) {
}
