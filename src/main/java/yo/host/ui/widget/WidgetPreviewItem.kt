package yo.host.ui.widget

/**
 * Holds one picker entry: preview drawable and layout, title, and provider and activity classes;
 * toString adds the provider class.
 */
class WidgetPreviewItem(
    @JvmField var previewResId: Int,
    @JvmField var title: String,
    @JvmField var providerClass: Class<*>,
    var activityClass: Class<*>,
    val layoutResId: Int
) {
    override fun toString(): String {
        return super.toString() + ": p=" + providerClass
    }
}
