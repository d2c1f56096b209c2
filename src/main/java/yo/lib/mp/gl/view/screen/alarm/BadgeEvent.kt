package yo.lib.mp.gl.view.screen.alarm

/**
 * The alarm prompt that the screen holds (LandscapeScreen.alarmPromptController); no job sets or
 * reads it yet.
 */
class BadgeEvent
