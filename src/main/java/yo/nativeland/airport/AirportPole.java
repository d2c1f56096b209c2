package yo.nativeland.airport;

import rs.core.MpLoggerKt;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.landscape.parts.GroundPart2;

/**
 * Ground part for a pole whose light is shown at night, like the airport lanterns.
 */
public final class AirportPole extends GroundPart2 {
    public AirportPole(float distance, String baseUrl) {
        super(baseUrl, distance);
    }

    @Override
    protected void applyGroundColor() {
        boolean lightOn = getContext().sky.isNight();
        DisplayObject light = getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body = getContainer().getChildByNameOrNull("body_mc");
        // Without the body nothing is tinted, the light included, and the path is logged on every
        // call.
        if (body == null) {
            MpLoggerKt.severe("Pole body missing, path=" + name);
            return;
        }
        applyColorTransform(body, getDistance());
        if (light == null) {
            return;
        }
        light.setVisible(lightOn);
        // A light that is off is hidden and not tinted.
        if (!lightOn) {
            return;
        }
        applyColorTransform(light, getDistance(), "light");
    }
}
