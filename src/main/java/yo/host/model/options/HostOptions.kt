package yo.host.model.options

import yo.core.options.GeneralOptions
import yo.core.options.OptionsManager

class HostOptions : OptionsManager() {
    companion object {
        /**
         * Registers the option nodes once, when the companion initializes, in the order listed.
         */
        init {
            val m = OptionsManager
            m.rootNode.addChild(GeneralOptions)
            m.rootNode.addChild(HostOptions2)
            m.rootNode.addChild(WidgetOptions)
            m.rootNode.addChild(AlarmClockOptions)
            m.rootNode.addChild(AdvancedOptions)
            
        }
    }
}
