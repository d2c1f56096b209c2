/*
 * Loads one PoolSound into the shared SoundPool and finishes when the pool reports completion for
 * that sound's id. doStart resolves the path, subscribes to the pool's load events, starts the
 * load, and stores the returned id on the sound and in the pool's registry. onSoundLoaded then
 * finishes with success or an error, and doFinish unsubscribes and hands the result back to the
 * sound.
 */
package rs.lib.android.sound

import android.content.res.AssetFileDescriptor
import rs.core.App
import rs.core.Platform
import rs.core.RsError
import rs.core.file.UrlNameUtils
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.task.TaskEvent
import rs.lib.mp.sound.BaseSound
import java.io.FileNotFoundException

class PoolLoadTask(private val pool: SoundPoolManager, private val sound: PoolSound, private val path: String)
    : BaseSound() {

    private fun onSoundLoaded(e: AndroidSoundLoadEvent) {

        App.threadController.checkThread()

        // Every pending load shares the pool's load events, so events for other sample ids are
        // ignored.
        if (sound.soundId != e.soundId) return

        // A nonzero status is an error, reported as status=N.
        if (e.status != 0) {
            val message = "status=" + e.status
            errorFinish(RsError("error", LocalizedStrings.translate("Error"), message))
            return
        }

        done()
    }

    override fun doFinish(e: TaskEvent) {
        pool.loadEvents.unsubscribe(::onSoundLoaded)
        sound.onSoundLoaded(this)
    }

    override fun doStart() {
        var url = path
        // A path with no extension gets .mp3, so click becomes click.mp3; relative paths are then
        // opened under the manager's assetsPath.
        if (UrlNameUtils.findExtension(url) == null) {
            url += ".mp3"
        }
        var isAssetUrl = !url.contains("://") && !url.startsWith("/")
        if (!isAssetUrl && url.startsWith("assets://")) {
            url = url.substring("assets://".length)
            isAssetUrl = true
        }
        val soundId: Int
        // Subscribing before load means no completion event is missed; an event is matched only
        // after soundId has been stored below.
        pool.loadEvents.subscribe(::onSoundLoaded)
        if (isAssetUrl) {
            val assetMan = Platform.getAppContext().assets
            val afd: AssetFileDescriptor
            try {
                afd = assetMan.openFd(pool.manager.assetsPath + "/" + url)
                soundId = afd.use { pool.soundPool.load(it, 1) }
            } catch (e: FileNotFoundException) {
                val error = RsError("error", LocalizedStrings.translate("Error"), "status=" + e.message)
                severe("Sound load error, path=$path")
                errorFinish(error)
                return
            }
        } else {
            soundId = pool.soundPool.load(url, 1)
        }
        sound.soundId = soundId
        pool.registerLoadedSound(sound, sound.soundId, path)
        // Completion must arrive later through onSoundLoaded, never during this method.
        check(!isFinished) { "Finished too early unexpectedly" }
    }

}
