package yo.nativeland.village.cat

import yo.nativeland.village.animal.VillageAnimal

/**
 * Takes the animal off the screen where it stands, the reverse of showActor: it stops drawing and
 * animating, and its `hidden` flag (true while shown) drops, so the next walk shows it again.
 * Unlike resetActivityState it keeps its activity and is not suspended.
 */
fun VillageAnimal.hideAnimal() {
    spineObject.setPlaying(false)
    isVisible = false
    hidden = false
}
