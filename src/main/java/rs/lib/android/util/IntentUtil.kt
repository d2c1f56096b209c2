/*
 * Builds fresh Android intents for system screens and pickers (folder tree, location settings,
 * image gallery, any openable file, free-form speech recognition), checks whether speech
 * recognition is available, and copies extras between intents. Callers launch the intents
 * themselves, and nothing here keeps state.
 */
package rs.lib.android.util

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

object IntentUtil {
    /** Lets the user pick a folder that the app may then read and write. */
    @JvmStatic
    fun createStorageAccessIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

    @JvmStatic
    fun createLocationSettingsIntent(): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
}

object IntentFactory {
    @JvmStatic
    fun createGalleryIntent(): Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")

    /** Any openable file. */
    @JvmStatic
    fun createDocumentIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
}

object IntentExtrasCopier {
    /** Copies the extras only, not the action or data. */
    @JvmStatic
    fun copyExtras(from: Intent, to: Intent) {
        // When from has no extras, to is left as it is. Otherwise to keeps its existing extras,
        // and keys present in both take from's value.
        from.extras?.let { to.putExtras(it) }
    }
}

object SpeechRecognizerUtil {
    @JvmStatic
    fun createIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
}

object SpeechSupport {
    @JvmStatic
    fun isAvailable(context: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(context)
}
