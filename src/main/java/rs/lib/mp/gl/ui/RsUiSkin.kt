/*
 * Supplies a scaled look for two control kinds. It registers initializers under RsButton and
 * NanoMonitor, builds two font styles sized by the UI scale, and cuts a nine-slice texture from
 * the stage's round-rect frame. Each initializer applies the shared paddings and sizes from
 * applyLayout, then gives the control a tinted, semi-transparent nine-slice skin and the small
 * font.
 */
package rs.lib.mp.gl.ui

import kotlin.math.roundToInt

import rs.core.system.DeviceInfo
import rs.lib.mp.gl.display.NineSliceBitmap
import rs.lib.mp.gl.texture.NineSliceTexture
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.font.FontStyle

class RsUiSkin(uiManager: UiManager) : ControlStyle() {
	private val texture: NineSliceTexture
	private var scale = 1f

	init {

		// scale has to be read first, because the font sizes and slice insets below depend on it.
		this.scale = uiManager.scale
		addInitializer(RsButtonStyle(), "RsButton")
		addInitializer(NanoMonitorStyle(), "NanoMonitor")
		val labelStyle = LabelStyle.getInstance()
		smallFontStyle = FontStyle(labelStyle.fontName, getButtonFontSize())
		mediumFontStyle = FontStyle(labelStyle.fontName, getMonitorFontSize())
		val frame = PixiStage.getCurrent().textStyle.findTexture("round-rect")
		// The slice insets scale with the UI; checkNotNull throws if the stage has no round-rect
		// texture.
		val nineSlice = Rect2(16f * scale, 16f * scale, 14f * scale, 14f * scale)
		texture = NineSliceTexture(checkNotNull(frame), nineSlice)
	}

	private fun getMonitorFontSize(): Int {
		// Example: in debug mode or on a TV at scale 1.5, 21 * 1.5 rounds to 32.
		return ((if (DeviceInfo.isDebugMode() || DeviceInfo.isTv()) 21 else 18) * scale).roundToInt()
	}

	private fun getButtonFontSize(): Int {
		// Example: a release build at scale 2 gives 15 * 2 = 30.
		return ((if (DeviceInfo.isReleaseMode()) 15 else 17) * scale).roundToInt()
	}

	private fun applyLayout(genericButton: ButtonWidget) {
		genericButton.setPaddingTop(4f * scale)
		genericButton.setPaddingBottom(4f * scale)
		genericButton.setPaddingLeft(8f * scale)
		genericButton.setPaddingRight(8f * scale)
		genericButton.setIconGap(6 * scale)
		genericButton.minWidth = 42f * scale
		genericButton.minHeight = 42f * scale
		// Both initializers below replace this with smallFontStyle after the call.
		genericButton.fontStyle = mediumFontStyle
		genericButton.setAlphaKey("alpha")
		genericButton.setColorKey("color")
	}

	/**
	 * The fonts are built in init, so nothing is done here.
	 */
	override fun initFonts() {}

	private inner class RsButtonStyle : ControlInitializer() {
		override fun initialize(control: UiControl) {
			var widget: ButtonWidget = control as ButtonWidget
			applyLayout(widget)
			widget.fontStyle = smallFontStyle

			var skin = NineSliceBitmap(texture)
			var bitmap = AlphaSkin(skin)
			bitmap.name = "skin"
			bitmap.color = 0x4876a5
			bitmap.alpha = 0.8f
			widget.defaultSkin = bitmap
		}
	}

	private inner class NanoMonitorStyle : ControlInitializer() {
		override fun initialize(control: UiControl) {
			val widget = control as NanoMonitor
			applyLayout(widget)

			val skin = NineSliceBitmap(texture)
			val bitmap = AlphaSkin(skin)
			bitmap.name = "skin"
			bitmap.color = 0x4876a5
			bitmap.alpha = 0.8f
			widget.defaultSkin = bitmap
			widget.fontStyle = smallFontStyle
		}
	}
}
