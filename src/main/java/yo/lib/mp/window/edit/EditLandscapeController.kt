/*
 * Drives the landscape editing screen, either as a single-page edit or as a multi-page wizard that
 * starts from a photo pick. A page assigned to the page property is wired to this controller and
 * started once the controller runs and the window is not paused. When a page finishes, the
 * controller moves to the next wizard page or ends the session. Back walks a stack of earlier
 * pages, and pushPage offers a one-step detour that Next or Back returns from. UI objects change
 * inside tasks posted to the GL thread, manifest edits are posted to the main thread, and disk
 * saves and deletes are queued and run one at a time. A session begins with editPage or
 * startWizard and ends with finish, which reports to the stored callback and restores the bottom
 * container.
 */
package yo.lib.mp.window.edit

import rs.core.App
import rs.core.RsError
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadHost
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.PixiSize
import rs.lib.mp.ui.AlignedContainer
import rs.lib.mp.ui.layout.VerticalLayout
import rs.lib.mp.ui.layout.LayoutAlgorithm
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask
import yo.lib.mp.window.WindowBase2
import yo.lib.mp.window.YoWindow

/**
 * Holds one editing session at a time: start sets isRunning, finish clears it, and the window
 * supplies the GL thread, the screen and the landscape.
 */
class EditLandscapeController(val win: YoWindow) {
    /**
     * Assigning a different page detaches the old one, unsubscribing its finish handler and
     * cancelling it if it runs, then attaches the new one to this controller. The new page starts
     * here only when the controller is already running. Assigning the same page does nothing.
     */
    var page: Page? = null
        set(value) {
            App.threadHost.start()
            // A page waiting for the window to resume must not be replaced, otherwise the resume
            // handler would start a page that is no longer current.
            if (pendingPage != null) {
                throw IllegalStateException("pendingPage is not null, value=" + pendingPage)
            }
            if (field != value) {
                field?.let {
                    it.onFinish?.unsubscribe(::onPageFinish)
                }
                field?.let {
                    if (it.isRunning) {
                        it.cancel()
                    }
                }
                field = value
                value?.let {
                    it.onFinish?.subscribe(::onPageFinish)
                }
                value?.let {
                    it.host = this
                }
                // Before start() has run, start() itself starts the page, so starting it here as
                // well would run it twice.
                if (isRunning && value != null) {
                    startPageWhenResumed(value)
                }
            }
        }
    /**
     * Set by startWizard and compared in getNextWizardPage and onBackAction, so those paths need a
     * wizard to have been started first.
     */
    lateinit var firstPage: Page
    /**
     * Created on the GL thread in start(); onAfterScreenLayout reads it, so start() must have run
     * before the first screen validation.
     */
    lateinit var hContainer: AlignedContainer
    /**
     * With no page, the title and the Up button default to shown.
     */
    val showTitle: Boolean
        get() = page?.showTitle ?: true
    val showUpButton: Boolean
        get() = page?.showUpButton ?: true
    val glTitle: String?
        get() = (page as? GlPage)?.title

    /**
     * Called once by finish with the completion flag and the error, then cleared so a later finish
     * cannot report twice.
     */
    private var callback: ((Boolean, RsError?) -> Unit)? = null
    val onTitleChange = UnitSignal()

