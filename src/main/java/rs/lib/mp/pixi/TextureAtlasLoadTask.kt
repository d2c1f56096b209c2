/*
 * Loads a texture atlas from two parts, a bitmap texture and an FbAtlas loaded by an FbLoadTask,
 * either from a path (optionally under a DPI folder) or from two resource locators. doInit puts
 * both loads into a child CompositeTask. When that child finishes without cancel or error,
 * finishListener adds a NoOpTask and posts finishOnGlThread to the renderer's thread controller.
 * That method builds the atlas texture through the overridable createTexture and then marks the
 * NoOpTask done. whenLoaded can build the same result directly from the two loaded parts.
 */
package rs.lib.mp.pixi

import rs.core.p
import rs.core.system.PathHolder
import rs.core.system.SystemInfo
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2.FinishCallback
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbLoadTask
import rs.lib.mp.fb.FbTaskFactory

open class TextureAtlasLoadTask : CompositeTask {
    /**
     * Passed to the bitmap task only when loading from locators.
     */
    private var cached = false

    var path: String? = null
        private set

    private var pngPath: String? = null

    private var textureOptions : MpTexture? = null
    private var frameRange: IntRange? = null

    private lateinit var mainTask: CompositeTask
    var atlasTexture: TextFormat? = null
        private set

    private lateinit var textureTask: MpBitmapTextureLoadTask

    private lateinit var binLoadTask: FbLoadTask

