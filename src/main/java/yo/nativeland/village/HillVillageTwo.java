package yo.nativeland.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.house.HouseRooms;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class HillVillageTwo extends LandscapePart {
    public HillVillageTwo(float sx) {
        // Same layout as hill1, but the second house is house3.
        super("hill2");
        initSky(sx);
        initTerrain(sx);
        GroundPart2 ground = new GroundPart2("body", sx);
        ground.setUseWinter(true);
        HouseRooms house = new HouseRooms("house2", sx, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        add(house);
        // house3 gets four rooms, w1 to w4; house2 keeps two.
        house = new HouseRooms("house3", sx, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        house.getRoomFactory().add("w3");
        house.getRoomFactory().add("w4");
        add(house);
        // The ground is added last, after both houses.
        add(ground);
    }

    /** The hill stands at its distance in the sky, which sets its parallax and fog. */
    private void initSky(float distance) {
        setDistance(distance);
    }

    /** The hill's land moves with the parallax of the same distance. */
    private void initTerrain(float distance) {
        setParallaxDistance(distance);
    }
}
