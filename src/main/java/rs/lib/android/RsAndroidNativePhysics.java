/*
 * Binds PhysicsApi to native code, and every operation here is a native method. createWorld,
 * createBody and createJointBall return long handles, and the other calls take these handles as
 * their first argument. createBody and createJointBall take the world handle first, so a world
 * must exist before bodies or joints are made. destroyWorld takes the same handle that createWorld
 * returned.
 */
package rs.lib.android;

import rs.lib.mp.PhysicsApi;

public final class RsAndroidNativePhysics implements PhysicsApi {

    @Override
    public native long createWorld(float gravityX, float gravityY) ;
    @Override
    public native void destroyWorld(long handle);
    @Override
    public native void setWind(long handle, float gravityX, float gravityY);
    @Override
    public native void clearWorld(long handle);
    @Override
    public native void updateWorld(long handle, float dt);
    @Override
    public native float[] getBodyTransform(long handle);
    @Override
    public native long createBody(long world, float x1, float y1, float x2, float y2, float dx, float y, float a, float r);
    @Override
    public native void setBodyPosition(long handle, float x, float y);
    @Override
    public native void addPlaneShape(long handle, float min);
    @Override
    public native void addBoxShape(long handle, float width, float height, float depth);
    @Override
    public native void applyTorque(long bhandle, float ty);
    @Override
    public native void addConvexShape(long bhandle, float[] vertexArray, float radius);
    @Override
    public native long createJointBall(long world, long handleA, float x1, float y1, float x2, float y2);
    @Override
    public native void setJointLengthFactor(long jointHandle, float factor);

    /**
     * Single shared instance. The private constructor below allows no other, and the class keeps
     * no other fields.
     */
    static public final RsAndroidNativePhysics instance = new RsAndroidNativePhysics();

    private RsAndroidNativePhysics() {
    }
}
