/*
 * Reads and writes rows of the landscape table through an SqlDriver. selectAllMapped runs one
 * ordered SELECT and hands each row's 18 columns, by position, to a caller's mapper, and selectAll
 * plugs in the Landscape constructor. saveLandscape upserts a full row and deleteLandscape removes
 * one by key. Both then call notifyQueries with the landscape table name, so listeners on queries
 * over that table are notified.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Cursor indexes must follow the SELECT column order: 0 is landscape_id and 17 is
   * server_version_check_timestamp. A NULL in a column read with !! throws during mapping. Only
   * timestamp (5), portrait_info (6), landscape_info (7) and the JSON columns (12 to 14) pass null
   * through.
   */
  public fun <T : Any> selectAllMapped(mapper: (
    landscapeId: String,
    isNew: Long,
    isNotified: Long,
    likeStatus: Long,
    isReloadPending: Long,
    timestamp: Long?,
    portraitInfo: String?,
    landscapeInfo: String?,
    filesExpirationGmt: Long,
    trialDaysCounter: Long,
    isTrialDayNotificationPending: Long,
    trialTimestamp: Long,
    serverJson: String?,
    viewsJson: String?,
    customJson: String?,
    isRewardedTrial: Long,
    openCounter: Long,
    serverVersionCheckTimestamp: Long,
  ) -> T): Query<T> = Query(-382552839, arrayOf("landscape"), driver, "Landscape.sq", "getAll", """
  |SELECT landscape.landscape_id, landscape.is_new, landscape.is_notified, landscape.like_status, landscape.is_reload_pending, landscape.timestamp, landscape.portrait_info, landscape.landscape_info, landscape.files_expiration_gmt, landscape.trial_days_counter, landscape.is_trial_day_notification_pending, landscape.trial_timestamp, landscape.server_json, landscape.views_json, landscape.custom_json, landscape.is_rewarded_trial, landscape.open_counter, landscape.server_version_check_timestamp
  |FROM landscape
  |ORDER BY landscape_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!
    )
  }

  /**
   * Maps each row straight into Landscape in column order, so rows arrive sorted by landscape_id.
   */
  public fun selectAll(): Query<Landscape> = selectAllMapped { landscapeId, isNew, isNotified,
      likeStatus, isReloadPending, timestamp, portraitInfo, landscapeInfo, filesExpirationGmt,
      trialDaysCounter, isTrialDayNotificationPending, trialTimestamp, serverJson, viewsJson,
      customJson, isRewardedTrial, openCounter, serverVersionCheckTimestamp ->
    Landscape(
      landscapeId,
      isNew,
      isNotified,
      likeStatus,
      isReloadPending,
      timestamp,
      portraitInfo,
      landscapeInfo,
      filesExpirationGmt,
      trialDaysCounter,
      isTrialDayNotificationPending,
      trialTimestamp,
      serverJson,
      viewsJson,
      customJson,
      isRewardedTrial,
      openCounter,
      serverVersionCheckTimestamp
    )
  }

  /**
   * On a uniqueness conflict SQLite deletes the old row and inserts this one, so every column is
   * overwritten, including with nulls; callers must pass all fields.
   */
  public fun saveLandscape(
    landscape_id: String,
    isNew: Long,
    isNotified: Long,
    likeStatus: Long,
    isReloadPending: Long,
    timestamp: Long?,
    portraitInfo: String?,
    landscapeInfo: String?,
    filesExpirationGmt: Long,
    trialDaysCounter: Long,
    isTrialDayNotificationPending: Long,
    trialTimestamp: Long,
    serverJson: String?,
    viewsJson: String?,
    customJson: String?,
    isRewardedTrial: Long,
    openCounter: Long,
    serverVersionCheckTimestamp: Long,
  ) {
    driver.execute(
                    -316977849,
                    """
      |INSERT OR REPLACE INTO landscape(
      |    landscape_id,
      |    is_new,
      |    is_notified,
      |    like_status,
      |    is_reload_pending,
      |    timestamp,
      |    portrait_info,
      |    landscape_info,
      |    files_expiration_gmt,
      |    trial_days_counter,
      |    is_trial_day_notification_pending,
      |    trial_timestamp,
      |    server_json,
      |    views_json,
      |    custom_json,
      |    is_rewarded_trial,
      |    open_counter,
      |    server_version_check_timestamp
      |) VALUES(
      |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
      |)
             """.trimMargin(), 18) {
      // Bind indexes are zero-based and follow the INSERT column list; the 18 placeholders and the
      // count 18 must stay in step, and nullable arguments bind as NULL.
      bindString(0, landscape_id)
      bindLong(1, isNew)
      bindLong(2, isNotified)
      bindLong(3, likeStatus)
      bindLong(4, isReloadPending)
      bindLong(5, timestamp)
      bindString(6, portraitInfo)
      bindString(7, landscapeInfo)
      bindLong(8, filesExpirationGmt)
      bindLong(9, trialDaysCounter)
      bindLong(10, isTrialDayNotificationPending)
      bindLong(11, trialTimestamp)
      bindString(12, serverJson)
      bindString(13, viewsJson)
      bindString(14, customJson)
      bindLong(15, isRewardedTrial)
      bindLong(16, openCounter)
      bindLong(17, serverVersionCheckTimestamp)
    }
    // Runs after the write; inside a transaction TransacterImpl holds the notification until
    // commit.
    notifyQueries(-316977849, {
      notifyLandscape(it)
    })
  }

  /**
   * The emitted name must match the table named in selectAllMapped's Query for its listeners to
   * fire.
   */
  private fun notifyLandscape(emit: (String) -> Unit): Unit {
    emit("landscape")
  }

  /**
   * An unknown landscape_id deletes nothing but still sends the notification.
   */
  public fun deleteLandscape(landscape_id: String) {
    driver.execute(-468643783, """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
      bindString(0, landscape_id)
    }
    notifyQueries(-468643783, {
      notifyLandscape(it)
    })
  }
}
