/*
 * Downloads one url into a directory for a caller, sharing the actual download with any other
 * client task for the same url. On start it either reuses the FileDownloadMasterTask registered
 * for that url or builds a new one. It then subscribes to the master's progress, error and finish
 * signals and relays them as its own. The master's directory must match this task's, or start
 * throws. doFinish removes these listeners, and construction and start are both asserted to run on
 * the controller thread.
 */
package rs.core.file

import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.net.UrlBuilder
import rs.core.task.Task2
import rs.core.task.TaskEvent

open class FileDownloadClientTask(val dir: DirectoryPath) : Task2() {

    var masterTask: FileDownloadMasterTask? = null
    lateinit var url: String
    var localUrl: String? = null
        private set
    @JvmField
    var manual: Boolean = false
    var wasDownloaded: Boolean = false
    var resultFile: DirectoryPath? = null
    var domainUrlProvider: UrlBuilder? = null
    @JvmField
    var extraLoadDir: DirectoryPath? = null

    /**
     * Relays the master's unit counts as this task's progress; it is only subscribed while
     * masterTask is set.
     */
    private val onMasterProgress = ObjectEventListener<Event> { val masterTask = checkNotNull(masterTask); progress(masterTask.units, masterTask.totalUnits) }

    /**
     * Held in fields so the same listener objects are passed to add in doStart and to remove in
     * doFinish.
     */
    private val onMasterError = ::handleError
    private val onMasterFinish = ::handleFinish

    /**
     * Replaceable factory for new master tasks; the default copies domainUrlProvider onto a fresh
     * FileDownloadMasterTask.
     */
    var builder: FileDownloadMasterTask.Factory = FileDownloadMasterTask.Factory {
        createMasterTask()
    }

    private fun createMasterTask(): FileDownloadMasterTask {
        val t = FileDownloadMasterTask()
        t.domainUrlProvider = domainUrlProvider
        return t
    }

    init {
        App.threadController().assertThread()
    }

    constructor(url: String, dir: DirectoryPath) : this(dir) {
        this.url = url
    }

    /**
     * Detaches from the master so a finished client no longer receives its signals.
     */
    override fun doFinish(e: TaskEvent) {
        masterTask?.let {
            it.onProgressSignal.removeListener(onMasterProgress)
            it.onErrorSignal.remove(onMasterError)
            it.onFinishSignal.remove(onMasterFinish)
        }
    }

    override fun doStart() {
        App.threadController().assertThread()
        val fileName = checkNotNull(UrlNameUtils.localFileName(url))
        val localFile = DirectoryPath(dir.fullPath(), fileName)
        localUrl = "file://" + localFile.fullPath()

        // Several client tasks for the same url share one master task
        var m = MasterTaskRegistry.findMasterTask(url)
        masterTask = m
        // No master yet: the new one registers itself under the url in its doInit, so later
        // clients for the same url find it there.
        if (m == null) {
            m = builder.create()
            m!!.attachClientTask(this)
            m!!.extraLoadDir = extraLoadDir
            masterTask = m
            masterTask!!.manual = manual
        } else {
            // An existing master that already failed hands its error event straight to this task;
            // a finished master without an error cannot be joined and throws.
            val e = m.error
            if (e != null) {
                m.errorEvent?.let { retranslateOnError(it) } ?:
                    throw IllegalStateException("errorEvent is null, error=" + e + ", task=" + m)
            } else if (m.isFinished()) {
                throw IllegalStateException("masterTask is finished, url=" + m.url)
            }
        }
        // For example, two clients for the same url and the same dir share one master, while a
        // second client with another dir throws here.
        if (m!!.dir.fullPath() == dir.fullPath()) {
            m!!.onProgressSignal.addListener(onMasterProgress)
            m!!.onErrorSignal.add(onMasterError)
            m!!.onFinishSignal.add(onMasterFinish)
            // Only the first client starts the master; later ones just subscribe.
            if (!m!!.isRunning()) {
                m!!.start()
            }
        } else {
            throw IllegalStateException(
                "cache paths mismatch, uri=" + url + ", dir=" + dir + ", " +
                        "masterTask.dir=" + m!!.dir
            )
        }
    }

    /**
     * Maps the master's outcome onto this task in order: cancelled, then failed, then done with
     * the master's resultFile; wasDownloaded is copied in every case.
     */
    private fun handleFinish(event: TaskEvent) {
        val m = checkNotNull(masterTask)

        wasDownloaded = m.wasDownloaded
        if (m.isCancelled()) {
            cancel()
            return
        }
        if (m.error != null) {
            errorFinish(m.error!!)
            return
        }
        resultFile = m.resultFile
        done()
    }

    private fun handleError(e: TaskEvent) {
        retranslateOnError(e)
    }

}
