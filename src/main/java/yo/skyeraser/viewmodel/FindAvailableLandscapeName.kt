/*
 * Background task that picks the first unused name of the form p<number>, starting just above the
 * counter stored in PrefsStore. It asks a StringPredicate whether each candidate is already taken.
 * Callers read the name from compute and its number from foundNumber, and the task finishes with
 * an error when no name is found.
 */
package yo.skyeraser.viewmodel

import rs.core.RsError
import rs.core.severe
import rs.core.task.BaseTask

import yo.core.options.PrefsStore
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

@Suppress("SpellCheckingInspection")
internal class FindAvailableLandscapeName(private val landscapeStorage: StringPredicate) : BaseTask() {
    private var foundName: String? = null
    var foundNumber: Long = 0L
        private set

    override fun doRun() {
        var accepted: Boolean
        var number = PrefsStore.savedAuthorLandscapeCounter
        // For example, with counter 7 it tries p8, then p9 if p8 is taken. An exception from the
        // predicate logs and stops the search without a name.
        while (++number < Long.MAX_VALUE) {
            try {
                val name = "p$number"
                accepted = landscapeStorage.accepts(name)
                if (accepted) continue
                setFoundName(name)
                foundNumber = number
            } catch (e: Exception) {
                severe(e)
            }
            break
        }
        if (compute() == null) {
            errorFinish(
                RsError(
                    "FindAvailableLandscapeName",
                    "Problem finding available name"
                )
            )
        }
    }

    override fun compute(): String? = foundName
    fun setFoundName(name: String?) {
        this.foundName = name
    }

    companion object {
        /**
         * A nonzero type uses that disk directory. Type 0 with SAF uses the SAF folder if it is
         * initialized, and otherwise disk type 6. Without SAF it uses disk type 1.
         */
        fun createStorage(landscapeType: Int): StringPredicate = when {
            landscapeType != 0 -> DiskLandscapeNames(landscapeType)
            StorageHolder.isSafAvailable() -> if (YoStorage.landscapeStorage
                    .isInitialized()
            ) SafLandscapeNames() else DiskLandscapeNames(landscapeType = 6)
            else -> DiskLandscapeNames(1)
        }
    }
}
