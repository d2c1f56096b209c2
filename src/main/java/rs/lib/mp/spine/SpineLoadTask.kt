package rs.lib.mp.spine

import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.task.CompositeTask
import rs.lib.mp.NativeHolder
import rs.lib.mp.file.FileBytesTask
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureLoader

/**
 * Loads a Spine skeleton from the zip at [zipUrl] ("assets://..." or a file): the skeleton files
 * [pages] in [folder], and the atlas `<dir>/<dir>.atlas` with its first page image, where dir is
 * [folder] unless [setTexturePath] names another. The atlas text and the skeleton files go to the
 * native library; [spineObject] holds the result. Without the native library (tests) the object is
 * still made, loaded for its own bookkeeping with skeleton handle -1. A native load answers the
 * skeleton's handle (negative and an error text on failure) and fills the skeleton, state and
 * state data handles.
 */
class SpineLoadTask(
    private val renderer: StageRenderer,
    private val manager: RsSpineManager,
    private val zipUrl: String,
    private val folder: String,
    private val pages: Array<String>,
) : CompositeTask() {
    var spineObject: SpineObject? = null
        private set

    private var texturePath: String? = null
    private lateinit var atlasTask: FileBytesTask
    private val skeletonTasks = ArrayList<FileBytesTask>()
    private var textureTask: MpBitmapTextureLoadTask? = null

    init {
        name = "SpineLoadTask, $zipUrl, $folder"
    }

    fun setTexturePath(value: String) {
        texturePath = value
    }

    private val textureDir: String get() = texturePath ?: folder

    override fun doInit() {
        atlasTask = FileTaskFactory.createReadTask("$zipUrl:$textureDir/$textureDir.atlas")
        atlasTask.onFinishCallbackFun = {
            val page = atlasTask.data?.decodeToString()?.lineSequence()?.map { it.trim() }?.firstOrNull { it.endsWith(".png") }
            if (atlasTask.isSuccess && page != null) {
                val task = TextureLoader.createBitmapTask(renderer, "$zipUrl:$textureDir/$page")
                textureTask = task
                add(task)
            }
        }
        add(atlasTask)
        for (page in pages) {
            val task = FileTaskFactory.createReadTask("$zipUrl:$folder/$page")
            skeletonTasks.add(task)
            add(task)
        }
    }

    /** A zip without the atlas or a skeleton file (or no zip) fails the load: a success has its object. */
    override fun done() {
        if (atlasTask.data == null || skeletonTasks.any { it.data == null }) {
            errorFinish(RsError("error", LocalizedStrings.translate("Error"), "SpineLoadTask: entries missing, $zipUrl:$folder"))
            return
        }
        val path = "$zipUrl:$folder/${pages.joinToString(",")}"
        val atlas = checkNotNull(atlasTask.data)
        val skeletons = skeletonTasks.map { checkNotNull(it.data) }
        val handles = LongArray(3)
        val error = arrayOfNulls<String>(1)
        val handle = try {
            NativeHolder.getNative().getSpineApi().loadSkeleton(
                renderer.hashCode(), manager.getAtlasHandle("$zipUrl:$textureDir"), path, error, atlas,
                skeletons.toTypedArray(), handles,
            )
        } catch (e: UnsatisfiedLinkError) {
            null
        }
        if (handle != null && handle < 0) {
            severe("SpineLoadTask: $path, ${error[0]}")
            textureTask?.texture?.dispose()
            errorFinish(RsError("error", LocalizedStrings.translate("Error"), "SpineLoadTask: $path, ${error[0]}"))
            return
        }
        spineObject = SpineObject(renderer, manager).apply { setLoaded(path, handle ?: -1, handles, textureTask?.texture) }
        super.done()
    }
}