    /**
     * While this is set, editPage and startWizard refuse to begin a new session; finish cancels it
     * and clears it.
     */
    var waitScreenManualTask: NoOpTask? = null
    /**
     * Set by dispose before finish, so tasks already queued for the GL thread return without
     * touching the screen.
     */
    var isDisposing = false
    var isOpen = false
    private var isRunning = false
    var isWizardMode = false
    /**
     * Becomes true only in done(), so finish reports false after Back, an error or dispose.
     */
    private var isComplete = false
    /**
     * At most one save waits at a time; requestPendingSaveTask hands back this task instead of
     * making a second one, so repeated save requests merge.
     */
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null
    var imageSource: WindowBase2.ImageSource? = null
    var landscapeId: String? = null
    var photoJpg: MpBitmap? = null
    var maskPng: MpBitmap? = null
    /**
     * Id of the landscape this session opened, which discardCurrentLandscape deletes; it is
     * cleared after deletion so a second Back does not queue another delete.
     */
    var openedLandscapeId: String? = null
        private set
    /**
     * Kept only to log a severe message when a save is queued for the landscape just deleted.
     */
    private var lastDeletedLandscapeId: String? = null
    /**
     * First-in, first-out queue; checkNextDiskOperation starts these only when no save is pending.
     */
    private val deleteTasks = ArrayList<Task2>()
    /**
     * The one disk task now running; while it is non-null, checkNextDiskOperation starts nothing.
     */
    private var currentDiskTask: Task2? = null
    /**
     * Captured in start() and restored in finish(), so the screen's own layout returns after
     * editing.
     */
    private lateinit var oldBottomContainerLayout: LayoutAlgorithm
    /**
     * Pages passed through by Next, newest last; onBackAction pops from the end.
     */
    private val wizardPageStack = ArrayList<Page>()
    /**
     * A page whose start waits for the window to resume.
     */
    private var pendingPage: Page? = null
    /**
     * Page to return to after a pushPage detour; while it is set the action button reads Done, and
     * both Next and Back return to it.
     */
    private var popPage: Page? = null

    private val glThreadController: ThreadHost
        get() = win.glThreadController

    val screen: LandscapeScreen
        get() = win.glView.screen

    private val landscape: Landscape
        get() = screen.landscape

    /**
     * Created on first use inside GL-thread tasks; the minimum width scales with the UI, so a
     * scale of 2 gives 240.
     */
    private val nextButton: ButtonWidget by lazy {
        val button = ButtonWidget()
        button.name = "action-button"
        button.init()
        button.minWidth = 120 * win.glView.stage.ui.scale
        button
    }

    val messageLabel: ButtonWidget by lazy {
        val label = ButtonWidget()
        label.name = "message-label"
        label.init()
        label
    }

    /**
     * Pages are created lazily and reused, so going back to a page reaches the same instance.
     */
    val skyCutoutPage: NativeSkyCutoutPage by lazy { NativeSkyCutoutPage() }
    val horizonPage: HorizonPage by lazy { HorizonPage() }
    val skyEdgePage: SkyEdgePage by lazy { SkyEdgePage() }
    val panPage: PanPage by lazy { PanPage() }
    val previewPage: PreviewPage by lazy { PreviewPage() }

    /**
     * Returns the page that follows the current one in the wizard, or null when there is none.
     */
    private fun getNextWizardPage(): Page? {
        when {
            (!isWizardMode) -> return null
            (page == firstPage) -> return skyCutoutPage
            (page == skyCutoutPage) -> {
                // With a sky mask the wizard passes through the sky-edge page before panning;
                // without one it goes straight to pan, which has no successor and so ends in
                // Finish.
                return if (maskPng != null) skyEdgePage else panPage
            }
            (page == horizonPage) -> return skyEdgePage
            (page == skyEdgePage) -> return panPage
            else -> return null
        }
    }

