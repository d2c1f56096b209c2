/*
 * Assembles the city part from two tower parts, a ramp, downtown buildings and two more parts in
 * the constructor, then adds a balloon spawner in doInit.
 */
package yo.nativeland.airport.city;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner;

public final class CityLayout extends LandscapePart {
    public CityLayout() {
        super("city_mc");
        add(new TvTowerLandscape("tvTower_mc"));
        add(new TvTowerLandscape("radioTower_mc"));
        add(new RampLandscape());
        add(new DowntownBuildings());
        add(new OzerkiLandscape());
        add(new KupchinoLights());
    }

    @Override
    protected void doInit() {
        BalloonSpawner bs = new BalloonSpawner("balloons_mc", "kupchino_mc");
        // The offset is scaled by the current scale, so a scale of 2 gives 796 * 2 = 1592.
        bs.setScrollOffset(796 * getScale());
        add(bs);
    }
}
