package yo.nativeland.airport;

import rs.core.MpLoggerKt;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.landscape.parts.GroundPart2;

/**
 * Ground part for a pole whose light is shown or hidden by the row's visibility setting.
 */
public final class AirportPole extends GroundPart2 {
    public AirportPole(float distance, String baseUrl) {
        super(baseUrl, distance);
    }

    @Override
    protected void applyGroundColor() {
        boolean lightOn = getRow().settings.isVisible();
        DisplayObject light = getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body = getContainer().getChildByNameOrNull("body_mc");
        // Without the body nothing is laid out, the light included, and the path is logged on
        // every call.
        if (body == null) {
            MpLoggerKt.severe("Pole body missing, path=" + path);
            return;
        }
        layoutBody(body, getHitRect());
        if (light == null) {
            return;
        }
        light.setVisible(lightOn);
        // A light that is off is hidden and not laid out.
        if (!lightOn) {
            return;
        }
        layoutLight(light, getHitRect(), "light");
    }
}
