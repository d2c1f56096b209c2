/*
 * Loads one locale's strings as text. The provider maps a locale id to an Android raw resource id,
 * or supplies its default resource when the id is null, and the whole resource becomes the task's
 * text. A missing provider or an unknown locale ends the task with an error instead.
 */
package rs.core.locale

import java.io.InputStream
import rs.core.Platform
import rs.core.RsError
import rs.core.android.StreamUtil
import rs.core.file.TextFileTask
import rs.core.severe

class LocaleResourceTask(
    private val localeId: String?,
    private val provider: ResourceIdProvider?
) : TextFileTask() {

    abstract class ResourceIdProvider {
        abstract fun resourceIdFor(locale: String): Int?
        abstract fun defaultResourceId(): Int
    }

    override fun doRun() {
        if (provider == null) {
            errorFinish(RsError("Resoure provider missing"))
            return
        }

        val resourceId = if (localeId == null) {
            provider.defaultResourceId()
        } else {
            provider.resourceIdFor(localeId)
        }
        if (resourceId == null) {
            severe("locale not found, locale=$localeId")
            errorFinish(RsError("Locale not found: $localeId"))
            return
        }


        val istream: InputStream = Platform.AppContext.getContext().resources.openRawResource(resourceId)
        setText(StreamUtil.readText(istream))
    }

}
