/*
 * Keeps a registry of control initializers keyed by style class and, optionally, by control name,
 * plus font styles that a subclass fills in. addInitializer files each handler either as the class
 * default or under a style name. applyInitializer, which UiControl.init calls, picks the handler
 * named after the control and falls back to the class default before running it. clearInitializers
 * empties the registry and then calls initFonts. Theme colors are read through the UiManager held
 * in ui.
 */
package rs.lib.mp.gl.ui

import rs.lib.mp.pixi.font.FontStyle

/**
 * Holds the font styles and the control initializers registered per style class.
 */
abstract class ControlStyle {

    /**
     * Assigned by the subclass, for example in initFonts, which clearInitializers calls; reading
     * one before it is assigned throws.
     */
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var largeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle

    /**
     * Maps a style class name to its entry; addInitializer creates an entry the first time a class
     * is registered.
     */
    private val initializers = HashMap<String, InitializerEntry>()

    /** The ui this style is set on (UiManager.setControlStyle); its color scheme gives the theme colors. */
    var ui: UiManager? = null

    /** The plain text font: the medium one, which the skins give their generic buttons. */
    fun getFont(): FontStyle = mediumFontStyle

    /**
     * When ui is null this yields UiManager.NO_COLOR; getAccentColor does the same for
     * "focusColor".
     */
    fun getMainColor(): Int = ui?.getColor("color") ?: UiManager.NO_COLOR

    fun getAccentColor(): Int = ui?.getColor("focusColor") ?: UiManager.NO_COLOR

    /**
     * A second call with the same class and style name replaces the earlier handler; a null
     * styleName sets or replaces the class default.
     */
    fun addInitializer(handler: ControlInitializer, className: String, styleName: String? = null) {
        var entry: InitializerEntry? = initializers[className]
        if (entry == null) {
            entry = InitializerEntry()
            initializers[className] = entry
        }
        if (styleName != null) {
            var namedHandlers: HashMap<String, ControlInitializer>? = entry.namedHandlers
            if (namedHandlers == null) {
                namedHandlers = HashMap()
                entry.namedHandlers = namedHandlers
            }
            namedHandlers[styleName] = handler
        } else {
            entry.defaultHandler = handler
        }

    }

    protected abstract fun initFonts()

    /**
     * initFonts runs after the clear, so anything it registers stays in place.
     */
    fun clearInitializers() {
        initializers.clear()
        initFonts()
    }

    /**
     * For example, a control with styleClass "button" and name "ok" gets the "ok" handler of the
     * "button" entry if one exists, otherwise that entry's default. Nothing runs when styleClass
     * is null, no entry exists, or neither handler is set.
     */
    fun applyInitializer(c: UiControl) {
        val styleClass = c.styleClass ?: return
        val entry = initializers[styleClass]
        val handler: ControlInitializer = entry?.let { entry1 ->
            val name = c.name ?: return@let entry1.defaultHandler
            val namedHandlers = entry1.namedHandlers ?: return@let entry1.defaultHandler
            namedHandlers[name] ?: entry1.defaultHandler
        } ?: return
        handler.initialize(c)
    }

    abstract class ControlInitializer {
        abstract fun initialize(control: UiControl)
    }

    /**
     * Per-class record; namedHandlers stays null until the first named registration for the class.
     */
    private inner class InitializerEntry {
        var defaultHandler: ControlInitializer? = null
        var namedHandlers: HashMap<String, ControlInitializer>? = null
    }
}