    /**
     * Runs on the GL thread, reached from openLandscape_onLandscapeReady, where it measures and
     * then posts the manifest changes to the main thread. It detects a horizon level only when the
     * manifest has none. It considers a centred pivot only when the manifest holds no info for the
     * current orientation.
     */
    private fun glAutoHorizonAndPan() {
        val info = landscape.requireInfo()
        val manifest = info.manifest
        val viewManifest = manifest.defaultView.manifest
        val orientation = landscape.requireStage().getInputMode()
        val orientationInfo = manifest.getOrientationInfo(orientation)
        var newOrientationInfo: LandscapeManifest.OrientationInfo? = null
        // -1 means no horizon level is found; it stays -1 when the manifest already has one (set, not NaN).
        var horizonLevel: Int = -1
        log("viewManifest.horizonLevel=" + viewManifest.horizonLevel)
        if (!viewManifest.isHorizonLevelSet()) {
            horizonLevel = glDetectHorizonLevel()
            log("autoHorizonLevel=" + horizonLevel)
        }
        if (orientationInfo == null) {
            val scale = landscape.view.pixelScale
            // Screen pixels per content pixel when the content is fitted to the screen width.
            val landscapeScreenScale = this.screen.width / landscape.view.contentWidth
            val horizonLevelEffective = if (!viewManifest.isHorizonLevelSet()) horizonLevel.toFloat() else viewManifest.horizonLevel
            if (horizonLevelEffective != -1f) {
                // Screen y of the horizon with the content aligned to the bottom. Example: screen
                // height 1000, content height 2000, screen scale 0.5 and horizon 300 at pixel
                // scale 1 give 1000 - 1000 + 150 = 150; since 150/1000 = 0.15 < 0.2, a mid-height
                // pivot is stored.
                val pivotY =
                    this.screen.height - landscape.view.contentHeight * landscapeScreenScale + horizonLevelEffective * scale * landscapeScreenScale

                // The horizon would sit too low on the screen, so the view gets a pivot in the middle
                if (pivotY < 0 || pivotY / this.screen.height < 0.2) {
                    val oi = LandscapeManifest.OrientationInfo()
                    oi.undisclosedSize = PixiSize(landscape.view.contentWidth, landscape.view.contentHeight)
                    oi.pivot = Point2(0f, landscape.view.contentHeight * 0.5f)
                    newOrientationInfo = oi
                }
            }
        }
        // Both values are written on the main thread inside modifySealed, and the landscape is
        // told to reload its manifest only when one of them changed.
        App.mainThread().postTask {
            var wasModified = false
            if (horizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = horizonLevel.toFloat()
                    log("horizonLevel modified, new value=" + viewManifest.horizonLevel)
                }
                wasModified = true
            }
            if (newOrientationInfo != null) {
                val orientationInfo2 = newOrientationInfo!!
                manifest.modifySealed {
                    manifest.setOrientationInfo(orientation, orientationInfo2)
                }
                wasModified = true
            }
            log("wasModified=" + wasModified)
            if (wasModified) {
                log("updating horizon")
                val mainInfo = info.mainInfo
                // Flags the manifest in the delta before apply(), so the update covers it.
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }
    }

    /**
     * Scans the sky mask columns from the bottom up and returns the y of the lowest opaque pixel found, or -1.
     */
    private fun glDetectHorizonLevel(): Int {
        var view = landscape.view
        // A view that is not a photo view, or a missing mask or mask data, yields -1, the same as
        // finding no hit.
        if (view !is PhotoLandscapeView) return -1
        val mask = view.alphaMap ?: return -1
        val maskBytes = mask.data ?: return -1
        val width = mask.width
        val height = mask.height
        log("glDetectHorizonLevel(), mask=" + view.alphaMap + ", view=" + view + ", width=" + width + ", height=" + height)
        // Samples about ten columns; a width of 1000 gives xStep 100 and columns 0, 100, ..., 900.
        val xStep = width / 10
        var iterationsCount = 0
        // Upper limit of the scan. After a hit it becomes that row, so later columns search only
        // rows below it, and the result is the lowest hit across all sampled columns.
        var minY = 0
        var lastY = -1
        var x = 0
        while (x < width) {
            // Each column starts 6 rows above the bottom edge and moves up toward minY.
            for (by in height - 6 downTo minY + 1) {
                iterationsCount++
                val index = x + by * width
                if (index >= 0) {
                    val b = maskBytes[index]
                    // A byte of -1 is 0xFF, the only value counted as a hit.
                    if (b == (-1).toByte()) {
                        log("result, y=" + by)
                        minY = by
                        lastY = by
                        break
                    } else {
                        if (lastY != 0 && lastY == by) {
                            log("break because of y match, y=" + by)
                            break
                        }
                    }
                } else {
                    throw IllegalStateException("index < 0 unexpectedly, index=" + index)
                }
            }

            x += xStep
            log("x=" + x)
        }
        log("iterations count=" + iterationsCount)
        // Going past height * 12 iterations throws after recording the mask size with the crash
        // reporter.
        val maxIterationCount = height * 12
        if (iterationsCount > maxIterationCount) {
            CrashReporter.setInt("width", width)
            CrashReporter.setInt("height", height)
            throw IllegalStateException("Too many iterations > " + maxIterationCount)
        }
        return lastY
    }

