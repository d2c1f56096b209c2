package yo.viewmodel

/**
 * A row of a choice dialog: the code reported when it is chosen and its title. The choice dialog
 * (ChoiceDialogs) lists TitledCode rows.
 */
class DialogItem(code: Int, title: String) : TitledCode(code, title)
