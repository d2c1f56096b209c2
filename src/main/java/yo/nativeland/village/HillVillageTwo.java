package yo.nativeland.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.house.HouseRooms;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class HillVillageTwo extends LandscapePart {
    public HillVillageTwo(float sx) {
        // Same layout as hill1, but the second house is house3.
        super("hill2", null, 2, null);
        initSky(sx);
        initTerrain(sx);
        GroundPart2 ground = new GroundPart2("body", sx);
        ground.useWinter = true;
        HouseRooms house = new HouseRooms("house2", sx, null, 4, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        addPart(house);
        // house3 gets four rooms, w1 to w4; house2 keeps two.
        house = new HouseRooms("house3", sx, null, 4, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        house.getRoomFactory().add("w3");
        house.getRoomFactory().add("w4");
        addPart(house);
        // The ground is added last, after both houses.
        addPart(ground);
    }
}
