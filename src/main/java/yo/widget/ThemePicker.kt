/*
 * Drives a widget theme settings screen, wiring predefined theme tiles, icon-set tiles, two color
 * boxes and, on Android 12 (S) and later, a system/custom radio group found in the activity's
 * layout. widgetInfos and nightMode must be set before initViews, which loads the saved theme and
 * builds the tiles. previewWidgetInfos must be set before any tile or radio is used. A theme
 * choice flows through applyTheme: updatePreview rewrites the preview settings, both tile lists
 * are rebuilt so their activated state follows the new theme, and textColorEvent fires. An
 * icon-set choice switches the preview to the custom theme and fires backgroundColorEvent.
 */
package yo.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.ViewGroupUtils
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.ContextUtils
import rs.lib.android.util.DrawableUtil
import yo.app.R
import yo.core.weather.WeatherText
import yo.os.resources.DrawableIds
import yo.widget.WidgetSettings.ThemeMode
import yo.widget.view.ColorBoxTextView

class ThemePicker(private val activity: FragmentActivity) {

    /**
     * Fires with the chosen icon-set name each time an icon-set tile is clicked.
     */
    val backgroundColorEvent = FunctionSignal<String>()
    /**
     * Fires with the theme given to applyTheme, after the preview and both tile lists have been
     * refreshed.
     */
    val textColorEvent = FunctionSignal<ThemeMode>()

    /**
     * Saved widget settings, read only by initViews, so it must be set before that call.
     */
    private lateinit var widgetInfos: WidgetSettings

    /**
     * updatePreview overwrites these settings per theme, and showColorPicker reads its starting
     * color from them.
     */
    private lateinit var previewWidgetInfos: WidgetSettings

    /**
     * Chooses which of the two resolved device colors the system-theme tile text uses; it is read
     * each time the tiles are rebuilt.
     */
    private var nightMode = false

    /**
     * Last icon set chosen by the user; getIconSet reports it only while the theme is custom.
     */
    private var iconSet = "shape"

    private lateinit var backgroundColorView: ColorBoxTextView
    private lateinit var textColorView: ColorBoxTextView

    // Last non-device theme, restored when the user switches back from the system theme
    private var savedTheme = ThemeMode.THEME_DARK

    /**
     * Set by updatePreview, and by initViews from the saved settings.
     */
    var theme: ThemeMode = ThemeMode.THEME_DARK
        private set

    /**
     * These getters look the view up on every access, so they work only once the activity's layout
     * holds these ids.
     */
    private val customThemeContainer: View get() = activity.findViewById(R.id.custom_theme_container)
    private val customThemeButton: RadioButton get() = activity.findViewById(R.id.customTheme)
    private val deviceThemeContainer: View get() = activity.findViewById(R.id.device_theme_container)
    private val systemThemeButton: RadioButton get() = activity.findViewById(R.id.systemTheme)
    private val themeRadioGroup: RadioGroup get() = activity.findViewById(R.id.theme)

    private fun updateContainerVisibility() {
        // The device container shows only when the system button is checked on Android 12 or
        // later; in every other case the custom controls show.
        val isDevice = themeRadioGroup.checkedRadioButtonId == R.id.systemTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        deviceThemeContainer.setVisibleOrGone(isDevice)
        customThemeContainer.setVisibleOrGone(!isDevice)
    }

    private fun applyTheme(theme: ThemeMode) {
        // When switching to custom, the icon set starts from the previous theme: shape from dark,
        // color from light, and unchanged otherwise. The check reads this.theme before
        // updatePreview replaces it.
        if (theme == ThemeMode.THEME_CUSTOM) {
            when (this.theme) {
                ThemeMode.THEME_DARK -> setIconSet("shape")
                ThemeMode.THEME_LIGHT -> setIconSet("color")
                else -> {}
            }
        }
        // updatePreview sets this.theme first, so the tile refreshes that follow mark the new
        // theme as active.
        updatePreview(theme)
        updatePredefinedThemes()
        updateIconSetItems()
        textColorEvent.fire(theme)
    }

    private fun showColorPicker(id: Int) {
        // The clicked view's id decides which preview color seeds the picker, and it is also
        // passed on as the dialog id.
        val color = if (id == R.id.background_color) {
            previewWidgetInfos.backgroundColor
        } else {
            previewWidgetInfos.textColor
        }
        // The picker always starts from an opaque color
        com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(0).setShowAlphaSlider(false).setDialogId(id).setColor(color or 0xff000000.toInt()).show(activity)
    }

