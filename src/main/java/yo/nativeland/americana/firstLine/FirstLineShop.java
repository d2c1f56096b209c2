/*
 * Groups a shop with an orange tree and a fruit stall, all built with 245, keeping the shop in a
 * final public field.
 */
package yo.nativeland.americana.firstLine;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class FirstLineShop extends LandscapePart {
    public final LadybugHouse shop;

    public FirstLineShop() {
        super();
        this.shop = new LadybugHouse("shop", 245.0f);
        add(this.shop);
        add(new GroundPart2("orangeTree", 245.0f));
        add(new GroundPart2("fruitStall", 245.0f));
    }
}