    /**
     * Runs when mainTask finishes; a cancelled or failed mainTask leaves atlasTexture null and
     * adds no further work.
     */
    private val finishListener = object : FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val mainTask = mainTask
            val mainTask1 = mainTask
            if (mainTask1.isCancelled) {
                return
            }
            val error = this@TextureAtlasLoadTask.mainTask.error
            if (error != null) {
                p("TextureAtlasLoadTask error=$error, path=$path")
                return
            }
            val glTask = NoOpTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            // The NoOpTask is added before posting, so this task holds an unfinished child until
            // finishOnGlThread calls done(); if that method returns early on cancel or dispose,
            // done() is not called.
            this@TextureAtlasLoadTask.add(glTask)
            renderer.threadController.postTask { finishOnGlThread(glTask) }
        }
    }

    private lateinit var renderer: StageRenderer

    private var pngResourceLocator: SystemInfo? = null

    private var binResourceLocator: SystemInfo? = null

    private var quality = 1

    /**
     * Index into DpiFolders.folders() for the folder inserted before the file name of path.
     * Default -1 leaves the path as it is.
     */
    @JvmField
    var dpiIndex = -1

    /**
     * Scale set on the loaded texture.
     */
    @JvmField
    var textureScale = 1f

    /**
     * Passed to the bitmap texture load task, -1 by default.
     */
    @JvmField
    var filterMode = -1

    private var extension = "png"

    constructor(renderer: StageRenderer, path: String, quality: Int) {
        this.renderer = renderer
        this.name = "TextureAtlasLoadTask, path=$path"
        this.quality = quality
        setPath(path)
    }

    constructor(renderer: StageRenderer, pngResourceLocator: SystemInfo, binResourceLocator: SystemInfo, quality: Int) {
        this.renderer = renderer
      this.pngResourceLocator = pngResourceLocator
      this.binResourceLocator = binResourceLocator
        this.quality = quality
    }

    /**
     * Runs on the renderer's thread; the nativeRoot of the bin task must be an FbAtlas, otherwise
     * the cast throws.
     */
    private fun finishOnGlThread(glTask: NoOpTask) {
        if (this.isCancelled) {
            return
        }
        if (isDisposed) {
            return
        }
        val atlas = binLoadTask.nativeRoot as FbAtlas
        atlasTexture = createAtlasTexture(atlas)
        glTask.done()
    }

  private fun createAtlasTexture(atlas: FbAtlas): TextFormat {
    val t = textureTask.requireTexture()
    t.scaleMode = dpiIndex
    t.scale = textureScale
    t.name = this.path
    // With no frameRange, 0 is passed as frameCount.
    val last = this.frameRange?.last ?: 0
    return createTexture(t, atlas, last)
  }

    /**
     * Both subtasks are lateinit and only created in doInit, so each is checked with isInitialized
     * before use. The atlas texture is disposed only after success, while the bitmap texture is
     * disposed whenever the texture task exists.
     */
    override fun doDispose() {
        if (this.isSuccess) {
            this.atlasTexture?.dispose()
        }
        if (this::textureTask.isInitialized) {
            if (!textureTask.isFinished) {
                textureTask.cancel()
            }

            textureTask.texture?.dispose()
        }

        if (this::binLoadTask.isInitialized && !binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            p("TextureAtlasLoadTask.doFinish(), path=$path, name=$name")
        }
    }

    override fun doInit() {
        this.pngPath = null
        var h: String? = this.path
        val pngLocator = this.pngResourceLocator
        val binLocator = this.binResourceLocator
        // With neither a path nor locators, nothing is added and the task has no children.
        if (h == null && pngLocator == null) {
            return
        }
        // A finished renderer cancels the load before any subtask is created.
        if (this.renderer.isFinished) {
            cancel()
            return
        }
        this.mainTask = CompositeTask().apply { name = "TextureAtlasLoadTask.mainTask" }

        // A DPI folder is inserted before the file name. With folders()[dpiIndex] =
        // "x", "a/b/c" becomes "a/b/x/c" and "atlas" becomes "x/atlas". This needs a path, so
        // checkNotNull throws in the locator case.
        if (dpiIndex != -1) {
            checkNotNull(h)
            var path: String? = null
            val sep = h.lastIndexOf("/")
            if (sep != -1) {
                path = h.substring(0, sep)
                h = h.substring(sep + 1)
            }
            h = DpiFolders.folders()[dpiIndex] + "/" + h
            if (path != null) {
                h = path + "/" + h
            }
        }

        if (h != null) {
            // Only the png extension yields a texture subtask; the bin subtask is created in this
            // branch either way.
            if ("png" == extension) {
                this.pngPath = h + ".png"
            }
            val pngPath = this.pngPath
            if (pngPath != null) {
                val textureTask = TextureLoader.createBitmapTask(renderer, PathHolder(pngPath))
                textureTask.quality = quality
                textureTask.filterMode = filterMode
                textureTask.textureOptions = textureOptions
                textureTask.frameRange = frameRange
                this.textureTask = textureTask
                this.mainTask.add(textureTask)
            }


            // The bin file shares the base name, e.g. "a/b/x/c.bin".
            val binPath = h + ".bin"
            val binLoadTask = FbTaskFactory.createTask(
                PathHolder(binPath),
                "FbTextureAtlas"
            )
            this.mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (pngLocator != null) {
            this.name = "TextureAtlasLoadTask, pngResourceId=$pngLocator"
            val textureTask = TextureLoader.createBitmapTask(renderer, pngLocator)
            textureTask.quality = quality
            textureTask.filterMode = filterMode
            textureTask.textureOptions = textureOptions
            textureTask.frameRange = frameRange
            textureTask.cached = cached
            this.textureTask = textureTask
            this.mainTask.add(textureTask)
            val binLoadTask = FbTaskFactory.createTask(checkNotNull(binLocator), "FbTextureAtlas")
            this.mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }

        this.mainTask.onFinishCallback = finishListener

      this.add(this.mainTask)
    }

  /**
   * Subclasses override this to return their own TextFormat subtype; frameCount comes from the
   * last value of frameRange.
   */
  protected open fun createTexture(t: MpTexture, atlas: FbAtlas, frameCount: Int): TextFormat {
    return TextFormat(t, atlas, frameCount)
  }

    interface Callback2 {
        fun onLoaded(atlasTexture: TextFormat?)
    }

    /**
     * Passes the atlas texture to the callback, building it from the loaded parts if the task
     * has not succeeded yet. Passes null if the atlas or the texture failed to load.
     */
    fun whenLoaded(callback: Callback2) {
        // Runs at once rather than on completion; binLoadTask and textureTask must already exist,
        // since reading the lateinit fields before doInit throws.
        val notifyCallback: (TextureAtlasLoadTask) -> Unit = lambda@{ tat: TextureAtlasLoadTask ->
            if (tat.isSuccess) {
                callback.onLoaded(tat.atlasTexture)
                return@lambda
            }
            val binLoadTask = binLoadTask
            if (!binLoadTask.isSuccess) {
                callback.onLoaded(null)
                return@lambda
            }
            val textureTask = textureTask
            if (!textureTask.isSuccess) {
                callback.onLoaded(null)
                return@lambda
            }
            val root = binLoadTask.nativeRoot
            atlasTexture = createAtlasTexture(root as FbAtlas)
            remove(binLoadTask)
            callback.onLoaded(tat.atlasTexture)
        }

        notifyCallback(this)
    }

    /**
     * Throws IllegalStateException while the atlas texture has not been built.
     */
    fun requireAtlasTexture(): TextFormat {
        return checkNotNull(atlasTexture)
    }

    /**
     * Also renames the task; the DPI folder is applied later in doInit, so the stored path stays
     * without it.
     */
    fun setPath(h: String) {
      this.path = h
      this.name = "TextureAtlasLoadTask, path=$h"
    }

    fun setCached(value: Boolean) {
        cached = value

    }

    companion object
}
