package yo.nativeland.village.dog

import rs.core.random.RandomUtils
import rs.lib.mp.script.Script
import yo.nativeland.village.commands.SetAnimationFrameCommand
import yo.nativeland.village.commands.SetAttachmentCommand
import kotlin.random.Random

class DogDigBone : DogBase() {
    override fun getMixDuration(cur: String, next: String): Float {
        // Every blend in this scene is instant.
        return 0.0f
    }


    private fun finishDig(it: Script) {
        dog.mouthType = Dog.MouthType.BONE
        dog.bone = null
    }

    override fun onEnterHook() {
        // 20% of digs play only a lick or sniff variant. The mouth and the ground bone are left
        // unchanged.
        if (Random.nextFloat() < 0.2f) {

            addAndQueue(DogSoundAnimation(RandomUtils.requireRandomElement(arrayOf("scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff"))))
        } else {
            addAndQueue(DogSoundAnimation(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy"))
            addAndQueue(
                SetAnimationFrameCommand(
                    "idle/default"
                ).apply {
                    this.setThreaded(true)
                })
            addAndQueue(SetAttachmentCommand("mouth", "bone_1"))
            // Runs last: the bone moves from the ground into the mouth.
            addCallback(::finishDig)
        }
        commandQueue.processQueue()

    }

}
