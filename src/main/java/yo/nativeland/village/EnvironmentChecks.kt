/*
 * Two predicates over a landscape context, each reading only the state it is given.
 */
package yo.nativeland.village

import rs.core.time.TimeUtil
import yo.lib.mp.gl.landscape.context.LandscapeContext

object EnvironmentChecks {
	fun isWarmDay(context: LandscapeContext): Boolean {
		val time = context.time.getLocalTime()
		// An hour value from 23 through 6, or a dark sky, counts as night.
		val isNight = TimeUtil.getHours(time) >= 23 || TimeUtil.getHours(time) <= 6 || context.sky.isDark
		val weather = context.weather
		return !isNight && weather.isWindy && weather.temperature.get() > 15f
	}

	fun isGreenSeason(context: LandscapeContext): Boolean {
		val location = context.locationState.getCurrentInfo() ?: return false
		val climate = location.getClimate() ?: return false
		val t = context.momentEvent.getDate()
		val seasonDate = climate.getSeasonTime("autumn", 0.33333334f)
		val seasonId = context.momentEvent.getSeasonId()
		// && binds tighter than ||, so autumn counts only when a season time exists and the date
		// is before it. Winter, or a missing location or climate, gives false.
		return (seasonId == "spring" || seasonId == "summer" || seasonId == "autumn" && seasonDate != null && TimeUtil.compare(t, seasonDate, false) < 0)
	}
}
