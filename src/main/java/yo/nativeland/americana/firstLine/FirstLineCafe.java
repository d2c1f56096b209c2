package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineCafe extends LandscapePart {
    public GarlandDoorHouse cafe;

    public FirstLineCafe() {
        super(null, null, 2, null);
        this.cafe = new GarlandDoorHouse("cafe", 245.0f);
        addPart(this.cafe);
        // Only the cafe is placed at the lot anchor; the chairs and tables added next are not
        // moved here.
        this.cafe.placeAt(getLotAnchor());
        addPart(new GroundPart2("cafeChair1", 245.0f));
        addPart(new GroundPart2("cafeChair2", 245.0f));
        addPart(new GroundPart2("cafeTable1", 245.0f));
        addPart(new GroundPart2("cafeChair3", 245.0f));
        addPart(new GroundPart2("cafeChair4", 245.0f));
        addPart(new GroundPart2("cafeTable2", 245.0f));
    }
}
