package rs.lib.mp.ad

/**
 * Every callback is empty by default, so subclasses override only the events they need.
 */
abstract class AdListener2 {
    /**
     * Called when an ad is received.
     */
    open fun onAdLoaded() {
    }

    /**
     * Called when an ad request failed.
     */
    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
    }

    /**
     * Called when an ad leaves the application (e.g., to go to the browser).
     */
    open fun onAdLeftApplication() {
    }

    /**
     * Called when an ad is opened.
     */
    open fun onAdOpened() {
    }

    /**
     * Called when an ad is closed.
     */
    open fun onAdClosed() {
    }

    /**
     * Called when an ad is clicked.
     */
    open fun onAdClicked() {
    }

    /**
     * Called when an impression is registered for an ad.
     */
    open fun onAdImpression() {
    }

}
