package rs.lib.mp.dragonBones.utils;

public final class MathUtils {
    public static final MathUtils INSTANCE = new MathUtils();

    private MathUtils() {
    }

    // Shifts an angle that is at most one turn outside [-PI, PI] back into that range.
    public static float normalizeRadian(float f) {
        if (f > Math.PI) {
            // Example: 4.0 becomes 4.0 - 6.283 = -2.283.
            f -= 6.2831855f;
        }
        return f < -Math.PI ? f + 6.2831855f : f;
    }

    // Wraps any angle into the range (-PI, PI].
    public static double normalizeRadianDouble(double f) {
        double mod = (f + Math.PI) % 6.283185307179586;
        // Java % keeps the dividend's sign, so a negative remainder is shifted up; a zero
        // remainder is too, mapping -PI to PI.
        return (mod > 0.0 ? mod : mod + 6.283185307179586) - Math.PI;
    }
}
