// Stand-in for myTarget (not the library): a loaded native ad's content. No ad is served, so none
// is made.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

public interface NativePromoBanner {
    String getTitle();

    String getDescription();

    String getDomain();

    String getCtaText();

    float getRating();

    int getVotes();

    ImageData getIcon();
}
