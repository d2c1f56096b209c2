package yo.host.model.options

import yo.core.options.OptionsManager

class HostOptions : OptionsManager() {
    companion object {
        /**
         * Registers the option nodes once, when the companion initializes, in the order listed,
         * under the root node (GeneralOptions).
         */
        init {
            val m = OptionsManager
            m.getRootNode().addChild(HostOptions2)
            m.getRootNode().addChild(WidgetOptions)
            m.getRootNode().addChild(AlarmClockOptions)
            m.getRootNode().addChild(AdvancedOptions)
            m.getRootNode().addChild(DreamOptions)
            m.getRootNode().addChild(WallpaperOptions)
            
        }
    }
}
