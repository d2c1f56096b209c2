package yo.lib.mp.gl.game.football

/**
 * The football level settings under the name the ball gives them; the same class as LevelSettings.
 */
typealias FootballLevelSettings = LevelSettings
