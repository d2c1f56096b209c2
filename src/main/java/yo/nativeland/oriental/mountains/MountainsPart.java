/*
 * Ground part that adds nothing, passing baseUrl and distance straight through.
 */
package yo.nativeland.oriental.mountains;

import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class MountainsPart extends GroundPart2 {
    public MountainsPart(String baseUrl, float distance) {
        super(baseUrl, distance);
    }
}
