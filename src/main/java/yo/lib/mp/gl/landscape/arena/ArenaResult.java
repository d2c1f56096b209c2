/*
 * A three-way result of accept, reject or pass, with no attached data.
 */
package yo.lib.mp.gl.landscape.arena;

public enum ArenaResult {
    ACCEPT,
    REJECT,
    PASS
}
