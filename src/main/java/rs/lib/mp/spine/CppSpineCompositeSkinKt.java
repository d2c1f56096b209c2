/*
 * Gives this package a shortcut to the native Spine API in NativeHolder.
 */
package rs.lib.mp.spine;

import rs.lib.mp.NativeHolder;
import rs.lib.mp.SpineApi;

public final class CppSpineCompositeSkinKt {
    static final SpineApi getSpine() {
        return NativeHolder.INSTANCE.getNative().getSpineApi();
    }
}
