/*
 * Offers to move photo landscape files with MoveLandscapesToPermittedStorageTask on API level 29
 * and above. shouldShowMigration gates the offer on the stored options, read permission and the
 * presence of files. launch starts a StoragePermissionWizard in MIGRATION mode and stamps the
 * time. When the wizard reports a result, the listener stores its showAgain choice. Unless the
 * guide was cancelled, it then disposes the guide and, on OK only, starts the move task.
 */
package yo.activity.guide

import android.Manifest
import android.content.Context
import android.os.Build
import java.io.File
import rs.core.android.assertNull
import rs.core.event.ObjectEventListener
import rs.core.system.PermissionHelper
import rs.core.time.TimeUtil
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask
import yo.lib.mp.guide.TimedGuide
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.ui.DataTransferMode
import yo.ui.StoragePermissionWizard

class MigrationGuide(host: AndroidGuideController) : TimedGuide(host) {
    private var migrationWizard: StoragePermissionWizard? = null

    private val onWizardResult = object : ObjectEventListener<StoragePermissionWizard.Result> {
        override fun onEvent(result: StoragePermissionWizard.Result) {
            // checkNotNull throws if a result arrives after onFinishing has cleared the wizard.
            GeneralOptions.authoredLandscapesAndroidQMigrationGuide.show = checkNotNull(migrationWizard).showAgain
            migrationWizard = null
            if (cancelled) return
            dispose3()
            // dispose3 runs before the task starts; any result other than OK just ends the guide.
            if (result == StoragePermissionWizard.Result.OK) {
                runMigration()
            }
        }
    }

    override fun launch() {
        // Launching again while a wizard is still held fails this assertion.
        assertNull(migrationWizard, "Wizard NOT null")

        val host = this.host as AndroidGuideController
        val fragment = host.mainFragment()
        val wizard = StoragePermissionWizard(fragment, fragment.activityResultController)

        wizard.resultEvent.add(onWizardResult)
        wizard.start(DataTransferMode.MIGRATION)
        migrationWizard = wizard
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = TimeUtil.now()
    }

    override fun onFinishing() {
        super.onFinishing()
        if (cancelled) {
            // Only a cancelled guide cancels the wizard and drops the reference.
            migrationWizard?.cancel()
            migrationWizard = null
        }
    }

    private fun runMigration() {
        val task = MoveLandscapesToPermittedStorageTask()
        task.start()
    }

    companion object {

        fun shouldShowMigration(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 29) {
                return false
            }
            val optionGuide = GeneralOptions.authoredLandscapesAndroidQMigrationGuide
            if (!optionGuide.show) {
                return false
            }
            // Once the landscapes are recorded as moved, the offer never shows again.
            if (PrefsStore.isLandscapeMovedToStorage) {
                return false
            }
            val t = TimeUtil.now()
            // Stamped yesterday at 20:00 and now 09:00 gives 13 h, under 24 h, so the result is
            // false.
            if (!TimeUtil.isToday(optionGuide.timestamp) && t - optionGuide.timestamp < 86400000L) {
                return false
            }
            val readGranted = PermissionHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (!readGranted) {
                return false
            }
            val dirName = PhotoLandscapeHelper(context).getDirectoryPath(1)
            val files = PhotoLandscapeHelper.listLandscapeFiles(File(dirName))
            // With no landscape files there is nothing to move, so the offer is switched off for
            // good.
            if (files.size == 0) {
                optionGuide.show = false
                return false
            }
            return true
        }

    }
}
