package yo.viewmodel

/**
 * One check box row of a screen: the id its view model knows it by, its label and its state.
 */
class CheckBoxViewModel {
    var id = 0
    var label: String = ""
    var checked = false
}
