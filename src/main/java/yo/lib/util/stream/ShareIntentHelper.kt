package yo.lib.util.stream

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import rs.core.locale.LocalizedStrings
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

object ShareIntentHelper {
    @JvmStatic
    fun createShareChooser(bundleWithStreams: Bundle): Intent {
        val chooserTitle = LocalizedStrings.translate("Share")
        val title: String = LocalizedStrings.translate("YoWindow Weather") + " | " + LocalizedStrings.translate("Landscape")
        val messageHtml: String = LocalizedStrings.translate("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://app-link.example/download\">Download Example App</a>\n<br/>"
        val message = LocalizedStrings.translate("YoWindow Weather app required to open the landscape.") + "\n" + LocalizedStrings.translate("Download YoWindow Weather") + " https://app-link.example/download\n"
        val result = Intent()
        // The bundle is copied first, so the subject and text set below override any entries with
        // the same keys it carried.
        result.putExtras(bundleWithStreams)
        result.setAction("android.intent.action.SEND")
        result.putExtra(Intent.EXTRA_SUBJECT, title)
        // Only activities whose SEND filter accepts this custom MIME type, including wildcard
        // filters, appear in the chooser.
        result.setType("application/yowindow")
        result.putExtra(Intent.EXTRA_TEXT, message)
        result.putExtra(Intent.EXTRA_HTML_TEXT, messageHtml)
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Intent.createChooser(result, chooserTitle)
    }

    @JvmStatic
    fun createStreamBundle(context: Context, file: File, fileProviderAuthority: String?): Bundle {
        val result = Bundle()
        val uri: Uri? = if (Build.VERSION.SDK_INT < 24) {
            Uri.fromFile(file)
        } else {
            // A null authority is tolerated only on API levels below 24.
            if (fileProviderAuthority == null) throw IllegalStateException("Required value was null.")
            FileProvider.getUriForFile(context, fileProviderAuthority, file)
        }
        if (uri != null) {
            result.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return result
    }

    @JvmStatic
    fun createLandscapeStreamBundle(context: Context, landscapeInfo: LandscapeInfo, fileProviderAuthority: String?): Bundle {
        val result = Bundle()
        val localPath = landscapeInfo.localPath
        // A local path takes priority, then a content-Uri id. Otherwise the bundle stays empty and
        // the share carries no stream.
        val uri: Uri? = if (localPath != null) {
            val file = File(localPath)
            if (Build.VERSION.SDK_INT < 24) {
                Uri.fromFile(file)
            } else {
                if (fileProviderAuthority == null) throw IllegalStateException("Required value was null.")
                FileProvider.getUriForFile(context, fileProviderAuthority, file)
            }
        } else if (landscapeInfo.isContentUri) {
            // For content-Uri landscapes the id itself is the Uri string.
            Uri.parse(landscapeInfo.id)
        } else {
            null
        }
        if (uri != null) {
            result.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return result
    }

    @JvmStatic
    fun createPhotoPickerIntent(): Intent {
        // Picks from the external images collection. The chooser is titled with the translated
        // "Photo source", and the empty EXTRA_INITIAL_INTENTS array adds no extra options.
        var captureIntent: Intent? = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        captureIntent = Intent.createChooser(captureIntent, LocalizedStrings.translate("Photo source"))
        val initialIntents = arrayOf<Parcelable>()
        captureIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
        return captureIntent
    }
}
