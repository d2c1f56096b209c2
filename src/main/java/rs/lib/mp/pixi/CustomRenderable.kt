package rs.lib.mp.pixi

/** A display object that draws itself; the batch renderer hands it the renderer and draws nothing of its own. */
interface CustomRenderable {
    fun render(renderer: StageRenderer)
}
