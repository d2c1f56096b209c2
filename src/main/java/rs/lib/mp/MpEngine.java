/*
 * Entry point to the engine: it hands out the image, Spine and physics APIs and runs flag
 * simulation and vertex updates.
 */
package rs.lib.mp;

public interface MpEngine {
    ImageApi getImageApi();

    SpineApi getSpineApi();

    PhysicsApi getPhysicsApi();

    boolean checkConsistency(long handle);

    void flagSimulate(float windX, float windY, float[] xs, float[] ys, float[] oldXs, float[] oldYs, float[] restXs, float[] restYs, int[] pinned);

    void flagUpdateVertices(float scale, float alpha, float[] xs, float[] ys, short[] indices);
}
