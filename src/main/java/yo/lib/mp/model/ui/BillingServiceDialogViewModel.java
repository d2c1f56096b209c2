/*
 * View model for a choice dialog between two billing stores, with a localized title and the
 * current billing service's id preselected.
 */
package yo.lib.mp.model.ui;

import java.util.List;

import kotlin.collections.CollectionsKt;

import rs.core.locale.LocalizedStrings;
import rs.lib.mp.billing.StoreNames;
import rs.lib.mp.ui.LandscapeSelectionItem;

import yo.lib.mp.model.YoModel;

public final class BillingServiceDialogViewModel extends ListChoiceDialogViewModel {
    private final String title;
    private final List<LandscapeSelectionItem> items;

    public BillingServiceDialogViewModel() {
        // The title is translated once, at construction.
        String translate = LocalizedStrings.translate("Billing service");
        this.title = translate;
        // Two fixed choices whose ids come from StoreNames, without a summary.
        this.items = CollectionsKt.listOf(new LandscapeSelectionItem[]{new LandscapeSelectionItem(StoreNames.getPlay(), "Google Play", null), new LandscapeSelectionItem(StoreNames.getRuStore(), "RuStore", null)});
        // Preselects the item whose id matches the active billing service; the selection state
        // lives in the inherited getSelectedId value.
        getSelectedId().setValue(YoModel.INSTANCE.getBillingController().getService().getId());

    }

    @Override
    public List<LandscapeSelectionItem> getItems() {
        return this.items;
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
