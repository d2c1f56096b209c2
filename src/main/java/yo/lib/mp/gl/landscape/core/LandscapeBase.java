/*
 * Declares an empty abstract class with no fields or methods.
 */
package yo.lib.mp.gl.landscape.core;

abstract public class LandscapeBase {
}
