package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineHouseLot extends LandscapePart {
    public final PlainDoorHouse house;

    public FirstLineHouseLot() {
        super(null, null, 2, null);
        // Every part in this lot uses distance 245.
        this.house = new PlainDoorHouse("first_line_house_1", 245.0f);
        addPart(this.house);
        // Only the house moves to the lot anchor; the bushes, fence and thuyas added next are not
        // moved here.
        this.house.placeAt(getLotAnchor());
        addPart(new GroundPart2("bush1", 245.0f));
        addPart(new GroundPart2("bush3", 245.0f));
        addPart(new GroundPart2("fence1", 245.0f));
        addPart(new GroundPart2("thuya1", 245.0f));
        addPart(new GroundPart2("thuya2", 245.0f));
        addPart(new GroundPart2("thuya3", 245.0f));
        addPart(new GroundPart2("thuya7", 245.0f));
        addPart(new GroundPart2("thuya8", 245.0f));
        addPart(new GroundPart2("thuya9", 245.0f));
    }
}
