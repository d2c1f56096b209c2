/*
 * Mutable holder for one action item: caption and description behind accessors, public text
 * fields, an enabled flag, an array of TitledItem and no-argument callbacks for click, long click,
 * close and swipe.
 */
package yo.viewmodel;

public class ActionItemViewModel {
    private String caption;
    private String description;
    public boolean enabled;
    public TitledItem[] items;
    /**
     * The four callbacks stay null until assigned, so code that invokes one must handle the unset
     * case.
     */
    public kotlin.jvm.functions.Function0<kotlin.Unit> onClick;
    public kotlin.jvm.functions.Function0<kotlin.Unit> onClose;
    public kotlin.jvm.functions.Function0<kotlin.Unit> onLongClick;
    public kotlin.jvm.functions.Function0<kotlin.Unit> onSwipe;
    public String subtitle;
    public String title;

    /**
     * The no-argument constructor leaves enabled false and every reference field null.
     */
    public ActionItemViewModel() {
    }

    public final String getCaption() {
        return this.caption;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setCaption(String str) {
        this.caption = str;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    /**
     * Sets only enabled; every other field keeps its default.
     */
    public ActionItemViewModel(boolean enabled) {
        this.enabled = enabled;
    }
}
