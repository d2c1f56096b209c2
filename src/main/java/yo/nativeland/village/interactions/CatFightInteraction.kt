/*
 * Stages a fight between two cats. Two looping arena activities bring the cats to spots 76 units
 * apart, facing each other, and once both cats hold the fight tag the first cat's script attaches
 * this interaction as its AI. The two think methods then alternate through a shared counter. Each
 * turn queues the animation for the current phase, which advance steps from IDLE through START,
 * LOOP and FINAL to END, drawing the outcome at LOOP. At END each cat is placed by outcome and
 * either idles or runs to the exit before leaving AI. The second cat stays hidden from onStart
 * until then.
 */
package yo.nativeland.village.interactions

import rs.core.AngleUtil
import rs.core.random.WeightedRandom
import rs.lib.mp.script.Script
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.ExitArenaActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatBase
import yo.nativeland.village.cat.sit.CatSitActor
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.commands.GoCommand

class CatFightInteraction(cat1: Cat, cat2: Cat) : TwoActorInteraction(cat1, cat2) {
   /**
    * Activity name that both spot scripts check on both cats before the fight can start.
    */
   val tag: String = "cat_fight"

   val fighterCat: Cat = cat1

   val partnerCat: Cat = cat2

   /**
    * Changed only by advance; END is terminal, since any further advance keeps it there.
    */
   private var phase: FightPhase = FightPhase.IDLE

   var facing: Int = cat1.direction
      private set

   lateinit var soundFight: Sound

   /**
    * Outcome animation; it stays the orange win until advance leaves LOOP, and at END it also
    * picks the positions and exits of both cats.
    */
   private var winScene: String = "scene/cats_fight/win_orange"

   /**
    * Captured from the first cat at construction and used as the origin for both spots and every
    * END placement.
    */
   var startX: Float = cat1.worldX
      private set

   val location
      get() = fighterCat.level

   override fun doFinish() {
      this.soundFight.stop()
   }

   override fun onStart() {
      // The second cat stays hidden while the shared fight animations play and is shown again by
      // thinkingB at END.
      this.partnerCat.isVisible = false
      this.soundFight = this.villageModel.soundManager.getSound("village/cat_fight.ogg")
      this.soundFight.play()
   }

   override fun thinkingA(s: ArenaScript) {
      // Runs only on odd counter values and bumps the counter, so the next turn goes to thinkingB;
      // the two methods strictly alternate.
      if (this.counter % 2 != 0) {
         updateCounter(counter + 1)
         if (this.phase == FightPhase.START) {
            s.arenaActor.sound.playLoadedSound(this.soundFight, volume = 0.5F)
            s.addCommand(SimpleAnimationCommand("scene/cats_fight/start"))
         } else if (this.phase == FightPhase.LOOP) {
            s.addCommand(SimpleAnimationCommand("scene/cats_fight/loop"))
         } else if (this.phase == FightPhase.FINAL) {
            s.addCommand(SimpleAnimationCommand(this.winScene))
         } else if (this.phase == FightPhase.END) {
            // Orange win: the first cat stays at its spot and goes straight to idle and out of AI;
            // a black win or a draw sends it running off instead.
            if (this.winScene != "scene/cats_fight/win_black" && this.winScene != "scene/cats_fight/win_draw") {
               this.fighterCat.pose = AnimalPose.STAND
               this.fighterCat.playAnimation(0, "idle/default")
               s.arenaActor.resetActivity()
               s.extractAI()
            } else {
               this.fighterCat.direction = AngleUtil.reverseDirection(this.fighterCat.direction)
               // The cat is turned and placed along its new heading: with startX 1000 and a
               // reversed direction whose sign is -1, a black win puts it at 600 and a draw at
               // 828.
               val distance: Float = if (this.winScene == "scene/cats_fight/win_black") 400.0F else 172.0F
               this.fighterCat.worldX = this.startX + AngleUtil.directionSign(this.fighterCat.direction) * distance
               this.fighterCat.directionLocked = false
               this.fighterCat.pose = AnimalPose.STAND
               val goTarget: GoTargetAnimal = GoTargetAnimal(ExitArenaActivity(this.fighterCat))
               goTarget.setMoveType("run")
               s.addScript(goTarget)
               s.enqueueCallback {
                  s.arenaActor.resetActivity()
                  s.extractAI()
               }
            }
         }
      }
   }

   override fun thinkingB(s: ArenaScript) {
      // Even counter values only; before END this turn does nothing but pass the turn back to
      // thinkingA.
      if (this.counter % 2 == 0) {
         updateCounter(counter + 1)
         if (this.phase == FightPhase.END) {
            this.partnerCat.isVisible = true
            this.partnerCat.directionLocked = false
            // Black win: the second cat keeps its own direction and is placed 120 from startX
            // along it.
            if (this.winScene == "scene/cats_fight/win_black") {
               this.partnerCat.pose = AnimalPose.STAND
               this.partnerCat.worldX = this.startX + AngleUtil.directionSign(this.partnerCat.direction) * 120.0F
               val goTarget: GoTargetAnimal = GoTargetAnimal(ExitArenaActivity(this.partnerCat))
               goTarget.setMoveType("run")
               s.addScript(goTarget)
            } else {
               // An orange win sends the second cat the way the first cat faces and places it 239
               // away; a draw sends it the opposite way and places it 235 away.
               this.partnerCat.direction = if (this.winScene == "scene/cats_fight/win_orange") this.fighterCat.direction else AngleUtil.reverseDirection(this.fighterCat.direction)
               val distance: Float = if (this.winScene == "scene/cats_fight/win_orange") 239.0F else 235.0F
               this.partnerCat.worldX = this.startX + AngleUtil.directionSign(this.partnerCat.direction) * distance
               val goTarget: GoTargetAnimal = GoTargetAnimal(ExitArenaActivity(this.partnerCat))
               goTarget.setMoveType("run")
               s.addScript(goTarget)
            }

            // Unlike thinkingA, this side leaves AI through a queued ExtractAICommand and then
            // moves the second cat on to its next script.
            s.enqueueCallback {
               s.arenaActor.resetActivity()
               s.addCommand(ExtractAICommand())
               this.partnerCat.processNextScript()
            }
         }
      }
   }

