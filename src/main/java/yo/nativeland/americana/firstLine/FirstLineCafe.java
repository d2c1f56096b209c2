/*
 * Groups a cafe house with four chairs and two tables, all built with the same 245 argument; the
 * cafe is kept in a public field so callers can reach it directly.
 */
package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineCafe extends LandscapePart {
    public GarlandDoorHouse cafe;

    public FirstLineCafe() {
        super();
        this.cafe = new GarlandDoorHouse("cafe", 245.0f);
        add(this.cafe);
        add(new GroundPart2("cafeChair1", 245.0f));
        add(new GroundPart2("cafeChair2", 245.0f));
        add(new GroundPart2("cafeTable1", 245.0f));
        add(new GroundPart2("cafeChair3", 245.0f));
        add(new GroundPart2("cafeChair4", 245.0f));
        add(new GroundPart2("cafeTable2", 245.0f));
    }
}
