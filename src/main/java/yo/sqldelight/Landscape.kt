/*
 * Immutable snapshot of one landscape record. Most flags and counters are held as Long, and six
 * text or timestamp fields are nullable.
 */
package yo.sqldelight

/**
 * As a data class, equality and hashCode compare all eighteen properties, while toString is
 * overridden below.
 */
data class Landscape (
  val landscapeId: String,
  val isNew: Long,
  val isNotified: Long,
  val likeStatus: Long,
  val isReloadPending: Long,
  val timestamp: Long?,
  val portraitInfo: String?,
  val landscapeInfo: String?,
  val filesExpirationGmt: Long,
  val trialDaysCounter: Long,
  val isTrialDayNotificationPending: Long,
  val trialTimestamp: Long,
  val serverJson: String?,
  val viewsJson: String?,
  val customJson: String?,
  val isRewardedTrial: Long,
  val openCounter: Long,
  val serverVersionCheckTimestamp: Long
) {
  /**
   * The text uses snake_case, column-style names instead of the Kotlin property names, and absent
   * nullable fields print as null.
   */
  override fun toString(): String = "Landscape(landscape_id=$landscapeId" +
      ", is_new=$isNew" +
      ", is_notified=$isNotified" +
      ", like_status=$likeStatus" +
      ", is_reload_pending=$isReloadPending" +
      ", timestamp=$timestamp" +
      ", portrait_info=$portraitInfo" +
      ", landscape_info=$landscapeInfo" +
      ", files_expiration_gmt=$filesExpirationGmt" +
      ", trial_days_counter=$trialDaysCounter" +
      ", is_trial_day_notification_pending=$isTrialDayNotificationPending" +
      ", trial_timestamp=$trialTimestamp" +
      ", server_json=$serverJson" +
      ", views_json=$viewsJson" +
      ", custom_json=$customJson" +
      ", is_rewarded_trial=$isRewardedTrial" +
      ", open_counter=$openCounter" +
      ", server_version_check_timestamp=$serverVersionCheckTimestamp)"
}