    /**
     * Rebuilds every icon-set tile by styling it, tagging it with its set name and rewiring its
     * click. A tile is activated only when the theme is custom and its set equals iconSet, e.g.
     * custom with colorBright activates just the bright tile.
     */
    private fun updateIconSetItems() {
        val container = activity.findViewById<ViewGroup>(R.id.icon_colors_items)
        val n = container.childCount
        for (i in 0 until n) {
            val item = container.getChildAt(i) as ViewGroup
            val content = item.findViewById<View>(R.id.content_container)
            // Focus is copied into the selected state, so focus navigation shows the same
            // highlight as selection.
            item.setOnFocusChangeListener { _, hasFocus -> item.isSelected = hasFocus }
            val icon = item.findViewById<ImageView>(R.id.icon)
            val set: String
            when (item.id) {
                R.id.shape_icon_item -> {
                    set = "shape"
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)))
                    content.setBackgroundResource(R.drawable.widget_theme_background)
                }
                R.id.color_icon_item -> {
                    set = "color"
                    content.background = DrawableUtil.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                }
                R.id.color_bright_icon_item -> {
                    set = "colorBright"
                    content.background = DrawableUtil.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                    icon.setImageResource(DrawableIds.colorBrightIcon)
                }
                else -> {
                    // Any child other than the three known tiles stops the rebuild with an error
                    // instead of being left without a set.
                    throw Error("NOT implemented")
                }
            }
            item.tag = set
            item.setOnClickListener { _ ->
                iconSet = item.tag as String
                // The preview switches to custom only if it is not custom already. updatePreview
                // with custom keeps the current colors and only changes the theme.
                if (theme != ThemeMode.THEME_CUSTOM) {
                    updatePreview(ThemeMode.THEME_CUSTOM)
                    updatePredefinedThemes()
                }
                updateIconSetItems()
                backgroundColorEvent.fire(iconSet)
            }
            item.isActivated = theme == ThemeMode.THEME_CUSTOM && set == iconSet
        }
    }

    /**
     * Rebuilds the predefined theme tiles, plus the device tile on Android 12 or later. Each tile
     * shows a sample temperature of 5 in its theme's colors and is tagged with the theme code.
     */
    private fun updatePredefinedThemes() {
        val container = activity.findViewById<ViewGroup>(R.id.predefined_themes)
        val items = ViewGroupUtils.childList(container)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            items.add(activity.findViewById<View>(R.id.device_theme_item))
        }
        for (item in items) {
            item as ViewGroup
            val content = item.findViewById<View>(R.id.content_container)
            content.setBackgroundResource(R.drawable.widget_theme_background)
            item.setOnFocusChangeListener { _, hasFocus -> item.isSelected = hasFocus }
            val text = item.findViewById<TextView>(R.id.text)
            text.text = WeatherText.formatTemperature(5f, false, true)
            text.setTextColor(Color.WHITE)
            val icon = item.findViewById<ImageView>(R.id.icon)
            val theme: ThemeMode
            when (item.id) {
                R.id.dark_theme_item -> {
                    theme = ThemeMode.THEME_DARK
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)))
                }
                R.id.dark_with_color_theme_item -> {
                    theme = ThemeMode.THEME_DARK_COLOR
                }
                R.id.light_theme_item -> {
                    theme = ThemeMode.THEME_LIGHT
                    content.background = DrawableUtil.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6"))
                    text.setTextColor(0xff303030.toInt())
                }
                R.id.device_theme_item -> {
                    theme = ThemeMode.THEME_DEVICE
                    // Three attributes are resolved against the device day/night theme. nightMode
                    // then picks between the two values the result exposes as top and bottom.
                    val styles = ContextUtils.resolveThemeAttributes(activity,
                        android.R.style.Theme_DeviceDefault_DayNight, intArrayOf(android.R.attr.colorAccent, android.R.attr.colorBackground, android.R.attr.textColorPrimary)
                    )
                    val backgroundColor = activity.getResources().getColor(R.color.dynamic_background_color)
                    content.background = DrawableUtil.getTintedDrawable(activity, R.drawable.widget_theme_background, backgroundColor)
                    text.setTextColor(if (this.nightMode) styles.top else styles.bottom)
                }
                else -> {
                    throw Error("NOT implemented")
                }
            }
            item.tag = theme.code
            // While the device theme is current, activation is left untouched, so tiles keep
            // whatever activated state they already had.
            if (this.theme != ThemeMode.THEME_DEVICE) {
                item.isActivated = theme == this.theme
            }
            item.setOnClickListener { _ -> selectTheme(theme) }
            if (theme == ThemeMode.THEME_DEVICE) {
                // Clicking anywhere in the device container also selects the device theme.
                activity.findViewById<View>(R.id.device_theme_container).setOnClickListener { _ -> selectTheme(theme) }
            }
        }
    }

    private fun selectTheme(theme: ThemeMode) {
        applyTheme(theme)
    }

    /**
     * The icon tiles are rebuilt as well, so the activated tile follows the new set.
     */
    fun setIconSet(iconSet: String) {
        this.iconSet = iconSet
        updateIconSetItems()
    }

    fun setPreviewWidgetInfos(previewWidgetInfos: WidgetSettings) {
        this.previewWidgetInfos = previewWidgetInfos
    }

    fun setNightMode(nightMode: Boolean) {
        this.nightMode = nightMode
    }

    fun setWidgetInfos(widgetInfos: WidgetSettings) {
        this.widgetInfos = widgetInfos
    }

    fun setBackgroundColor(color: Int) {
        backgroundColorView.setBoxColor(color)
    }

    fun setTextColor(color: Int) {
        textColorView.setBoxColor(color)
    }

    /**
     * Writes the preset alpha, colors and icon set for the theme into the preview settings. Device
     * fixes only the icon set, and custom changes nothing, so the user's colors stay. The color
     * boxes are then refreshed from the preview values in every case.
     */
    fun updatePreview(theme: ThemeMode) {
        when (theme) {
            ThemeMode.THEME_LIGHT -> {
                previewWidgetInfos.backgroundAlpha = 0.6f
                previewWidgetInfos.backgroundColor = Color.WHITE
                previewWidgetInfos.textColor = 0xff303030.toInt()
                previewWidgetInfos.iconSet = "color"
            }
            ThemeMode.THEME_DARK -> {
                previewWidgetInfos.backgroundAlpha = 0.4f
                previewWidgetInfos.backgroundColor = 0xff02192e.toInt()
                previewWidgetInfos.textColor = Color.WHITE
                previewWidgetInfos.iconSet = "shape"
            }
            ThemeMode.THEME_DARK_COLOR -> {
                previewWidgetInfos.backgroundAlpha = 0.4f
                previewWidgetInfos.backgroundColor = 0xff02192e.toInt()
                previewWidgetInfos.textColor = Color.WHITE
                previewWidgetInfos.iconSet = "colorBright"
            }
            ThemeMode.THEME_DEVICE -> {
                previewWidgetInfos.iconSet = "shape"
            }
            ThemeMode.THEME_CUSTOM -> {}
        }
        this.backgroundColorView.setBoxColor(previewWidgetInfos.backgroundColor)
        this.textColorView.setBoxColor(previewWidgetInfos.textColor)

        // Device is rejected below Android 12. The two theme fields are assigned only after this
        // check passes.
        if (theme == ThemeMode.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        previewWidgetInfos.theme = theme
        this.theme = theme
    }

    fun dispose() {
        backgroundColorEvent.clear()
    }

    /**
     * Fixed themes force their own set, and only custom uses iconSet. An unknown name falls back
     * to shape, e.g. custom with "color" gives "color", while dark gives "shape" whatever iconSet
     * holds.
     */
    fun getIconSet(): String {
        if (theme == ThemeMode.THEME_LIGHT) return "color"
        if (theme == ThemeMode.THEME_DARK || theme == ThemeMode.THEME_DEVICE) return "shape"
        if (theme == ThemeMode.THEME_DARK_COLOR) return "colorBright"
        return when(iconSet) {
            "color" -> "color"
            "colorBright" -> "colorBright"
            else -> "shape"
        }
    }

    /**
     * Localizes the labels, hooks up the color boxes, loads the saved theme, builds both tile
     * lists and sets up the system/custom switch.
     */
    fun initViews() {
        backgroundColorView = activity.findViewById<ColorBoxTextView>(R.id.background_color)
        textColorView = activity.findViewById<ColorBoxTextView>(R.id.text_color)

        backgroundColorView.setText(LocalizedStrings.translate("Background color"))
        textColorView.setText(LocalizedStrings.translate("Text color"))
        activity.findViewById<TextView>(R.id.device_theme_title).text = LocalizedStrings.translate("System theme")
        backgroundColorView.setOnClickListener { view -> showColorPicker(view.id) }
        textColorView.setOnClickListener { view -> showColorPicker(view.id) }

        // The theme is loaded directly rather than through updatePreview, so the preview settings
        // are not touched here.
        theme = this.widgetInfos.theme
        updatePredefinedThemes()
        updateIconSetItems()

        backgroundColorView.setBoxColor(widgetInfos.backgroundColor)
        textColorView.setBoxColor(widgetInfos.textColor)

        themeRadioGroup.setVisibleOrGone(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The radio is checked before its listener is attached, so this initial check does not
            // trigger applyTheme.
            themeRadioGroup.check(if (theme == ThemeMode.THEME_DEVICE) R.id.systemTheme else R.id.customTheme)
            themeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.systemTheme) {
                    savedTheme = theme
                    applyTheme(ThemeMode.THEME_DEVICE)
                } else {
                    // savedTheme starts as dark and is replaced below by the loaded theme unless
                    // that theme is device.
                    applyTheme(savedTheme)
                }
                updateContainerVisibility()
            }
            systemThemeButton.text = LocalizedStrings.translate("System theme")
            customThemeButton.text = LocalizedStrings.translate("Custom")
        }
        // If the saved theme is device, savedTheme stays dark, so picking custom later applies the
        // dark theme.
        if (theme != ThemeMode.THEME_DEVICE) {
            savedTheme = theme
        }
        updateContainerVisibility()
    }
}
