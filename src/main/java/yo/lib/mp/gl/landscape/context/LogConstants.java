/*
 * Holds ln 2 as a float, computed as -ln(0.5), about 0.693.
 */
package yo.lib.mp.gl.landscape.context;

public abstract class LogConstants {
    private static final float LN2 = (float) -Math.log(0.5);

    public static final float getLN2() {
        return LN2;
    }
}