    /**
     * Next, or a page finishing, first returns from a pushPage detour. Otherwise it opens the next
     * wizard page or, when there is none, completes the session via done().
     */
    private fun onNextOrFinishAction() {
        App.threadHost.start()
        log("onNextOrFinishAction(), page=$page")
        log("AuthorLandscape.Wizard", "onNextOrFinishAction: $page")
        val popPage = this.popPage
        if (popPage != null) {
            this.popPage = null
            page = popPage
            return
        }

        val nextPage = getNextWizardPage()
        log("nextPage=" + nextPage)
        log("AuthorLandscape.Wizard", "next page " + nextPage)
        if (nextPage == null) {
            done()
        } else {
            openWizardNextPage(nextPage)
        }
    }

    /**
     * Subscribed to the screen's validation in start(); after each layout pass it resizes the
     * button row and lets a running GL page react on the GL thread.
     */
    private fun onAfterScreenLayout(e: Any?) {
        // The button row spans the bottom container inside its padding: Next at the end, a page's buttons at the start.
        hContainer.width = screen.bottomContainer.width - 16 * win.glView.stage.ui.scale
        screen.bottomContainer.invalidateLayout()
        val page = this.page
        if (page is GlPage) {
            glThreadController.postTask {
                if (isDisposing) return@postTask
                if (page.isGlRunning) {
                    page.onAfterScreenLayout()
                }
            }
        }
    }

    /**
     * The click is handed to the main thread, where page changes happen.
     */
    private fun onNextButtonAction(e: Any?) {
        App.mainThread().postTask {
            if (isDisposing) return@postTask
            onNextOrFinishAction()
        }
    }

    /**
     * The page setter subscribes this to the current page's onFinish; an error ends the session,
     * and success acts like Next.
     */
    private fun onPageFinish(e: RsError?) {
        if (e != null) {
            finish(e)
            return
        }
        onNextOrFinishAction()
    }

    /**
     * Registered by startPageWhenResumed. It unsubscribes itself so it runs once, then starts the
     * page kept in pendingPage.
     */
    private fun onResume() {
        log("EditLandscapeController.onResume()")
        win.resumeEvent.unsubscribe(::onResume)
        if (win.isPaused) throw IllegalStateException("Check failed.")
        val t = pendingPage ?: throw IllegalStateException("Required value was null.")
        pendingPage = null
        startPage(t)
    }

    /**
     * Runs on the GL thread. The callback always runs on the main thread, and horizon and pan are
     * adjusted first only when there is no error.
     */
    private fun openLandscape_onLandscapeReady(callback: (RsError?) -> Unit, e: RsError?) {
        log("openLandscape.onLandscapeReady(), error=" + e)
        if (e != null) {
            CrashReporter.recordException(IllegalStateException("EditLandscapeController is not able to open the landscape " + e))
            App.mainThread().postTask { callback(e) }
            return
        }
        glAutoHorizonAndPan()
        App.mainThread().postTask { callback(null) }
    }

    /**
     * Puts the current page on the back stack before switching, so Back can return to it.
     */
    private fun openWizardNextPage(page: Page) {
        this.page?.let {
            wizardPageStack.add(it)
        }
        this.page = page
    }

    /**
     * Starts the page, then brings the title and the action button label in line with it.
     */
    private fun startPage(t: Page) {
        t.start()
        onTitleChange.fire()
        updateNextButton()
    }

    private fun startPageWhenResumed(t: Page) {
        if (win.isPaused) {
            log("EditLandscapeController, started waiting for resume...")
            pendingPage = t
            win.resumeEvent.subscribe(::onResume)
        } else {
            startPage(t)
        }
    }

