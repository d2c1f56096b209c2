package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The screen's layout: whether the HUD and its inspector are shown, the location search keyboard,
 * the copyright bar.
 */
object UiOptions : OptionsNode("ui") {
    var toShowCopyrightBar = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Gives callers the Hud object through an instance property.
     */
    val hud: Hud
        get() = Hud

    object Hud : OptionsNode("hud") {
        var isVisible = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        @JvmField
        val inspector = Inspector()

        @JvmField
        val locationSearchController = LocationSearch()

        class Inspector {
            var isVisible = true
                set(value) {
                    if (field != value) Hud.invalidate()
                    field = value
                }

            /**
             * The user swiped to another page of the inspector; not kept.
             */
            var isPageChanged = false
        }

        /**
         * The keyboard state is private, so every change goes through setKeyboardVisible.
         */
        class LocationSearch {
            private var keyboardVisible = false

            fun isKeyboardVisible(): Boolean = keyboardVisible

            fun setKeyboardVisible(value: Boolean) {
                if (keyboardVisible != value) Hud.invalidate()
                keyboardVisible = value
            }
        }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtil.getBoolean(json, "visible", true)
            inspector.isVisible = JsonUtil.getBoolean(json, "inspectorVisible", true)
            // Through the setter, so a stored value that differs from the current one invalidates
            // Hud.
            locationSearchController.setKeyboardVisible(JsonUtil.getBoolean(json, "searchKeyboardVisible", false))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // The visibility defaults are true and the keyboard's is false, matching doReadJson.
            JsonUtil.setBooleanWithDefault(parent, "visible", isVisible, true)
            JsonUtil.setBooleanWithDefault(parent, "inspectorVisible", inspector.isVisible, true)
            JsonUtil.setBooleanWithDefault(parent, "searchKeyboardVisible", locationSearchController.isKeyboardVisible(), false)
        }
    }

    override fun doReadJson(json: JsonObject?) {
        toShowCopyrightBar = JsonUtil.getBoolean(json, "showCopyrightBar", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "showCopyrightBar", toShowCopyrightBar, true)
    }

    init {
        addChild(Hud)
    }
}
