package rs.lib.mp.gl.ui

/** A debug button showing the renderer's frames per second and texture memory, refreshed each frame. */
class NanoMonitor : ButtonWidget() {
    override var styleClass: String? = "NanoMonitor"

    private val onFrame: () -> Unit = {
        val renderer = requireStage().renderer
        setLabelText("fps=${renderer.fps}, mem=${"%.1f".format(renderer.getUsedMemoryMb())}MB")
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().renderer.onFrameUpdate.add(onFrame)
    }

    override fun doStageRemoved() {
        requireStage().renderer.onFrameUpdate.remove(onFrame)
        super.doStageRemoved()
    }
}
