package rs.lib.mp.ad

typealias NativeAd = NativeAd2
typealias AdLoader = AdLoader2
