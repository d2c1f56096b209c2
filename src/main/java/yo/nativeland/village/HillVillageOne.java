package yo.nativeland.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.house.HouseRooms;
import yo.lib.mp.gl.landscape.parts.GroundPart2;

public final class HillVillageOne extends LandscapePart {
    public HillVillageOne(float sx) {
        super("hill1");
        initSky(sx);
        initTerrain(sx);
        // The ground is built first but added only after both houses, so it is the last part
        // added.
        GroundPart2 ground = new GroundPart2("body", sx);
        ground.setUseWinter(true);
        HouseRooms house = new HouseRooms("house1", sx, null);
        // Both houses here get the same two rooms, w1 and w2.
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        add(house);
        house = new HouseRooms("house2", sx, null);
        house.getRoomFactory().add("w1");
        house.getRoomFactory().add("w2");
        add(house);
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
