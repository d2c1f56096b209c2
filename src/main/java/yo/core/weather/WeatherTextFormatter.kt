/*
 * Turns comma-separated weather condition phrases into localized text, caching results by the full
 * input string. The cache is cleared whenever LocalizedStrings reports a locale change. Each part
 * is split into an optional intensity prefix, an optional descriptor prefix, an optional "In
 * Vicinity" suffix and an optional precipitation suffix. The remaining core is looked up in the
 * sky table, and the pieces are reassembled in that fixed order.
 */
package yo.core.weather

import rs.core.locale.LocalizedStrings

internal object WeatherTextFormatter {
        /**
         * Null until the first translate call. Once it is set, it stops the locale-change
         * subscription from being added again.
         */
        private var resetCallback: (()->Unit)? = null
        private var vicinityKey = "In Vicinity"

        private var vicinityLabel = "In Vicinity"

        /**
         * Keyed by the raw input and emptied on every locale change, so stale translations are not
         * reused after a switch.
         */
        private val cache = HashMap<String,String?>()

        /**
         * The locale listener is attached lazily here, on the first call. A null cache entry
         * counts as a miss, so the string is translated and stored.
         */
        @JvmStatic
        fun translate (value: String):String? {
            if (resetCallback == null) {
                resetCallback = {clearCache()}
                LocalizedStrings.localeChangedEvent.subscribe(resetCallback!!)
            }
            var out = cache[value]
            if (out == null) {
                out = translateParts(value)
                cache.put(value, out)
            }
            return out
        }

        private fun clearCache() {
            cache.clear()
        }


        /**
         * Each comma-separated piece is translated on its own and joined with ", ". For example,
         * "Light Rain, Mist" gives the translations of "Light Rain" and "Mist" with a comma
         * between them. The separator is added only once some text has been collected.
         */
        private fun translateParts(value:String?):String? {
            if (value == null) return value
            var r = ""
            for (each in value.split(",").toTypedArray()) {
                val translated = translatePart(each)
                if ("" != r) {
                    r = r + ", "
                }
                r = r + translated
            }
            return r
        }

        private fun translatePart(value: String): String {
            var value = value
            value = value.trim { it <= ' ' }

            var intensity: String? = null
            // Stops at the first intensity word that begins the text, so at most one is removed.
            // For example, "Heavy Snow" gives the intensity Heavy and leaves "Snow".
            run({
                val keys = intensityWords.keys.iterator()
                while (true) {
                    if (keys.hasNext()) {
                        val key = keys.next()
                        if (value.indexOf(key) != 0) {
                            continue
                        }
                        intensity = LocalizedStrings.translate(intensityWords[key] as String)
                        value = value.substring(key.length).trim { it <= ' ' }
                    }
                    return@run
                }
            })

            var desc: String? = null
            // The same single-prefix scan runs for descriptors after the intensity word is gone,
            // so "Light Freezing Rain" keeps both the intensity and the descriptor.
            run({
                val keys = descriptorWords.keys.iterator()
                while (true) {
                    if (keys.hasNext()) {
                        val key = keys.next()
                        if (value.indexOf(key) != 0) {
                            continue
                        }
                        desc = LocalizedStrings.translate(descriptorWords[key] as String)
                        value = value.substring(key.length).trim { it <= ' ' }
                    }
                    return@run
                }
            })

            var v: String? = null
            // The key must end the text. For example, "Showers In Vicinity" sets v to the
            // translated label and leaves "Showers".
            val vicinityIndex = value.lastIndexOf(vicinityKey)
            if (vicinityIndex == value.length - vicinityKey.length && vicinityIndex != -1) {
                v = LocalizedStrings.translate(vicinityLabel)
                value = value.substring(0, vicinityIndex)
                value = value.trim { it <= ' ' }
            }

            var p: String? = null
            // "Snow Showers" is kept whole so that it reaches its own sky entry instead of being
            // split into Snow and Shower.
            run precip@ {
                if ("Snow Showers" == value) {
                    return@precip
                }
                val keys = precipitationWords.keys.iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val index = value.lastIndexOf(key)
                    // only a suffix that leaves some text in front of it
                    if (index != value.length - key.length || index == -1 || index == 0) {
                        continue
                    }
                    p = LocalizedStrings.translate(precipitationWords[key] as String)
                    value = value.substring(0, index).trim { it <= ' ' }
                    return@precip
                }
            }

