/*
 * List item for a weather provider; the shorter constructor fixes the type to TYPE_PROVIDER.
 */
package yo.weather.ui.mp.viewmodel

open class ProviderItem : IdentifiedListItem {
    constructor(id: String, name: String, subtitle: String?) : this(ItemType.TYPE_PROVIDER, id, name, subtitle)
    constructor(type: ItemType, id: String, name: String, subtitle: String?) : super(type, id, name, subtitle)
}
