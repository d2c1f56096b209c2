/*
 * GL page titled Preview that switches the landscape nest to mode none while active and back to
 * info afterwards.
 */
package yo.lib.mp.window.edit;

import rs.core.locale.LocalizedStrings;

public final class PreviewPage extends GlPage {
    public PreviewPage() {
        super(LocalizedStrings.translate("Preview"));
    }

    @Override
    protected void doLayout() {
    }

    @Override
    protected void doGlStart() {
        super.doGlStart();
        getLandscapeNest().setMode("none");
    }

    @Override
    protected void doGlFinish() {
        getLandscapeNest().setMode("info");
        getLandscapeNest().invalidate();
    }
}
