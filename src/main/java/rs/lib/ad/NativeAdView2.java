package rs.lib.ad;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Wraps a native ad layout; the getters return its child views for binding.
 */
public interface NativeAdView2 {
    void bindAd(NativeAd2 ad);
    void destroy();

    TextView getAdvertiserView();
    TextView getBodyView();
    Button getCallToActionView();
    TextView getHeadlineView();
    ImageView getIconView();
    TextView getPriceView();
    RatingBar getStarRatingView();
    TextView getStoreView();

    /**
     * The ad's own title. Layouts without a separate title view show it in the headline view.
     */
    default TextView getTitleView() {
        return getHeadlineView();
    }

    void populateAd(NativeAd2 ad);

    /**
     * Reports whether this view has a media area.
     */
    boolean hasMedia();

    View getMediaView();

    /**
     * Root view to place in the layout hierarchy.
     */
    View getView();
}
