package rs.lib.gl;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Plain stand-in, under Robolectric (AppRun and the tests that show the main screen), for the GL
 * context's limits: Robolectric's GLES20 answers 0 to every query, so a texture would be scaled to
 * 0x0 against a maximum size of 0. It answers GL_MAX_TEXTURE_SIZE with a phone's usual 4096; the
 * rest is Robolectric's (ids for textures, shaders and programs; nothing is drawn).
 */
@Implements(GLES20.class)
public class ShadowGles20 extends ShadowGLES20 {
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    }
}
