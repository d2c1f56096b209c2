/*
 * Loads and owns the shared sky and landscape textures. The lazy repoTask is built on first read
 * as one CompositeTask. It holds a sky atlas, two sprite-tree loads and six single-texture
 * holders, and each child is also kept in its own lateinit field for later use. disposeAll
 * releases the textures and holders, then the composite itself.
 */
package yo.lib.mp.gl.core

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureHolder
import rs.lib.mp.pixi.TextureLoader

class CoreTextureRepo(private val renderer: StageRenderer) {

    /**
     * These fields are assigned only while repoTask is built, so reading one before repoTask
     * throws UninitializedPropertyAccessException.
     */
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var landscapeShareTask: SpriteTreeLoadTask
    lateinit var aircraftsTask: SpriteTreeLoadTask
    lateinit var overcastTextureTask: TextureHolder
    lateinit var starTextureTask: TextureHolder
    lateinit var waveTextureTask: TextureHolder
    lateinit var rainTextureTask: TextureHolder
    lateinit var snowTextureTask: TextureHolder
    lateinit var rainbowTextureTask: TextureHolder
    /**
     * Kotlin's lazy builds this once, even when several threads read it first.
     */
    val repoTask: CompositeTask by lazy {
        createTextureRepo()
    }

    /**
     * Each child is added to m before being stored in its field, so the composite and the fields
     * refer to the same tasks.
     */
    private fun createTextureRepo(): CompositeTask {
        val m = CompositeTask().also {
            it.name = "YCoreTextureRepo"
        }

        // The path joins to "landscape/sky/sky"; the trailing 4 is passed unchanged to the load
        // task.
        val skyAtlasTask = TextureAtlasLoadTask(renderer, "landscape/sky" + "/" + "sky", 4)
        m.add(skyAtlasTask)
        this.skyAtlasTask = skyAtlasTask

        val landscapeShareTask =
            SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/" + "landscape_share", 4)
        m.add(landscapeShareTask)
        this.landscapeShareTask = landscapeShareTask

        val aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/" + "aircrafts", 4)
        m.add(aircraftsTask)
        this.aircraftsTask = aircraftsTask

        val overcastTextureTask = TextureLoader.createTexture(renderer, "landscape/sky" + "/" + "oc1.png")
        // Priorities vary per holder: 34 here, 2 for star, rain and snow, and 4 for wave and
        // rainbow.
        overcastTextureTask.priority = 34
        m.add(overcastTextureTask)
        this.overcastTextureTask = overcastTextureTask

        val starTextureTask = TextureLoader.createTexture(renderer, "landscape/sky" + "/" + "star.png")
        starTextureTask.priority = 2
        m.add(starTextureTask)
        this.starTextureTask = starTextureTask

        val waveTextureTask = TextureLoader.createTexture(renderer, "landscape/share" + "/" + "wave.png")
        waveTextureTask.priority = 4
        m.add(waveTextureTask)
        this.waveTextureTask = waveTextureTask

        val rainTextureTask = TextureLoader.createTexture(renderer, "landscape/sky" + "/" + "rain.png")
        rainTextureTask.priority = 2
        m.add(rainTextureTask)
        this.rainTextureTask = rainTextureTask

        val snowTextureTask = TextureLoader.createTexture(renderer, "landscape/sky" + "/" + "snow.png")
        snowTextureTask.priority = 2
        m.add(snowTextureTask)
        this.snowTextureTask = snowTextureTask

        val rainbowTextureTask =
            TextureLoader.createTexture(renderer, "landscape/sky" + "/" + "rainbow_gradient.png")
        rainbowTextureTask.priority = 4
        m.add(rainbowTextureTask)
        this.rainbowTextureTask = rainbowTextureTask
        return m
    }

    fun disposeAll() {
        // Reading repoTask here creates the repo if it was never built. After a failed load
        // the children that did load are still released here.
        repoTask
        // Atlas and sprite-tree tasks are disposed directly, without the separate texture dispose
        // that the holders get.
        skyAtlasTask.dispose()
        // Each texture is disposed before its holder. A holder whose load failed may have no
        // texture.
        overcastTextureTask.texture?.dispose()
        overcastTextureTask.dispose()
        starTextureTask.texture?.dispose()
        starTextureTask.dispose()
        waveTextureTask.texture?.dispose()
        waveTextureTask.dispose()
        rainTextureTask.texture?.dispose()
        rainTextureTask.dispose()
        snowTextureTask.texture?.dispose()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.texture?.dispose()
        rainbowTextureTask.dispose()
        // The composite goes last, after every child has been disposed on its own.
        repoTask.dispose()
    }
}