   override fun advance() {
      this.phase = when (this.phase) {
         FightPhase.IDLE -> FightPhase.START
         FightPhase.START -> FightPhase.LOOP
         FightPhase.LOOP -> {
            // Weighted pick of the fight outcome
            val dice: WeightedRandom = WeightedRandom(
               *arrayOf(
                  0.5F to "scene/cats_fight/win_orange",
                  0.2F to "scene/cats_fight/win_black",
                  0.2F to "scene/cats_fight/win_draw"
               )
            )
            this.winScene = dice.next() as String
            FightPhase.FINAL
         }
         else -> FightPhase.END
      }
   }

   inner class CatFightSpot : BaseVillageActivity(this@CatFightInteraction.startX, this@CatFightInteraction.location) {
      init {
         this.direction = this@CatFightInteraction.facing
         this.loop = true
         this.setKeepAlive(true)
      }

      override fun createScript(): Script {
         return CatFightSitScript()
      }

      inner class CatFightSitScript : CatBase("CatFight") {
         /**
          * Runs on each think step of the first cat; only this script hands the interaction to a
          * cat, so the fight always starts from the first cat's side.
          */
         override fun onThinkStep() {
            // The scene starts only when both cats hold this tag as activity. If either one is
            // not, this cat walks to the exit instead.
            if (this@CatFightInteraction.fighterCat.isActivityActive(this@CatFightInteraction.tag) && this@CatFightInteraction.partnerCat.isActivityActive(this@CatFightInteraction.tag)) {
               // The partner does not carry the tag yet, so this cat keeps sitting, unless
               // transition animation 1 is playing.
               if (this@CatFightInteraction.partnerCat.activity != this@CatFightInteraction.tag) {
                  if (!this.isTransitionAnim(1)) {
                     this.addScript(CatSitActor())
                  }

                  return
               }

               // The partner now carries the tag; an auto-finishing script it runs is interrupted
               // so that it does not hold up the fight.
               val partnerScript: ArenaScript? = this@CatFightInteraction.partnerCat.activeScript
               if (partnerScript != null && partnerScript.isAutoFinish()) {
                  partnerScript.interrupt()
               }

               this.playPose(AnimalPose.SIT)
               this.enqueueCallback {
                  this.aiInteraction = this@CatFightInteraction
               }
            } else {
               this.addScript(GoTargetAnimal(ExitArenaActivity(this.cat)))
            }
         }

         override fun doStart() {
            this@CatFightInteraction.fighterCat.enterGoingActivity()
         }
      }
   }

   /**
    * Spot for the second cat, 76 units ahead of startX along the captured facing and turned back
    * toward the first spot: with startX 500 and a facing sign of +1 it sits at 576, facing the -1
    * way.
    */
   inner class OffsetCatFightSpot : BaseVillageActivity(this@CatFightInteraction.startX + AngleUtil.directionSign(this@CatFightInteraction.facing) * 76.0F, this@CatFightInteraction.location) {
      init {
         this.direction = AngleUtil.reverseDirection(this@CatFightInteraction.facing)
         this.loop = true
         this.setKeepAlive(true)
      }

      override fun createScript(): Script {
         return CatFightWaitScript()
      }

      inner class CatFightWaitScript : CatBase("CatFight2") {
         override fun onThinkStep() {
            if (this@CatFightInteraction.fighterCat.isActivityActive(this@CatFightInteraction.tag) && this@CatFightInteraction.partnerCat.isActivityActive(this@CatFightInteraction.tag)) {
               // Mirror of the first cat's check, except that this side sits without the
               // transition test and never attaches the interaction.
               if (this@CatFightInteraction.fighterCat.activity != this@CatFightInteraction.tag) {
                  this.addScript(CatSitActor())
               } else {
                  val fighterScript: ArenaScript? = this@CatFightInteraction.fighterCat.activeScript
                  if (fighterScript != null && fighterScript.isAutoFinish()) {
                     fighterScript.interrupt()
                  }
               }
            } else {
               val goCommand: GoCommand = GoCommand()
               goCommand.setContinuous(true)
               this.addCommand(goCommand)
            }
         }

         override fun doStart() {
            this@CatFightInteraction.partnerCat.enterGoingActivity()
         }
      }
   }

   internal enum class FightPhase {
      IDLE,
      START,
      LOOP,
      FINAL,
      END
   }

   companion object
}