    /**
     * Installs the bottom UI on the GL thread, then starts the current page on the calling thread.
     * A page must be assigned first and must not be running yet, and a second call without finish
     * throws.
     */
    private fun start() {
        if (isRunning) {
            throw Error("Already running")
        }
        isRunning = true
        glThreadController.postTask {
            if (isDisposing) return@postTask
            val scale = win.glView.stage.ui.scale
            screen.validationEvent.subscribe(::onAfterScreenLayout)
            nextButton.clickEvent.subscribe(::onNextButtonAction)
            val bottomContainer = screen.bottomContainer
            // Saved for finish(); throws if the container has no layout.
            oldBottomContainerLayout = checkNotNull(bottomContainer.layout)
            val layout = VerticalLayout()
            layout.setGap(8 * scale)
            layout.setPadding(8 * scale)
            // The message over the buttons, both centred.
            layout.setHorizontalAlign(2)
            bottomContainer.layout = layout
            bottomContainer.addChild(messageLabel)
            messageLabel.maxWidth = 400 * scale
            messageLabel.isVisible = false
            hContainer = AlignedContainer()
            hContainer.setAlignment(4)

            hContainer.addAlignedChild(nextButton, 2)
            bottomContainer.addChild(hContainer)
            screen.invalidate()
        }
        updateNextButton()
        // A fresh session starts with an empty back stack.
        wizardPageStack.clear()
        val page = this.page ?: throw IllegalStateException("Required value was null.")
        if (page.isRunning) {
            throw IllegalStateException("page is already running page=" + page)
        }
        page.start()
    }

    /**
     * The label is computed on the calling thread and applied on the GL thread: Next while a
     * wizard page has a successor, Finish otherwise, and Done during a pushPage detour.
     */
    private fun updateNextButton() {
        App.threadHost.start()
        var nextLabel = LocalizedStrings.translate(if (isWizardMode && getNextWizardPage() != null) "Next" else "Finish")
        if (popPage != null) {
            nextLabel = LocalizedStrings.translate("Done")
        }
        glThreadController.postTask {
            if (isDisposing) return@postTask
            val button = nextButton
            // Since && binds tighter than ||, the button shows when the page asks for it, or at
            // any time during a detour.
            button.isVisible = this.page != null && this.page!!.isNextButtonRequired || popPage != null
            button.ensureLabel().text = nextLabel
            button.requestRedraw()
        }
    }

    /**
     * Runs queued disk work one task at a time, a pending save first and then deletes in queue
     * order. Each task's finish handler clears currentDiskTask and calls this again to start the
     * next one. Does nothing while a task runs.
     */
    fun checkNextDiskOperation() {
        App.threadHost.start()
        val currentDiskOperation = this.currentDiskTask
        if (currentDiskOperation != null) return
        val photoTask = pendingSaveTask
        if (photoTask != null) {
            if (photoTask.landscapeId == this.lastDeletedLandscapeId) {
                severe("save after delete")
            }
            pendingSaveTask = null
            currentDiskTask = photoTask
            photoTask.onFinishSignal.once { e: TaskEvent ->
                log("Disk", "Author landscape save finished. landscapeId=" + this.landscapeId)
                currentDiskTask = null
                checkNextDiskOperation()
            }
            log("Disk", "Before saveTask.start(), landscapeId=" + this.landscapeId)
            photoTask.start()
        } else {
            if (deleteTasks.isNotEmpty()) {
                val deleteTask = deleteTasks.removeAt(0)
                // The task name is what the save-after-delete checks compare with landscape ids.
                this.lastDeletedLandscapeId = deleteTask.name
                currentDiskTask = deleteTask
                deleteTask.onFinishSignal.once { e: TaskEvent ->
                    log("Disk", "deleteTask finished, task.name=" + deleteTask.name)
                    currentDiskTask = null
                    checkNextDiskOperation()
                }
                log("Disk", "before deleteTask.start(), task.name=" + deleteTask.name)
                deleteTask.start()
            }
        }
    }

    /**
     * Sets isDisposing first, so the GL cleanup that finish() queues, like any other queued GL
     * task, returns early. A deferred page is dropped together with its resume listener. finish()
     * throws if no session is running.
     */
    fun dispose() {
        log("EditLandscapeController.dispose()")
        isDisposing = true
        if (pendingPage != null) {
            pendingPage = null
            log("dispose(), onResume listener removed")
            win.resumeEvent.unsubscribe(::onResume)
        }
        App.threadHost.start()
        finish()
    }

