/*
 * Exposes the engine through a lazily created holder: the first getNative call reads
 * RsAndroidNative.INSTANCE, and later calls reuse it. Kotlin's default lazy is synchronized, so
 * concurrent first calls still initialize only once.
 */
package rs.lib.mp;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.android.RsAndroidNative;

public final class NativeHolder {

    public static final NativeHolder INSTANCE = new NativeHolder();
    private static final Lazy nativeLazy = LazyKt.lazy(new Function0<RsAndroidNative>() {
        @Override
        public final RsAndroidNative invoke() {
            return RsAndroidNative.INSTANCE;
        }
    });

    private NativeHolder() {
    }

    public static MpEngine getNative() {
        return (MpEngine) nativeLazy.getValue();
    }
}
