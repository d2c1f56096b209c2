/*
 * Loads a Picasso request with a completion callback, can cancel that load, and takes a
 * placeholder resource id.
 */
package yo.landcape.ui.mp.util.thumbnails;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface ThumbnailLoader {
    void cancel();

    void loadInto(RequestCreator requestCreator, Callback callback);

    void setPlaceholderResId(int placeholderResId);
}
