/*
 * Empty marker type for the reward data passed to AdCallback.onAdReward.
 */
package rs.lib.mp.ad;

public interface AdData {
}
