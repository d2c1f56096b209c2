package rs.lib.mp.ad

/** Platform identifiable network ad.*/
abstract class AdNetwork(@JvmField var networkId: String) {

    /**
     * Each network does its own setup here; this class sets no call order.
     */
    abstract fun initialize()

    /**
     * Get current ad unit ID.
     */
    abstract fun getAdUnitId(): String

    /**
     * Request ad.
     * * @param adRequest The ad request
     */
    abstract fun loadAd(adRequest: AdRequest2)

    /**
     * Show ad
     */
    abstract fun showAd()

    /**
     * Destroy network ad.
     */
    abstract fun destroyAd()

    /**
     * Set ad listener.
     * * @param handler
     */
    abstract fun setAdListener(handler: AdListener2)

    /**
     * Set ad size.
     * * @param adSize
     */
    abstract fun setAdSize(adSize: AdSize2)

    /**
     * Set ad unit ID.
     * * @param unitID  Ad unit ID.
     */
    abstract fun setAdUnitId(unitID: String)

    /**
     * The Int value is passed on as it is; each network decides what it means.
     */
    abstract fun setChildDirected(value: Int)

    abstract fun setTestMode(value: Boolean)
}
