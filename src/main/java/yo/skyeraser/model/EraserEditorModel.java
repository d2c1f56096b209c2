/*
 * Contract for erasing a photo's sky at a given strength, with the resulting landscape delivered
 * through a callback.
 */
package yo.skyeraser.model;

import yo.skyeraser.mp.core.PhotoData;

public interface EraserEditorModel {

    public interface LandscapeCallback {
        void onResult(PhotoData landscapeData);
    }

    void eraseSky(int percentProgress, boolean cropSky, LandscapeCallback callback);

    PhotoData getLandscape();

}