    /**
     * Opens a single-page session that is not a wizard. With an id, that landscape is loaded and
     * the page starts once loading is reported; without one, the selected landscape's id is used
     * and the page starts at once.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, RsError?) -> Unit) {
        App.threadHost.start()
        if (waitScreenManualTask != null) {
            throw IllegalStateException("Check failed.")
        }
        this.callback = callback
        isOpen = true
        glThreadController.postTask {
            win.mode = YoWindow.Mode.EDIT_LANDSCAPE
        }
        isWizardMode = false
        isComplete = false
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            openLandscape() { e ->
                this.page = page
                start()
            }
        } else {
            this.landscapeId = YoModel.landscapeManager.selectedLandscapeId
            openedLandscapeId = landscapeId
            this.page = page
            start()
        }
    }

    /**
     * Ends the session: the callback gets isComplete and the error, and the GL thread restores the
     * bottom container, returns the moment to live and switches the window back to regular mode.
     * Throws when no session is running.
     */
    fun finish(e: RsError? = null) {
        App.threadHost.start()
        if (!isRunning) {
            throw Error("Already running")
        }
        isOpen = false
        isRunning = false
        isWizardMode = false
        // Goes through the setter, which unsubscribes and cancels the current page; the setter
        // would throw while a page still waits for resume, which dispose avoids by clearing
        // pendingPage first.
        page = null
        maskPng = null
        callback?.invoke(isComplete, e)
        callback = null
        waitScreenManualTask?.let {
            it.cancel()
            waitScreenManualTask = null
        }

        glThreadController.postTask {
            if (isDisposing) return@postTask
            val bottomContainer = screen.bottomContainer
            screen.validationEvent.unsubscribe(::onAfterScreenLayout)
            nextButton.clickEvent.unsubscribe(::onNextButtonAction)
            bottomContainer.removeChild(hContainer)
            bottomContainer.removeChild(messageLabel)
            bottomContainer.layout = oldBottomContainerLayout
            win.sceneModel.momentController.goLive()
            win.mode = YoWindow.Mode.REGULAR
            // The landscape shows its own saved view again.
            val landscapeContent = win.glView.screen.landscapeNest
            landscapeContent.invalidate()
        }
    }

    /**
     * Returns false when no session is open, leaving Back to the caller; otherwise it consumes the
     * action.
     */
    fun onBackAction(): Boolean {
        log("AuthorLandscape.Wizard", "onBackAction")
        App.threadHost.start()
        if (!this.isOpen) return false
        val popPage = this.popPage
        if (popPage != null) {
            page = popPage
            this.popPage = null
            return true
        }
        if (this.wizardPageStack.size > 0) {
            val prevPage = this.wizardPageStack.removeAt(this.wizardPageStack.size - 1)
            // Going back from or onto the sky cutout page abandons the photo. An external image
            // ends the session, any other source restarts at the pick page, and in both cases the
            // landscape created so far is queued for deletion.
            if (this.page == skyCutoutPage || prevPage == skyCutoutPage) {
                if (this.imageSource is WindowBase2.ImageSource.ExternalSource) {
                    finish()
                } else {
                    wizardPageStack.clear()
                    page = firstPage
                }
                discardCurrentLandscape()
                return true
            }
            log("onBackAction(), prevPage=" + prevPage)
            page = prevPage
            return true
        }
        // Back with an empty stack ends the session without completing it.
        finish()
        return true
    }

    /**
     * Queues deletion of the opened landscape and refreshes the window; does nothing when no
     * landscape was opened.
     */
    private fun discardCurrentLandscape() {
        val lifestream = YoModel.landscapeManager.diskRepo
        openedLandscapeId?.let {
            log("AuthorLandscape.Wizard", "deleting:  landscape $landscapeId")
            val task = lifestream.deleteLandscape(it)
            deleteTasks.add(task)
            checkNextDiskOperation()
            openedLandscapeId = null
            win.updateLandscape(true)
        }
    }

    /**
     * In wizard mode the new landscape is bound to the current location before closing; this needs
     * a landscape id and a main location info, and throws without them.
     */
    private fun done() {
        isComplete = true
        log("AuthorLandscape.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val binding = GeoLandscapeBinding.read(checkNotNull(win.sceneModel.location.getMainInfo()).id)
            val landscapeId = requireLandscapeId()
            win.saveLandscapeBinding(landscapeId, binding)
        }
        win.nativeUi.close()
        finish()
    }

