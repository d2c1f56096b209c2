/*
 * Names the two walk goals: the point closest to the destination, or the one after it.
 */
package yo.lib.mp.gl.landscape.arena.walk;

public enum WalkTarget {
    CLOSEST_TO_DST,
    AFTER_DST
}
