/*
 * A list item of error type, named by its error text, that also carries a button label.
 */
package yo.weather.ui.mp.viewmodel

class ButtonErrorItem(val buttonText: String, errorText: String) : ListItem(ItemType.TYPE_ERROR, name = errorText) {

}
