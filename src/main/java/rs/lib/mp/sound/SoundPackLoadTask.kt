package rs.lib.mp.sound

import rs.core.file.DirectoryPath
import rs.core.task.CompositeTask

/**
 * Loads the loops of an unpacked sound pack (files in [dir], sounds of [pool]). A loop that fails
 * to load is left out: the task succeeds and [sounds] holds the loops that loaded.
 */
open class SoundPackLoadTask(val pool: SoundManagerBase, val dir: DirectoryPath, loops: Array<LoopSound>) : CompositeTask() {
    private val all = loops.toList()

    val sounds: List<LoopSound> get() = all.filter { it.sound.isLoaded }

    init {
        name = "SoundPackLoadTask"
        for (loop in all) add(loop.sound.loadTask, true)
    }
}
