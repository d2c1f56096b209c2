package yo.nativeland.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.house.HouseRooms;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class HillVillageOne extends LandscapePart {
    public HillVillageOne(float sx) {
        super("hill1", null, 2, null);
        initSky(sx);
        initTerrain(sx);
        // The ground is built first but added only after both houses, so it is the last part
        // added.
        GroundPart2 ground = new GroundPart2("body", sx);
        ground.useWinter = true;
        HouseRooms house = new HouseRooms("house1", sx, null, 4, null);
        // Both houses here get the same two rooms, w1 and w2.
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        addPart(house);
        house = new HouseRooms("house2", sx, null, 4, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        addPart(house);
        addPart(ground);
    }
}
