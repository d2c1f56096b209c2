package yo.core.weather.part

import obralio.FloatDataEntity

/**
 * Air pressure in hPa.
 */
class PressurePart : FloatDataEntity()