    /**
     * Records the landscape as opened and asks the window to load it. Then, on the GL thread, it
     * waits for the window's open task and, for a photo landscape, its photo load task before
     * calling openLandscape_onLandscapeReady. If the session closes or the open task is cancelled
     * in the meantime, the callback is never called.
     */
    fun openLandscape(callback: (RsError?) -> Unit) {
        openedLandscapeId = landscapeId
        log("AuthorLandscape.Wizard", "openLandscape: $landscapeId")
        win.updateLandscape(true)
        win.glThreadController.postTask {
            val openTask = win.openLandscapeTask
            if (openTask == null) {
                openLandscape_onLandscapeReady(callback, null)
                return@postTask
            }
            log("openTask.isRunning=" + openTask.isRunning + ", isFinished=" + openTask.isFinished)
            if (openTask.isRunning) {
                openTask.onFinishSignal.once { t: TaskEvent ->
                    if (!isOpen) return@once
                    if (openTask.isCancelled) return@once
                    if (openTask.error != null) {
                        openLandscape_onLandscapeReady(callback, openTask.error)
                        return@once
                    }
                    val landscape = this.screen.landscape
                    if (landscape !is PhotoLandscape) {
                        openLandscape_onLandscapeReady(callback, RsError("Unexpected landscape type: " + landscape))
                        return@once
                    }
                    val view = landscape.viewsController.defaultView
                        ?: throw IllegalStateException("landscape.viewsController.defaultView is null, landscape.isDisposed=" + landscape.isDisposed + ", landscape.hasManifest=" + landscape.info?.hasManifest)
                    if (view !is PhotoLandscapeView) {
                        openLandscape_onLandscapeReady(callback, RsError("Unexpected landscape view type: " + view))
                        return@once
                    }
                    val photoTask = view.loadTask
                    if (photoTask == null) {
                        openLandscape_onLandscapeReady(callback, null)
                        return@once
                    }
                    // A load task that exists but is not running counts as broken state, not as
                    // finished.
                    if (!photoTask.isRunning) throw IllegalStateException("photoLoadTask is not running, but not null")
                    photoTask.onFinishSignal.once { e: TaskEvent ->
                        if (!isOpen) return@once
                        openLandscape_onLandscapeReady(callback, photoTask.error)
                    }
                }
                return@postTask
            }
            // The open task has already finished, so its error, if any, is passed on.
            openLandscape_onLandscapeReady(callback, openTask.error)
        }
    }

    /**
     * Shows a page as a detour. The current page is kept in popPage rather than on the wizard
     * stack, and the setter cancels it if it runs.
     */
    fun pushPage(page: Page) {
        popPage = this.page
        this.page = page
    }

    /**
     * Creates the save task on the first call and reuses it until checkNextDiskOperation takes it.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        App.threadHost.start()
        var task = pendingSaveTask
        if (task == null) {
            if (requireLandscapeId() == lastDeletedLandscapeId) {
                severe("save after delete, lastDeletedLandscapeId=" + lastDeletedLandscapeId)
            }
            task = SaveLandscapeToFolderTask(YoModel.landscapeManager.diskRepo, requireLandscapeId())
            pendingSaveTask = task
        }
        return task
    }

    /**
     * Queues a save and starts it at once when no disk task runs.
     */
    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    fun requireLandscapeId(): String {
        return landscapeId ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Begins the wizard at a photo pick page for the given image source; the landscape id is
     * cleared, so requireLandscapeId throws until an id is assigned.
     */
    fun startWizard(imageSource: WindowBase2.ImageSource, callback: ((Boolean, RsError?) -> Unit)? = null) {
        App.threadHost.start()
        if (waitScreenManualTask != null) {
            throw IllegalStateException("Check failed.")
        }
        this.callback = callback
        isOpen = true
        glThreadController.postTask {
            win.mode = YoWindow.Mode.EDIT_LANDSCAPE
        }
        this.imageSource = imageSource
        isWizardMode = true
        isComplete = false
        firstPage = NativePickPhotoPage(imageSource)
        page = firstPage
        landscapeId = null
        openedLandscapeId = null
        start()
    }
}
