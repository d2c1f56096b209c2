/*
 * Wraps an UnlockDialog and turns its unlock and dismiss callbacks into two signals that callers
 * can subscribe to. For a premium plugin landscape that has a manifest, buildForLandscape names
 * the landscape in the title, shows its cover as the icon and adds a trial-over line to the
 * message. Every other landscape gets the generic full-version text and no icon. After an unlock,
 * both signals drop all listeners, so a later close reaches no earlier subscriber.
 */
package yo.landcape.ui.mp.organizer.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import rs.core.log
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings.translate

import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.AndroidImages
import yo.ui.subscription.UnlockDialog

class UnlockDialogBuilder(private val activity: Activity) {
    @JvmField
    val unlockEvent = UnitSignal()
    @JvmField
    val closeEvent = UnitSignal()
    private val subscription = UnlockDialog(activity, -1)

    init {
        // Wired in init so the callbacks are in place before any dialog is built.
        subscription.unlockCallback = { this.fireUnlock() }
        subscription.dismissCallback = { this.fireClose() }
    }

    private fun fireClose() {
        closeEvent.fire()
    }

    private fun fireUnlock() {
        unlockEvent.fire()
        // The listeners are removed only after the unlock has been delivered; the close that
        // follows then notifies nobody.
        unlockEvent.removeAll()
        closeEvent.removeAll()
    }

    fun buildForLandscape(landscapeId: String): AlertDialog {
        log("UnlockDialog", "buildForLandscapeId $landscapeId")
        var title = translate("Get Full Version")
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        var useLandscape = false
        var icon: Drawable? = null
        // All four checks must hold; a landscape id that is not in the collection takes the
        // generic path.
        if (info != null && info.hasManifest && info.isPremium && info.manifest.type == "plugin") {
            val manifest = info.manifest
            // Throws if a plugin manifest has no name, and the same applies to a missing coverId
            // two lines below.
            val name = checkNotNull(info.manifest.name)
            title = translate("Landscape") + " - " + translate(name)
            icon = ContextCompat.getDrawable(activity, AndroidImages.get(checkNotNull(manifest.coverId)))
            useLandscape = true
        }
        var message = translate("All the landscapes available in Full Version of YoWindow")
        if (useLandscape) {
            // For a plugin landscape the message becomes the trial-over sentence, a space, and
            // then the full-version sentence.
            message = translate("Time trial is over.") + " " + message
        }
        return subscription.createDialog(title, message, translate("Unlock landscape"), icon)
    }
}
