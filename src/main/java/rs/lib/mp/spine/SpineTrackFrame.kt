package rs.lib.mp.spine

/** The entry's play position in whole animation frames (SPINE_FPS a second); setting it moves the track time there. */
var SpineTrackEntry.frame: Int
    get() = currentFrame
    set(value) = setFrame(value)
