package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import android.opengl.EGLContext
import android.opengl.GLSurfaceView
import rs.lib.gl.GlThreadController
import android.view.KeyEvent
import rs.core.App
import rs.core.Platform
import rs.lib.mp.gl.core.EglContextWrapper
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureController
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbResource
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.RsUiSkin
import rs.lib.mp.math.Point2
import rs.lib.pixi.NativeKeyEvent

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SceneGraphTest {

    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    private fun named(name: String) = DisplayObject().also { it.name = name }

    private class Renderer : StageRenderer("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    private class Stage : PixiStage(Renderer())

    /** A renderer whose frame loop runs: main thread, a stand-in EGL context, a batch. */
    private class FrameRenderer : StageRenderer("frames") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            threadController = App.mainThreadController()
            renderBatch = BatchRenderer(this)
            glSurface = EglContextWrapper(EGLContext::class.java.getDeclaredConstructor(Long::class.java)
                .also { it.isAccessible = true }.newInstance(1L))
            // The stage steps the native physics world, which the JVM lacks.
            stage = object : PixiStage(this@FrameRenderer) {
                override fun frameUpdate(time: Long) {}
            }
        }
    }

    private class Touch(action: Int, x: Float, y: Float) : TouchEvent(action, x, y, 0L) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 0
        override val pointerCount2 = 1
        override val actionIndex2 = 1
    }

    private fun interactive(name: String, x: Float, hit: Rect2?) = DisplayObjectContainer().also {
        it.name = name
        it.x = x
        it.hitRect = hit
        it.isInteractive = true
    }

    @Test
    fun eachFrameHandsItsDeltaToTheTickerWhileTheLandscapePlays() {
        val renderer = FrameRenderer()
        // LandscapeContext.setSuspended passes its play state here; frames carry their delta while it is set.
        renderer.ticker.setPlaying(true)
        val deltas = ArrayList<Long>()
        renderer.ticker.onTick.add { deltas.add(it) }
        renderer.tick()
        Thread.sleep(30)
        renderer.tick()
        assertEquals(0L, deltas[0])
        assertTrue(deltas[1] >= 30)
        assertEquals(deltas[1], renderer.ticker.deltaMs)
        renderer.ticker.setPlaying(false)
        renderer.tick()
        assertEquals(0L, renderer.ticker.deltaMs)
        assertEquals(3, deltas.size)
    }

    @Test
    fun addingMovesAChildFromItsOldParentAndRemovingDetachesIt() {
        val a = DisplayObjectContainer()
        val b = DisplayObjectContainer()
        val child = named("c")
        var added = 0
        var removed = 0
        child.onAdded.add { added++ }
        child.onRemoved.add { removed++ }
        a.addChild(named("first"))
        a.addChild(child)
        b.addChild(child)
        assertEquals(1, a.getChildCount())
        assertSame(b, child.parent)
        assertSame(child, b.getChildByName("c"))
        assertNull(a.getChildByNameOrNull("c"))
        assertEquals(2, added)
        assertEquals(1, removed)

        b.addChildAt(named("under"), 0)
        assertEquals(listOf("under", "c"), b.children.map { it.name })
        // Adding a child again moves it to the top.
        b.addChild(b.children[0])
        assertEquals(listOf("c", "under"), b.children.map { it.name })
        child.removeFromParent()
        assertNull(child.parent)
        assertEquals(2, removed)
    }

    @Test
    fun worldTransformFollowsTheParentChain() {
        val root = DisplayObjectContainer()
        val mid = DisplayObjectContainer()
        val leaf = DisplayObject()
        root.addChild(mid)
        mid.addChild(leaf)
        mid.x = 100f
        mid.scale = 2f
        leaf.x = 10f
        leaf.y = 5f
        val g = leaf.localToGlobal(Point2(1f, 1f))
        assertEquals(122f, g.x, 1e-4f)
        assertEquals(12f, g.y, 1e-4f)
        // A change high in the tree reaches the leaf's cached matrix. The root itself stands for
        // the stage and keeps the identity.
        mid.y = 50f
        root.y = 1000f
        assertEquals(62f, leaf.localToGlobal(Point2(1f, 1f)).y, 1e-4f)
        val back = leaf.globalToLocal(Point2(122f, 62f))
        assertEquals(1f, back.x, 1e-4f)
        assertEquals(1f, back.y, 1e-4f)

        mid.rotation = (Math.PI / 2).toFloat()
        val r = leaf.localToGlobal(Point2(0f, 0f))
        assertEquals(90f, r.x, 1e-3f)
        assertEquals(70f, r.y, 1e-3f)
    }

    @Test
    fun aPointComesBackThroughTwoEighthTurns() {
        // Two eighth turns make a quarter turn whose matrix starts with an exact 0.
        val root = DisplayObjectContainer()
        val mid = DisplayObjectContainer()
        val leaf = DisplayObject()
        root.addChild(mid)
        mid.addChild(leaf)
        mid.rotation = (Math.PI / 4).toFloat()
        leaf.rotation = (Math.PI / 4).toFloat()
        leaf.x = 10f
        val back = leaf.globalToLocal(leaf.localToGlobal(Point2(3f, 4f)))
        assertEquals(3f, back.x, 1e-3f)
        assertEquals(4f, back.y, 1e-3f)
    }

    @Test
    fun boundsOfARotatedRectCoverAllItsCorners() {
        val root = DisplayObjectContainer()
        val box = DisplayObjectContainer()
        root.addChild(box)
        box.rotation = (Math.PI / 4).toFloat()
        val b = box.rectLocalToGlobal(Rect2(0f, 0f, 10f, 10f))
        val d = 10f * Math.sqrt(2.0).toFloat()
        assertEquals(-d / 2, b.x, 1e-4f)
        assertEquals(d, b.width, 1e-4f)
        assertEquals(d, b.height, 1e-4f)

        // Clipping intersects with the parent's clip in world space.
        val clipper = DisplayObjectContainer()
        root.addChild(clipper)
        clipper.addChild(box)
        clipper.clipRect = Rect2(0f, 0f, 5f, 100f)
        box.rotation = 0f
        box.clipRect = Rect2(2f, 2f, 10f, 10f)
        val clip = box.worldClipRect
        assertEquals(2f, clip.x, 0f)
        assertEquals(3f, clip.width, 0f)
    }

    @Test
    fun hitTestsUseTheHitRectInLocalSpaceAndSkipHiddenObjects() {
        val root = DisplayObjectContainer()
        val button = DisplayObject()
        root.addChild(button)
        button.x = 100f
        button.scale = 2f
        button.hitRect = Rect2(0f, 0f, 10f, 10f)
        assertTrue(button.globalHitTest(119f, 19f))
        assertFalse(button.globalHitTest(121f, 5f))
        assertFalse(DisplayObject().globalHitTest(0f, 0f))
        button.isVisible = false
        assertFalse(button.globalHitTest(110f, 5f))
        // Visibility and alpha of the world come from the parents.
        button.isVisible = true
        root.isVisible = false
        assertFalse(button.isWorldVisible)
        root.isVisible = true
        root.alpha = 0.5f
        button.alpha = 0.5f
        assertEquals(0.25f, button.worldAlpha, 1e-6f)
    }

    @Test
    fun disposingAContainerDisposesItsChildrenAndLeavesTheParent() {
        val root = DisplayObjectContainer()
        val box = DisplayObjectContainer()
        val leaf = DisplayObject()
        root.addChild(box)
        box.addChild(leaf)
        box.dispose()
        assertTrue(leaf.isDisposed)
        assertEquals(0, box.getChildCount())
        assertEquals(0, root.getChildCount())
    }

    @Test
    fun touchesGoToTheTopmostHitObjectThenBubbleWhileConsumedAndMakeATap() {
        val stage = Stage()
        val panel = interactive("panel", 0f, null)
        val under = interactive("under", 0f, Rect2(0f, 0f, 50f, 50f))
        val top = interactive("top", 20f, Rect2(0f, 0f, 10f, 10f))
        stage.addChild(panel)
        panel.addChild(under)
        panel.addChild(top)
        assertSame(stage, top.stage)

        val log = mutableListOf<String>()
        panel.onMotion.add { log.add("panel ${it.action}") }
        under.onMotion.add { log.add("under ${it.action}") }
        var taps = 0
        TapListener().attach(top, object : TapListener.TapHandler() {
            override fun onTap(e: TouchEvent) {
                taps++
            }
        })

        stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, 25f, 5f), 0L)
        // The top button took the press and consumed it, so it bubbled to the panel; "under" is
        // not an ancestor and hears nothing.
        assertEquals(listOf("panel 0"), log)
        // Later actions go to the pressed object even off its hit rect. The tap leaves the up
        // unconsumed, so it stops there.
        stage.dispatchRsEvent(Touch(TouchEvent.ACTION_UP, 40f, 40f), 0L)
        assertEquals(1, taps)
        assertEquals(listOf("panel 0"), log)

        log.clear()
        stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, 5f, 5f), 0L)
        assertEquals(listOf("under 0"), log)
        // A hidden object is skipped by the hit test.
        under.isVisible = false
        assertNull(stage.updater.hitTest(5f, 5f))
        under.isVisible = true
        assertSame(under, stage.updater.hitTest(5f, 5f))
    }

    @Test
    fun boundsOfAContainerCoverItsVisibleChildrenInItsOwnSpace() {
        val box = DisplayObjectContainer()
        val a = Quad()
        a.setSize(10f, 20f)
        a.x = 5f
        val b = Quad()
        b.setSize(10f, 10f)
        b.x = 30f
        b.y = -4f
        b.scale = 2f
        box.addChild(a)
        box.addChild(b)
        val r = DisplayUtils.getBounds(box)
        assertEquals(5f, r.x, 1e-4f)
        assertEquals(-4f, r.y, 1e-4f)
        assertEquals(45f, r.width, 1e-4f)
        assertEquals(24f, r.height, 1e-4f)
        b.isVisible = false
        assertEquals(10f, DisplayUtils.getWidth(box), 1e-4f)
    }

    /** D-pad navigation: a platform arrow key reaches the focus manager as its key code, with the down action. */
    @Test
    fun aNativeArrowKeyDownMovesTheFocusAndItsUpDoesNot() {
        val focus = Stage().ui.focusManager
        fun key(action: Int, code: Int, meta: Int = 0) = NativeKeyEvent(KeyEvent(0L, 0L, action, code, 0, meta), 0L)
        val shiftLeft = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON)
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, shiftLeft.keyCode)
        assertEquals(KeyEvent.ACTION_DOWN, shiftLeft.action)
        // TimeBar steps an hour instead of half an hour when a modifier is held.
        assertTrue(shiftLeft.modifiers and KeyEvent.META_SHIFT_ON != 0)
        assertTrue(focus.onKeyEvent(shiftLeft))
        assertFalse(focus.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)))
        assertFalse(focus.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }

    /** The wind sock's smoke: copies of the sock drift downwind and fade, about particleCount at once. */
    @Test
    fun aClipEmitterKeepsItsCountOfFadingCopiesAlongTheClipWhileShown() {
        val texture = MpTexture(Renderer().textureManager, 0).also { it.textureManager.register(it) }
        val sock = FrameSequenceTexture(Array(2) { PointResolver(texture, Rect2(it * 10f, 0f, 10f, 2f)) })
        sock.rotation = (Math.PI / 2).toFloat()
        val parent = DisplayObjectContainer()
        parent.addChild(sock)
        val emitter = ClipEmitter(sock)
        assertSame(emitter, parent.getChildAt(0))
        emitter.particleCount = 10
        repeat(30) { emitter.step(100f) }
        assertEquals(10, emitter.children.size)
        // Pointing down, the copies move down from the sock's origin and fade as they go.
        val oldest = emitter.children.maxBy { it.y }
        assertEquals(0f, oldest.x, 1e-3f)
        assertTrue(oldest.y > 5f && oldest.alpha < 0.1f)
        emitter.isVisible = false
        emitter.step(1000f)
        assertEquals(0, emitter.children.size)
        emitter.dispose()
        assertEquals(listOf<DisplayObject>(sock), parent.children)
    }

    /** The football game's panels: a task slides its part in from the left as it fades in, and back out, left hidden in place. */
    @Test
    fun aDisplayObjectTaskSlidesAndFadesItsPartInAndOutReportingEachEnd() {
        val gl = GlThreadController(GLSurfaceView(RuntimeEnvironment.getApplication()))
        val box = Quad().also { it.setSize(40f, 10f); it.x = 100f }
        val screen = DisplayObjectContainer().also { it.addChild(box) }
        val task = DisplayObjectTask(box)
        task.setDirection(1)
        var ends = 0
        task.finishedEvent.add { ends++ }
        task.attach(screen)
        fun play() = repeat(100) {
            if (task.isFinished) return@repeat
            Thread.sleep(10)
            gl.tick()
        }
        try {
            task.setState(Task.SHOW)
            task.update()
            assertEquals(0f, box.alpha, 1e-4f)
            assertEquals(60f, box.x, 1e-4f)
            play()
            assertTrue(task.isFinished)
            assertEquals(1f, box.alpha, 1e-4f)
            assertEquals(100f, box.x, 1e-4f)
            task.setState(Task.HIDE)
            task.update()
            play()
            assertEquals(2, ends)
            assertFalse(box.isVisible)
            assertEquals(60f, box.x, 1e-4f)
            assertSame(screen, box.parent)
        } finally {
            gl.dispose()
        }
    }

    /** The RsButton style gives a button the small font, not the medium one of the shared layout. */
    @Test
    fun anRsButtonGetsTheSmallFont() {
        val stage = Stage()
        val regions = listOf("reserved", "round-rect").map { name ->
            object : FbResource {
                override fun name() = name
                override fun width() = "40"
                override fun getUrl() = "40"
                override fun getPath() = "0"
                override fun getHash() = "0"
                override fun getFormat() = ""
                override fun getSize() = ""
            }
        }
        stage.textStyle = UiAtlas(MpTexture(stage.renderer.textureManager, 0).also { it.textureManager.register(it) }, object : FbAtlas(Any()) {
            override fun getSubTexture(index: Int) = regions[index]
            override val subTextureCount = regions.size
        }, 0)
        val skin = RsUiSkin(stage.ui)
        val button = ButtonWidget()
        skin.applyInitializer(button)
        assertSame(skin.smallFontStyle, button.fontStyle)
    }

    /** A shape placed inside the screen is drawn, though its hit rect makes it a culling candidate. */
    @Test
    fun aPlacedShapeInsideTheScreenIsDrawn() {
        val renderer = FrameRenderer().also { it.resize(150, 150); it.viewport = Rect2() }
        var drawn = 0
        val shape = object : GlDisplayObject() {
            override fun doInit() {}
            override fun doRender(transform: FloatArray) { drawn++ }
        }
        shape.x = 100f
        shape.hitRect = Rect2(0f, 0f, 40f, 40f)
        DisplayObjectContainer().addChild(shape)
        renderer.renderBatch.renderItem(shape)
        assertEquals(1, drawn)
    }

    /** A character's body: deselecting its armature while no animation plays leaves none active. */
    @Test
    fun deselectingAStoppedArmatureLeavesNoneActive() {
        val controller = bodyController()
        controller.selectArmature("Front")
        controller.selectArmature(null)
        assertNull(controller.activeArmature)
    }

    /** A body told to play before any armature is selected is stopped as simply as any other. */
    @Test
    fun stoppingABodyThatPlayedBeforeItHadAnArmatureStopsIt() {
        val controller = bodyController()
        controller.play()
        controller.stop()
        controller.selectArmature("Front")
        assertFalse(controller.requireActiveArmature().animation.isPlaying())
    }

    /** A character's body whose armatures hold no animations. */
    private fun bodyController() = object : ArmatureController(DisplayObjectContainer()) {
        override fun createArmature(name: String) = Armature(DisplayObjectContainer()).also {
            it.name = name
            it.animation.setAnimationDataList(arrayListOf())
        }
    }
}
