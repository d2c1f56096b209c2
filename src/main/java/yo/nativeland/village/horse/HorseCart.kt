/*
 * Runs a scene in which the horse pulls a cart, or a sleigh in winter, with grandpa riding on it
 * across the road. onEnterHook places the horse off view and gives it a continuous go command, and
 * it starts the cart skeleton loading. When loading completes, setupCart hides the standalone
 * grandpa and horse and attaches their skeletons to the cart's slots. Each tick moves the cart
 * with the horse and keeps its animation in step. The scene ends when the horse walks out of view
 * or grandpa's release callback calls finish; doFinish then detaches both, sets grandpa wandering
 * and disposes the cart. prepare2 sets winter, which picks the skeleton and the sound, so it must
 * run before onEnterHook.
 */
package yo.nativeland.village.horse

import kotlin.random.Random
import rs.core.AngleUtil
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaWander
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.tractor.TractorScript

class HorseCart : HorseBase() {
  /**
   * Assigned in onEnterHook; doTick and doFinish read it, so neither may run before entry.
   */
  private lateinit var cart: SkeletonActor
  private val grandpa: GrandpaActor
    get() = villageArena.grandpa
  /**
   * Created only outside winter; while it is null, the ?. calls skip all sound work.
   */
  private var cartSound: Sound? = null
  private var winter = false

