/*
 * Wraps a myTarget reward so it can pass through the AdData-typed reward callback.
 */
package yo.host.ad

import rs.lib.mp.ad.AdData

class RewardWrapper(private val reward: com.my.target.ads.Reward): AdData
