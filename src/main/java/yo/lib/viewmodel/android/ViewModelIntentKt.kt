/*
 * Copies an Android Intent's data URI, MIME type and extras onto a ScreenState or ActivityResult.
 * A null intent leaves the target untouched, and the receiver is returned.
 */
@file:JvmName("ViewModelIntentKt")

package yo.lib.viewmodel.android

import android.content.Intent
import rs.core.util.ParamsBundle
import rs.lib.android.util.BundleUtils
import yo.viewmodel.ActivityResult
import yo.viewmodel.ScreenState

fun ScreenState.applyIntent(intent: Intent?): ScreenState {
  if (intent == null) return this

  title = intent.data?.toString()
  subtitle = intent.type

  val extras = intent.extras
  // When there are no extras, the bundle is replaced by an empty ParamsBundle, so earlier params
  // are dropped.
  bundle = if (extras != null) ParamsBundle(BundleUtils.toMap(extras)) else ParamsBundle()

  return this
}

fun ActivityResult.applyIntent(intent: Intent?): ActivityResult {
  if (intent == null) return this
  data = intent.data?.toString()
  val extras = intent.extras
  params = if (extras != null) ParamsBundle(BundleUtils.toMap(extras)) else ParamsBundle()
  return this
}
