package yo.nativeland.village.dog

import rs.core.AngleUtil
import rs.lib.mp.script.Script
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.commands.SetAttachmentCommand

class DogBoneEnd : DogBase() {

    override fun getMixDuration(cur: String, next: String): Float {
        // Every blend in this scene is instant.
        return 0.0f
    }


    private fun stepForward(it: Script) {
        dog.mouthType = Dog.MouthType.NONE
        // The bone is placed 40 units ahead in the facing direction, at ground height.
        dog.bone = Dog.BoneData(dog.worldX + AngleUtil.directionSign(dog.direction) * 40f, dog.getGroundZ())
    }

    override fun onEnterHook() {
        playPose(AnimalPose.STAND)
        addAndQueue(SetAttachmentCommand("mouth", ""))
        addAndQueue(DogSoundAnimation("scene/digs/bone_end"))
        addCallback(::stepForward)
        commandQueue.processQueue()
    }


}
