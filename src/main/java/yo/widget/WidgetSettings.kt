/*
 * Holds the look shared by all widgets and the list of WidgetInfo entries, with a SparseArray
 * index by widget id kept in step with that list. The look covers theme, colors, icon set,
 * transparency, font and corners. Adding and removing widgets call markDirty, and flushChanges
 * fires changeEvent once per batch; loadFromJson fires it directly. saveToJson writes the fields
 * to a JSON map whose widget array holds one object per WidgetInfo, and loadFromJson reads that
 * shape back.
 */
package yo.widget

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.SparseArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.UnitSignal
import rs.core.json.JsonUtil
import rs.lib.android.util.ContextUtils

class WidgetSettings : Cloneable {
    /**
     * code is the value stored in JSON; loadFromJson maps it back through
     * WidgetTypeLookup.forValue.
     */
    enum class ThemeMode(@JvmField val code: Int) {
        THEME_LIGHT(0), THEME_DARK(1), THEME_CUSTOM(2), THEME_DARK_COLOR(3), THEME_DEVICE(4)
    }

    @JvmField
    var boldFont: Boolean = false
    var iconSet = "shape"
        set(value) {
            // Assigning the same value does nothing, and neither setter calls markDirty, so a
            // change here alone does not make flushChanges fire.
            if(field == value) return
            field = value
        }
    var backgroundAlpha = 0.4f
        set(value) {
            if(field == value) return
            field = value
        }
    private var needsUpdate = false

    /**
     * Set when any widget is added and saved to JSON; removeWidget never clears it.
     */
    private var wasCreated = false
    var changeEvent = UnitSignal()
    var showControls = true
    val widgets: MutableList<WidgetInfo> = ArrayList()
    private var widgetsById = SparseArray<WidgetInfo>()
    @JvmField
    var theme: ThemeMode = defaultTheme()
    @JvmField
    var backgroundColor = -16639698
    @JvmField
    var textColor = Color.WHITE
    @JvmField
    var roundedCorners: Boolean = true

    private fun defaultTheme(): ThemeMode {
        // API 31 and later default to following the device theme; older versions default to dark.
        return if (Build.VERSION.SDK_INT >= 31) {
            ThemeMode.THEME_DEVICE
        } else {
            ThemeMode.THEME_DARK
        }
    }

    fun addWidget(widgetInfo: WidgetInfo) {
        widgets.add(widgetInfo)
        widgetsById.put(widgetInfo.widgetId, widgetInfo)
        wasCreated = true
        markDirty()
    }

    /**
     * needsUpdate is cleared before firing, so a listener that marks the settings dirty again is
     * flushed on the next call.
     */
    fun flushChanges() {
        if (!needsUpdate) {
            return
        }
        needsUpdate = false
        changeEvent.fire()
    }

    fun getWidget(id: Int): WidgetInfo? {
        return widgetsById[id]
    }

    @Suppress("CloneDoesntCallSuperCloneException")
    override public fun clone(): WidgetSettings {
        val settings = WidgetSettings()
        settings.widgets.addAll(this.widgets)
        settings.widgetsById = widgetsById.clone()
        settings.backgroundAlpha = backgroundAlpha
        settings.iconSet = iconSet
        settings.wasCreated = wasCreated
        settings.needsUpdate = needsUpdate
        settings.showControls = showControls
        settings.textColor = textColor
        settings.theme = theme
        settings.roundedCorners = roundedCorners
        settings.backgroundColor = backgroundColor
        settings.boldFont = boldFont
        return settings
    }

    fun getIconSetFor(context: Context): String {
        // In device theme the icon set follows dark mode and ignores iconSet: dark mode gives
        // shape, light mode gives color.
        if (theme == ThemeMode.THEME_DEVICE) {
            if (ContextUtils.isDarkMode(context)) {
                return "shape"
            }
            else return "color"
        }
        return iconSet
    }

    fun loadFromJson(json: JsonObject?) {
        json ?: return

        // Colors are read only when theme is present; without it, theme, textColor and
        // backgroundColor keep their current values. A saved theme without backgroundColor gets
        // white.
        if (json.containsKey("theme")) {
            val theme: Int = JsonUtil.getInt(json, "theme", defaultTheme().code)
            this.theme = WidgetTypeLookup.forValue(theme)
            textColor = JsonUtil.getInt(json, "textColor", Color.WHITE)
            backgroundColor = JsonUtil.getInt(json, "backgroundColor", Color.WHITE)
        }
        wasCreated = JsonUtil.getBoolean(json, "wasCreated", false)
        // Reset first, so JSON without the key gives 0.4 rather than the previous value.
        backgroundAlpha = 0.4f
        if (json.containsKey("backgroundAlpha")) {
            backgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", 0.4f)
        }
        if (json.containsKey("iconSet")) {
            iconSet = checkNotNull(JsonUtil.getString(json, "iconSet", "shape"))
        }
        if (json.containsKey("showControls")) {
            showControls = JsonUtil.getBoolean(json, "showControls", true)
        }
        boldFont = JsonUtil.getBoolean(json, "boldFont", false)
        // Without a widget array the method returns here, so roundedCorners is not read and
        // changeEvent is not fired.
        val array = JsonUtil.getArray(json, "widget")
        array ?: return
        // Entries are appended to the current list, not replacing it. An element that is not a
        // JSON object throws ClassCastException.
        for (element in array) {
            val o = element as JsonObject
            val widgetInfo = WidgetInfo.fromJson(o)
            widgetsById.put(widgetInfo.widgetId, widgetInfo)
            widgets.add(widgetInfo)
        }
        if (json.containsKey("roundedCorners")) {
            roundedCorners = JsonUtil.getBoolean(json, "roundedCorners", true)
        }
        changeEvent.fire()
    }

    /**
     * An unknown id removes nothing but still marks the settings dirty.
     */
    fun removeWidget(widgetId: Int) {
        val info = widgetsById[widgetId]
        widgets.remove(info)
        widgetsById.remove(widgetId)
        markDirty()
    }

    /**
     * Every setting is written, colors included, so a later loadFromJson finds theme and reads the
     * colors back.
     */
    fun saveToJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setInt(parent, "theme", theme.code)
        JsonUtil.setInt(parent, "textColor", textColor)
        JsonUtil.setInt(parent, "backgroundColor", backgroundColor)
        JsonUtil.setBoolean(parent, "wasCreated", wasCreated)
        JsonUtil.setFloat(parent, "backgroundAlpha", backgroundAlpha)
        JsonUtil.setString(parent, "iconSet", iconSet)
        JsonUtil.setBoolean(parent, "showControls", showControls)
        JsonUtil.setBoolean(parent, "roundedCorners", roundedCorners)
        JsonUtil.setBoolean(parent, "boldFont", boldFont)

        // Widgets are saved in list order under the key widget, each as its own object.
        val array = ArrayList<JsonElement>()
        for (i in widgets.indices) {
            val widget = widgets[i]
            val map = LinkedHashMap<String, JsonElement>()
            widget.saveToJson(map)
            val o = JsonObject(map)
            array.add(o)
        }
        parent.put("widget", JsonArray(array))
    }

    fun markDirty() {
        needsUpdate = true
    }
}
