/*
 * Declares a physics world interface: it creates a world, adds bodies, shapes and ball joints
 * through long handles, sets wind, steps the world with updateWorld and destroys it. WorldDefaults
 * fills omitted createBody arguments according to a bitmask.
 */
package rs.lib.mp;

public interface PhysicsApi {
    void addBoxShape(long handle, float hx, float hy, float hz);

    void addConvexShape(long handle, float[] vertices, float hz);

    void addPlaneShape(long handle, float z);

    void applyTorque(long handle, float torque);

    void clearWorld(long handle);

    long createBody(long handle, float x, float y, float z, float rotation, float linearVelocity, float m, float v, float v4);

    long createJointBall(long handle, long otherHandle, float x, float y, float z, float hz);

    long createWorld(float gx, float gy);

    void destroyWorld(long worldHandle);

    float[] getBodyTransform(long handle);

    void setBodyPosition(long handle, float x, float y);

    void setJointLengthFactor(long handle, float v);

    void setWind(long handle, float vx, float vy);

    void updateWorld(long handle, float dtMs);

    public abstract class WorldDefaults {
        public static long createBodyWithDefaults(PhysicsApi self, long handle, float x, float y, float z, float rotationX, float rotationY, float rotationZ, float rotationW, float tx, int mask, Object unused) {
            if (unused != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createBody");
            }
            // Mask bits 0x10 through 0x100 choose defaults for the last five arguments, 0, 1, 0, 0
            // and 0 in that order, and lower bits are ignored. For mask 0x30, rotationX becomes 0
            // and rotationY becomes 1, while the other arguments pass through unchanged.
            return self.createBody(handle, x, y, z, (mask & 0x10) != 0 ? 0.0f : rotationX, (mask & 0x20) != 0 ? 1.0f : rotationY, (mask & 0x40) != 0 ? 0.0f : rotationZ, (mask & 0x80) != 0 ? 0.0f : rotationW, (mask & 0x100) != 0 ? 0.0f : tx);
        }
    }

}