  /**
   * The scale passed is -scale × grandpa.scale / cart scale: for scale 0.75, grandpa 0.4 and cart
   * 0.5 that gives -0.6.
   */
  private fun attachGrandpa(skeleton: SkeletonActor, x: Float, y: Float, scale: Float) {
    skeleton.spineObject
      .attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -scale * grandpa.scale / skeleton.scale, 180f, 0f, 0f, x, y, 0f, true, grandpa.spineObject)
  }

  /**
   * The standalone horse is hidden while its skeleton is drawn on the cart; detachHorse shows it
   * again.
   */
  private fun attachHorse(skeleton: SkeletonActor) {
    getHorse().isVisible = false
    skeleton.spineObject
      .attachSkeletonToSlot("horse", "horse", 0f, getHorse().scale / skeleton.scale, 0f, 0f, 0f, 0f, 0f, 0f, true, getHorse().spineObject)
  }

  private fun detachGrandpa(skeleton: SkeletonActor) {
    skeleton.spineObject.removeSkeletonFromSlot("Grandpa")
  }

  private fun detachHorse(skeleton: SkeletonActor) {
    skeleton.spineObject.removeSkeletonFromSlot("horse")
    getHorse().isVisible = true
  }

  /** Set when the horse walked out of view, which ends the scene; doFinish then hands its exit on. */
  private var exited = false

  override fun onAiEnd() {
    // Set before super.onAiEnd, so it is already true for anything the base class runs from there.
    exited = true
    super.onAiEnd()
  }

  /** Every end of the scene (the horse out of view, or grandpa released) takes the cart apart. */
  override fun doFinish() {
    super.doFinish()
    val cart = this.cart
    grandpa.script?.finish()
    // The callback runs only when a release is pending.
    if (grandpa.isReleasePending) {
      grandpa.invokeReleaseCallback()
    }
    // The wander is rescheduled before it runs, so grandpa resumes his idle routine once he is off
    // the cart.
    val idleActivity = GrandpaWander()
    idleActivity.reschedule()
    grandpa.runScript(idleActivity)
    // Both riders are detached and made visible before the cart is disposed.
    detachGrandpa(cart)
    grandpa.isVisible = true
    detachHorse(cart)
    cart.dispose()
    // Undoes the zOffset of 200 set in onEnterHook, and the 700-wide bounds set in setupCart.
    getHorse().zOffset = 0f
    getHorse().bounds.copyFrom(getHorse().computeBounds())
    // Only the out-of-view ending reports the exit; a release ending does not.
    if (exited) {
      getHorse().exited()
    }
    if (!winter) {
      cartSound?.dispose()
    }
  }

  override fun doPlay(play: Boolean) {
    if (isStarted) {
      // Only after start does the sound's play flag follow play.
      updateCartSound()
    }
  }

  companion object {
    /**
     * Runs as the cart's load callback, so the skeleton is ready. Outside winter, one of three
     * skins is picked at random.
     */
    private fun setupCart(horseCart: HorseCart, cart: SkeletonActor) {
      cart.setBoundsAnimation("default")
      cart.bounds.copyFrom(cart.computeBounds())
      cart.isVisible = true
      if (horseCart.winter) {
        horseCart.attachGrandpa(cart, -200f, -500f, 0.75f)
      } else {
        cart.spineObject.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
        horseCart.attachGrandpa(cart, -150f, -500f, 1f)
      }
      horseCart.rootContainer.addChild(cart)
      // The shadow attachment takes the arena's background colour.
      cart.spineObject.setAttachmentColor("shadow", horseCart.arenaView.getBackgroundColor())
      cart.spineObject.setAnimation(0, "default", true)
      // Grandpa's own script is stopped and he is hidden, because his skeleton is now drawn on the
      // cart. His release callback ends the whole scene.
      horseCart.grandpa.script?.finish()
      horseCart.grandpa.playAnimation("sleigh/idle")
      horseCart.grandpa.isVisible = false
      horseCart.grandpa.setReleaseCallback { finishScene(horseCart) }
      horseCart.attachHorse(cart)
      // Widens the horse's bounds to cover the cart: 700 wide starting at -400, so from -400 to
      // 300.
      horseCart.getHorse().bounds.width = 700f
      horseCart.getHorse().bounds.x = -400f
    }

    private fun finishScene(horseCart: HorseCart) {
      horseCart.finish()
    }
  }

  override fun onEnterHook() {
    prepareSpawn()
    getHorse().zOffset = 200f
    cart = createCart()
    // Starts off view on the side opposite direction2. Without flag 1, worldX is shifted further
    // by trackLength against direction2's sign, e.g. sign 1 gives worldX − trackLength.
    actor.worldX = getHorse().getOffViewportWorldX(AngleUtil.flipDirection(direction2))
    if (!hasFlag(1)) {
      actor.worldX -= AngleUtil.directionSign(direction2) * TractorScript.trackLength
    }
    val goCommand = GoCommand()
    // Continuous, so the horse keeps going until it leaves view.
    goCommand.setContinuous(true)
    addCommand(goCommand)
    if (!winter) {
      // The sound starts at once; updateCartSound then matches its play flag to play.
      val sound = SoundFactory.create(landscapeContext.context.soundManager, "village/cart_loop.ogg")
      sound.start()
      cartSound = sound
      updateCartSound()
    }
  }

  override fun doTick(dt: Long) {
    super.doTick(dt)
    cart.direction = actor.direction
    cart.worldX = actor.worldX
    cart.worldY = actor.worldY
    // The cart's depth sits one below the horse's.
    cart.worldZ = actor.worldZ - 1
    cartSound?.let {
      arenaActor.sound.applyPanAndVolume(it)
    }
    // Copies the horse's track time to the cart's track 0, keeping both animations in step. This
    // is skipped while either has no current entry, e.g. before the cart has loaded.
    val entry1: SpineTrackEntry? = cart.spineObject.state.getCurrent(0)
    val entry2: SpineTrackEntry? = getHorse().trackEntries[0]
    if (entry2 != null && entry1 != null) {
      entry1.setTrackTime(entry2.trackTime)
    }
  }

  /**
   * Returns before loading finishes; setupCart completes the cart later.
   */
  fun createCart(): SkeletonActor {
    val skeletonName = if (winter) "sleigh" else "cart"
    val cart = ArenaActor(villageArena)
    cart.skeletonName = skeletonName
    cart.atlasFolder = skeletonName
    cart.setAtlasPages(arrayOf("$skeletonName.skel"))
    cart.setBoundsAnimation("default")
    cart.scale = actor.scale
    cart.loadAsync { setupCart(this@HorseCart, cart) }
    return cart
  }

  private fun updateCartSound() {
    cartSound?.play = play
  }

  fun prepare2() {
    // Winter holds only for the "winter" moment key. The horse goes to the road level and faces
    // direction 1 or 2 with equal chance.
    winter = momentKey == "winter"
    getHorse().level = VillageLevel.LevelId.ROAD
    getHorse().direction = if (Random.nextBoolean()) 1 else 2
  }
}
