package yo.host.model.options

import yo.core.options.OptionsNode

/**
 * The "advanced" options node; the advanced settings screen writes its values into GeneralOptions.
 */
object AdvancedOptions : OptionsNode("advanced")
