/*
 * Sets one attachment in a slot of the actor's spine object and finishes at once.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

class SetAttachmentCommand(private val slot: String, private val attachment: String) : Command() {

    override val name3: String get() {
        return "SetAttachment"
    }

    override fun setup() {
        this.state2.arenaActor.spineObject.setAttachment(this.slot, this.attachment)
        finish2()
    }
}
