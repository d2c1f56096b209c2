// Stand-in for Yandex Mobile Ads (not the library): no impression happens, so none is made.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
