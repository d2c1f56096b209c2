/*
 * Plays the dog eating a sausage: it stands, clears its mouth attachment and plays the eating
 * animation, then a callback clears mouthType.
 */
package yo.nativeland.village.dog

import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.commands.SetAttachmentCommand

class DogEatSausage: DogBase() {

    /**
     * A zero mix duration switches between these animations without blending.
     */
    override fun getMixDuration(cur: String, next: String) = 0f

    /**
     * Clearing mouthType here as well covers a finish that comes before the queued callback runs.
     */
    protected override fun doFinish() {
        dog.mouthType = Dog.MouthType.NONE
    }

    protected override fun doStart() {
        playPose(AnimalPose.STAND)
        addCommand(SetAttachmentCommand("mouth", ""))
        addPlayAnimation("grandpa/eat/eat_one_sosiska")
        enqueueCallback {
            dog.mouthType = Dog.MouthType.NONE
        }
        commandQueue.processQueue()
    }

    companion object {

    }
}
