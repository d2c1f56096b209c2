/*
 * Groups a house with a sale sign and two fence pieces, all built with 245; the house stays
 * reachable through a public, non-final field.
 */
package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineHouseFour extends LandscapePart {
    public SimpleDoorHouse house;

    public FirstLineHouseFour() {
        super();
        this.house = new SimpleDoorHouse("first_line_house_4", 245.0f);
        add(this.house);
        add(new GroundPart2("signForSale", 245.0f));
        add(new GroundPart2("fence10", 245.0f));
        add(new GroundPart2("fence11", 245.0f));
    }
}
