package yo.tv.settings

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.r
import androidx.leanback.widget.s
import rs.core.locale.LocalizedStrings
import yo.core.options.GeneralOptions

@SuppressLint("NewApi") class ScreensaverSettingsFragment : SettingsGuidedStepFragment() {

    /**
     * Action id 0 is "On" and id 1 is "Off"; any id other than 0 turns the option off.
     */
    override fun a0(action: s) {
        val on = action.b().toInt() == 0
        GeneralOptions.instance.isKeepScreenOn = on
        super.a0(action)
    }

    override fun createActions(actions: MutableList<s>, savedInstanceState: Bundle?) {
        // The current value is read once, when the actions are built.
        val on = GeneralOptions.instance.isKeepScreenOn
        // both actions share check set 1, so they behave as radio buttons
        val onAction = s.a()
            .d(0)
            .e(LocalizedStrings.translate("On"))
            .b(1)
            .f()
        rs.core.net.K(on)
        actions.add(onAction)
        val offAction = s.a()
            .d(1)
            .e(LocalizedStrings.translate("Off"))
            .b(1)
            .f()
        rs.core.net.K(!on)
        actions.add(offAction)
    }

    override fun createGuidance(savedInstanceState: Bundle?): r.a {
        // The option keeps the screen on, which is what disables the screensaver.
        return r.a(LocalizedStrings.translate("Disable screensaver" /*translate*/), null, null, null)
    }

    override fun usesDefaultBackground() = false
}
