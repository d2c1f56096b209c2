/*
 * Command that passes headCommand to the cattle's headActivity and interrupts any running child
 * script there, such as a graze. It then queues a WaitCommand for headCommand into state2 and
 * finishes at once.
 */
package yo.nativeland.village.cattle

import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.WaitCommand

class CattleHeadCommand(private val headCommand: Command) : Command() {
  val cattle: Cattle
    get() = state2.actor as Cattle

  override val name3: String get() {
    return  "head_command"
  }

  @Override
  override fun setup() {
    super.setup()
    cattle.headActivity.addCommand(headCommand)
    val script = cattle.headActivity.getChild()
    if (script != null) {
      if (script.isRunning) {
        script.interrupt()
      }
    }
    state2.addCommand(WaitCommand(headCommand))
    finish2()
  }
}
