package rs.core

import android.content.Context

/**
 * An Android context handed to the shared code.
 */
open class MpContext(val androidContext: Context)