            var s: String? = null
            // Only an exact match of the remaining core is translated. An unknown core is passed
            // through unchanged, and for example "Overcast" becomes the translation of "Cloudy".
            if (skyWords[value] != null) {
                s = LocalizedStrings.translate(skyWords[value] as String)
            }

            if (s != null) {
                value = s
            }


            // Order is intensity, descriptor, core, precipitation, vicinity. For example, "Light
            // Rain Showers In Vicinity" becomes the translated Light, Rain, Shower and In Vicinity
            // joined by spaces.
            var r = ""
            if (intensity != null) {
                r = r + intensity + " "
            }
            if (desc != null) {
                r = r + desc + " "
            }
            r = r + value
            if (p != null) {
                r += " " + p
            }
            if (v != null) {
                r += " " + v
            }
            return r
        }

        /**
         * Each table is built on first access. Keys are matched against the English input, and
         * values are the keys passed to LocalizedStrings.translate.
         */
        private val intensityWords: Map<String, String> by lazy {createIntensityWords()}

        private val descriptorWords: Map<String, String> by lazy {createDescriptorWords()}

        private val precipitationWords: Map<String, String> by lazy {createPrecipitationWords()}

        private val skyWords: Map<String, String> by lazy {createSkyWords()}

        private fun createSkyWords(): HashMap<String, String> {
            var skyWords = HashMap<String, String>()
            skyWords.put("Clear", "Clear")
            skyWords.put("Fair", "Fair")
            skyWords.put("Cloudy", "Cloudy")
            skyWords.put("Overcast", "Cloudy")
            skyWords.put("Rain", "Rain")
            skyWords.put("Sleet", "Sleet")
            skyWords.put("Snow", "Snow")
            skyWords.put("Showers", "Shower")
            skyWords.put("Hail", "Hail")
            skyWords.put("Thunderstorm", "Thunderstorm")
            skyWords.put("Fog", "Fog")
            skyWords.put("Mist", "Mist")
            skyWords.put("Smoke", "Smoke")
            skyWords.put("Sand", "Sand")
            skyWords.put("Haze", "Haze")
            skyWords.put("Spray", "Spray")
            skyWords.put("Drizzle", "Drizzle")
            skyWords.put("Snow And Thunder", "Snow And Thunder")
            skyWords.put("Thunderstorm Rain", "Rain And Thunder")
            skyWords.put("Thunderstorms and Rain", "Rain And Thunder")
            skyWords.put("Sleet Showers", "Sleet Showers")
            skyWords.put("Snow Showers", "Snow Showers")
            skyWords.put("Partly Cloudy", "Partly Cloudy")
            skyWords.put("Mostly Cloudy", "Mostly Cloudy")
            skyWords.put("Showers With Thunder", "Shower With Thunder")
            skyWords.put("Rain And Thunder", "Rain And Thunder")
            skyWords.put("Snow Grains", "Snow Grains")
            skyWords.put("Ice Crystals", "Ice Crystals")
            skyWords.put("Ice Pellets", "Ice Pellets")
            skyWords.put("Small Hail", "Small Hail")
            skyWords.put("Unknown Precipitation", "Unknown Precipitation")
            skyWords.put("Volkanic Ash", "Volkanic Ash")
            skyWords.put("Widespread Dust Haze", "Widespread Dust Haze")
            skyWords.put("Well Developed Dust / Sand Whirls", "Sand Whirls")
            skyWords.put("Scattered Clouds", "Scattered Clouds")
            return skyWords
        }

        private fun createPrecipitationWords(): HashMap<String, String> {
            var precipitationWords = HashMap<String, String>()
            precipitationWords.put("Showers", "Shower")
            precipitationWords.put("Drizzle", "Drizzle")
            return precipitationWords
        }

        private fun createIntensityWords(): HashMap<String, String> {
            var intensityWords = HashMap<String, String>()
            intensityWords.put("Light", "Light")
            intensityWords.put("Heavy", "Heavy")
            return intensityWords
        }

        private fun createDescriptorWords(): HashMap<String, String> {
            var descriptorWords = HashMap<String, String>()
            descriptorWords.put("Shallow", "Shallow")
            descriptorWords.put("Partial", "Partial")
            descriptorWords.put("Patches", "Patches")
            descriptorWords.put("Freezing", "Freezing")
            descriptorWords.put("Blowing", "Blowing")
            descriptorWords.put("Low Drifting", "Low Drifting")
            return descriptorWords
        }
}
