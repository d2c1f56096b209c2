/*
 * Landscape part for the land: when its name is updated, it applies the name to its display object
 * and then calls onLandReady on the landscape.
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.DisplayObject;

public final class LandPart extends LandscapePart {
    public LandPart() {
        super("land");
        name = "land";
    }

    @Override
    protected void doInit() {
    }

    @Override
    protected void onUpdateName() {
        super.onUpdateName();
        // dob must be set before a name update; if it is null, this throws and the landscape is
        // never notified.
        DisplayObject displayObject = this.dob;
        if (displayObject == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            displayObject.setName(this.name);
            this.getLandscape().onLandReady();
        }
    }
}
