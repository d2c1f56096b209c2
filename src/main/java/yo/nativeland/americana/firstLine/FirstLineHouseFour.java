package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineHouseFour extends LandscapePart {
    public SimpleDoorHouse house;

    public FirstLineHouseFour() {
        super(null, null, 2, null);
        this.house = new SimpleDoorHouse("first_line_house_4", 245.0f);
        addPart(this.house);
        // Only the house is placed at the lot anchor; the sign and fences are not moved here.
        this.house.placeAt(getLotAnchor());
        addPart(new GroundPart2("signForSale", 245.0f));
        addPart(new GroundPart2("fence10", 245.0f));
        addPart(new GroundPart2("fence11", 245.0f));
    }
}
