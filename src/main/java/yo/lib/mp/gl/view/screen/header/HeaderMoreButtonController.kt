/*
 * Sets up the header's aux button as the "more" menu button and may highlight it to point at a
 * sale offer. `setUp` styles the button and registers a click listener and a one-shot
 * added-to-stage listener. The first add to stage posts the offer check, which posts `showOffer`
 * on the header's thread when all conditions hold. A click ends any highlight and posts opening
 * the menu. `stop` sets a flag so pending posts do nothing, and ends the highlight.
 */
package yo.lib.mp.gl.view.screen.header

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.event.ObjectEventListener
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.TextureBitmap
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.model.YoModel

class HeaderMoreButtonController(private val header: ScreenHeader) {
    private var stopped = false

    /**
     * Registered on the click event; the payload must be a `ButtonWidget`.
     */
    private val skinChangeListener = ObjectEventListener<Any?> {
        onSkinChanged(it as ButtonWidget)
    }
    private val addedToStageListener = object : EventListener<Any?> {
        override fun onEvent() {
            // The listener removes itself, so the offer check runs only on the first add to stage.
            findMoreButton().onAddedToStage.removeListener(this)
            App.mainThread.post {
                checkSaleOffer()
            }
        }
    }

    private fun checkSaleOffer() {
        // In sale mode, "seen" comes from the discount feature id and counts as seen when there is
        // no id; outside sale mode the condition below already fails.
        val offerSeen =
            if (YoModel.licenseManager.isSaleMode()) YoModel.licenseManager.discountSaleFeatureId?.let {
                GeneralOptions.isFeatureSeen(
                    it
                )
            } ?: true
            else false
        if (YoModel.licenseManager.isFree && GeneralOptions.tutorial_complete &&
            GeneralOptions.isLandscapeButtonTapped && YoModel.licenseManager.isSaleMode() && !offerSeen
        ) {
            header.threadController.post(this::showOffer)
        }
    }

    private fun showOffer() {
        if (stopped) return
        (findMoreButton().skin as AlphaSkin).startHighlight()
    }

    private fun applyViewMode() {
        if (stopped) return
        // The menu opens in mode 1 on emulators and mode 2 otherwise.
        header.view.commands.openMenu(if (DeviceInfo.isEmulator) 1 else 2)
    }

    private fun onSkinChanged(value: ButtonWidget) {
        val skin = findMoreButton().skin as AlphaSkin
        if (skin.isHighlighted) skin.stopHighlight()

        App.mainThread.post {
            applyViewMode()
        }
    }

    private fun findMoreButton(): ButtonWidget {
        return header.auxButton
    }

    /**
     * The flag is set even off stage; a failure to end the highlight is rethrown in debug builds
     * and only logged otherwise.
     */
    fun stop() {
        stopped = true
        val moreButton = findMoreButton()
        if (moreButton.stage == null) return
        val skin = moreButton.skin as AlphaSkin
        if (skin.isHighlighted) {
            try {
                skin.stopHighlight()
            } catch (e: Exception) {
                val message = """
                        Unexpected crash, cause...
                        ${formatStackTrace(e)}
                        """.trimIndent()
                if (CoreConfig.isDebug) {
                    throw IllegalStateException(message)
                }
                severe(message)
            }
        }
    }

    fun setUp() {
        val scale = header.screen.requireStage().ui.scale
        val atlas = YoStage.instance.textStyle
        // Layout mode 2 hides the button, but its listeners are still registered.
        if (header.screen.getLayoutMode() == 2) {
            findMoreButton().isVisible = false
        }
        findMoreButton().setPaddingLeft(header.fontSize * scale)
        findMoreButton().setPaddingRight(header.fontSize * scale)
        findMoreButton().width = header.buttonSize.toFloat()
        val moreIcon = TextureBitmap(atlas.getTexture("ic_more_vert_white_24dp"))
        findMoreButton().icon = moreIcon
        findMoreButton().setAlphaKey("alpha")
        findMoreButton().clickEvent.add(skinChangeListener)
        findMoreButton().onAddedToStage.add(addedToStageListener)
    }
}
