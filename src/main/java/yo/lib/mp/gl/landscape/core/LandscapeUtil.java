/*
 * Abstract holder of a static initialize method whose body does nothing.
 */
package yo.lib.mp.gl.landscape.core;

public abstract class LandscapeUtil {
    static public void initialize() {
    }
}
