/*
 * Turns a dpi id from 0 to 4 into a SystemInfo by choosing a string resource id from
 * DpiResourceIds and wrapping it, with the application context, in a ContextIdHolder. The two
 * public methods differ only in reading the general or the UI id set. The shared INSTANCE keeps no
 * state, so the methods may be called in any order.
 */
package yo.lib.mp.gl.core;

import rs.core.AppContext;
import rs.core.system.ContextIdHolder;
import rs.core.system.SystemInfo;
import rs.lib.mp.pixi.DpiFolders;

import yo.lib.gl.DpiResourceIds;

public final class DpiSettingsProvider {
    public static final DpiSettingsProvider INSTANCE = new DpiSettingsProvider();

    private DpiSettingsProvider() {
    }

    /**
     * Each call builds a new holder; dpiId 1, for example, pairs dpi1StringId with the context
     * current at call time.
     */
    public final SystemInfo getSettingsForDpi(int dpiId) {
        int stringResId;
        switch (dpiId) {
            case 0:
                stringResId = DpiResourceIds.dpi0StringId;
                break;
            case 1:
                stringResId = DpiResourceIds.dpi1StringId;
                break;
            case 2:
                stringResId = DpiResourceIds.dpi2StringId;
                break;
            case 3:
                stringResId = DpiResourceIds.dpi3StringId;
                break;
            case 4:
                stringResId = DpiResourceIds.dpi4StringId;
                break;
            // Ids outside 0..4 fail at once, and the message also carries DpiFolders.scaleFor of
            // the same id to help trace the bad value.
            default:
                throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale="
                        + DpiFolders.scaleFor(dpiId));
        }
        return new ContextIdHolder(AppContext.Companion.getContext(), stringResId);
    }

    /**
     * Same mapping as getSettingsForDpi but over the uiDpi ids, so a new dpi level needs a case in
     * both switches.
     */
    public final SystemInfo getUiSettingsForDpi(int dpiId) {
        int stringResId;
        switch (dpiId) {
            case 0:
                stringResId = DpiResourceIds.uiDpi0StringId;
                break;
            case 1:
                stringResId = DpiResourceIds.uiDpi1StringId;
                break;
            case 2:
                stringResId = DpiResourceIds.uiDpi2StringId;
                break;
            case 3:
                stringResId = DpiResourceIds.uiDpi3StringId;
                break;
            case 4:
                stringResId = DpiResourceIds.uiDpi4StringId;
                break;
            default:
                throw new IllegalStateException("Unexpected uiDpiId=" + dpiId + ", dpiScale="
                        + DpiFolders.scaleFor(dpiId));
        }
        return new ContextIdHolder(AppContext.Companion.getContext(), stringResId);
    }
}
