/*
 * Season row display state: translated title, enabled flag, whether a season is chosen.
 */
package yo.location.ui.mp.properties.viewmodel

class SeasonState {
    var title: String = ""
    var enabled = false
    var selected = false
}
