package yo.host.ad

import com.my.target.ads.MyTargetView
import rs.lib.mp.ad.AdSize2

/**
 * Keeps the MyTargetView.AdSize as the native size, which MyTargetAdView.setAdSize casts back.
 */
class MyTargetBannerSize(size: MyTargetView.AdSize) : AdSize2(size)
