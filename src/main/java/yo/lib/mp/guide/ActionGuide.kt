/*
 * Base for guides that show a promo panel: the panel is built lazily on first use, shown on launch
 * and executed on finish, while its three callbacks route to the subclass actions.
 */
package yo.lib.mp.guide

import rs.core.locale.localize
import yo.lib.mp.window.ui.PromoPanel

abstract class ActionGuide(host: GuideController): TimedGuide(host) {

    val promoPanel: PromoPanel by lazy {
        val p = host.window.nativeUi.createLayout()
        // The names cross over: the panel's cancel calls onDismissAction, and its dismiss calls
        // onSecondaryAction.
        p.onCancel = { onDismissAction() }
        p.onFinish = { onPrimaryAction() }
        p.onDismiss = { onSecondaryAction() }
        p
    }

    /**
     * Subclass init blocks run after this one, so their labels win; NewLandscapeGuide's "Open"
     * replaces "Try" here.
     */
    init {
        promoPanel.caption = "New".localize()
        promoPanel.buttonLabel = "Try".localize()
    }

    override fun launch() {
        promoPanel.show()
    }

    override fun onFinishing() {
        super.onFinishing()
        promoPanel.execute()
    }

    abstract fun onPrimaryAction()
    protected abstract fun onSecondaryAction()
    protected abstract fun onDismissAction()
}
