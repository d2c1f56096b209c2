// Stand-in for myTarget (not the library): the reward of a watched rewarded ad. No ad is served,
// so none is made.
package com.my.target.ads;

public final class Reward {
    private Reward() {
    }
}
