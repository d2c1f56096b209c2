/*
 * Cat behaviour that waits to be petted by grandma. While it runs it listens for
 * interaction_response events. Each think step it broadcasts an interaction_request, and if an
 * answer of 1 arrives during that dispatch it wraps the returned script in a PetCatInteraction;
 * otherwise it yawns and waits. After 60 seconds it finishes once auto-completion allows.
 * attachToSlot and removeFromSlot move the cat's skeleton into and out of grandma's slot.
 */
package yo.nativeland.village.cat

import rs.core.time.TimeUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.interactions.PetCatInteraction

class CatGrandmaPet : CatBase("CatGrandmaPet"), EventDispatcher.Listener {
  private var interactionResult: Int = 0
  private var interactionData: ArenaScript? = null

  companion object {
    val restPosition = Point2(270f, 0f)
    private val attachOffset = Point2(135f, 90f)
  }

  private val grandma: Grandma
    get() = villageArena.grandma

  override fun doStart() {
    cat.lastActionTime = TimeUtil.now()
    eventDispatcher.addListener("interaction_response", this)
    super.doStart()
  }

  private fun requestInteraction(): Boolean {
    // Reset first so a result left over from an earlier response cannot count; the check below
    // only sees a response delivered during the dispatch call.
    interactionResult = 0
    eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this, flagMask))
    // 1 means a partner accepted the request and sent its script back
    if (interactionResult == 1) {
      aiInteraction = PetCatInteraction(this, checkNotNull(interactionData))
    }
    // Also true if aiInteraction was already set before this call.
    return aiInteraction != null
  }

  override fun doFinish() {
    eventDispatcher.removeListener("interaction_response", this)
    super.doFinish()
  }

  fun onInteractionResponse(event: EventDispatcher.Event) {
    landscapeView!!.renderer.threadController.checkThread()
    val type: String = event.type
    if ("interaction_response" == type) {
      interactionResult = event.delay
      interactionData = event.source
      return
    }
  }

  override fun onAiUpdate() {
    if (isAutoCompleting()) {
      finish()
    }
  }

  override fun onThinkStep() {
    if (elapsedSeconds >= 60) {
      if (isAutoCompleting()) {
        finish()
      }
    } else if (requestInteraction()) {
    } else {
      addPlayAnimation("idle/yawns_in_profile")
      scheduleWait()
    }
  }

  private fun scheduleWait() {
    // The delay is 1000 times a value from random.nextLong(2, 10), so the wait is a whole number
    // of seconds; a draw of 4 gives 4000 ms.
    addCommand(DelayCommand(1000 * random.nextLong(2, 10)))
  }

  override fun onEvent(event: Any) {
    onInteractionResponse(event as EventDispatcher.Event)
  }

  fun attachToSlot() {
    // The ratio converts the offsets into grandma's scale; with a scale of 0.5 the tail root is
    // (72.5, 59).
    val scale = actor!!.screenScale / grandma.screenScale
    val tailRoot = Point2((attachOffset.x + 10) * scale, (attachOffset.y + 28) * scale)
    grandma.spineObject!!.attachSkeletonToSlot("cat", "cat", 0f, -scale, 0f, 0f, 0f, tailRoot.x, tailRoot.y, 0f, true, arenaActor!!.spineObject!!)
    arenaActor!!.isVisible = false
  }

  fun removeFromSlot() {
    grandma.spineObject!!.removeSkeletonFromSlot("cat")
    arenaActor!!.isVisible = true
  }

  val isHidden: Boolean
    get() = !arenaActor!!.isVisible
}
