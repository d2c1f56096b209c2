/*
 * Groups a house with two bushes, a fence and six thuya parts, each built with the same 245
 * argument and added in listed order.
 */
package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineHouseLot extends LandscapePart {
    /**
     * Final, so the house added to this part cannot later be swapped for another object.
     */
    public final PlainDoorHouse house;

    public FirstLineHouseLot() {
        super();
        this.house = new PlainDoorHouse("first_line_house_1", 245.0f);
        add(this.house);
        add(new GroundPart2("bush1", 245.0f));
        add(new GroundPart2("bush3", 245.0f));
        add(new GroundPart2("fence1", 245.0f));
        add(new GroundPart2("thuya1", 245.0f));
        add(new GroundPart2("thuya2", 245.0f));
        add(new GroundPart2("thuya3", 245.0f));
        add(new GroundPart2("thuya7", 245.0f));
        add(new GroundPart2("thuya8", 245.0f));
        add(new GroundPart2("thuya9", 245.0f));
    }
}
