/*
 * Names the string extras carried by notification launch intents and checks whether an intent is a
 * main-action launch tagged with the notification origin value.
 */
package yo.activity

import android.content.Intent

object IntentExtras {
    @JvmField
    val TITLE_EXTRA = "title"
    @JvmField
    val MESSAGE_EXTRA = "message"
    @JvmField
    val ID_EXTRA = "id"
    @JvmField
    val ORIGIN_EXTRA = "origin"
    @JvmField
    val FIREBASE_ORIGIN_VALUE = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        return Intent.ACTION_MAIN == intent.action && FIREBASE_ORIGIN_VALUE == intent.getStringExtra(ORIGIN_EXTRA)
    }
}
