package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineShop extends LandscapePart {
    public final LadybugHouse shop;

    public FirstLineShop() {
        super(null, null, 2, null);
        this.shop = new LadybugHouse("shop", 245.0f);
        addPart(this.shop);
        // Only the shop moves to the lot anchor; the tree and stall are not moved.
        this.shop.placeAt(getLotAnchor());
        addPart(new GroundPart2("orangeTree", 245.0f));
        addPart(new GroundPart2("fruitStall", 245.0f));
    }
}
