/*
 * Drives debug actions against the main fragment's window and its landscapeCardController. These
 * actions run a landscape test on the GL thread, start the new-landscapes guide at once, and open
 * the organizer for fixed landscapes. openTestLandscape bypasses the card controller, so it
 * performs the fragment's pre-open step itself before calling the window.
 */
package yo.activity

import rs.core.CoreConfig
import rs.lib.AppLog
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.NewLandscapesGuide
import yo.app.R
import yo.core.AppBuild
import yo.lib.mp.window.YoWindow

class TestController (private val fragment: MainFragment) {
    private var marker = 0x2FF658

    /**
     * This is read on each access, so it follows whatever window the fragment holds when a method
     * is called.
     */
    private val landscapeView: YoWindow
        get()= fragment.win


    fun onStart() {
    }

    /** Shows or hides the test panel held in the main screen's test container, if one is there. */
    fun toggle() {
        val fm = fragment.childFragmentManager
        val panel = fm.findFragmentById(R.id.test_fragment_container) ?: return
        fm.beginTransaction().apply { if (panel.isHidden) show(panel) else hide(panel) }.commit()
    }

    fun runTests() {
        if (CoreConfig.isTestBuild) {
            // The test is posted to the GL thread and is posted only in test builds. The finished
            // log line is written in every build and does not wait for the posted work.
            landscapeView.glThreadController.post { landscapeView.glView.screen.landscape.runTest("1") }
            landscapeView.glThreadController.post { }
        }
        AppLog.logTagged("TestController", "test: finished!")
    }

    fun touchDebugInstance() {
        CoreConfig

    }

    fun launchGuide() {
        // The cast assumes the window's guide is the Android controller. The guide is set to start
        // immediately, to show the welcome dialog, and to skip the non-empty assertion when the
        // loaded list is empty.
        val guideController = landscapeView.guide as AndroidGuideController
        val guide = NewLandscapesGuide(guideController)
        guide.immediate = true
        guide.showWelcomeDialog = true
        guide.isSkipEmpty = true
        guideController.startGuide2(guide)
    }

    fun openOceanLandscape() {
        fragment.landscapeCardController.openLandscapeCard("com.yowindow.ocean" , null)
    }

    fun openCommentLandscape() {
        val url = "http://landscape." + AppBuild.getServerDomain() + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openLandscapeByUrl(url)
    }

    fun openTestLandscape() {
        val landscapeUrl = "http://landscape." + AppBuild.getServerDomain() + "/l/2866"
        val map = HashMap<String, Any>()
        map.put("extra_scroll_to_landscape", landscapeUrl as Any)
        map.put("extra_scroll_to_middle", true)
        // This path opens the organizer directly, so it calls onBeforeNativeWindowOpen itself
        // before opening.
        fragment.onBeforeNativeWindowOpen();
        fragment.win.openLandscapeOrganizer(landscapeUrl, map)
    }
}
