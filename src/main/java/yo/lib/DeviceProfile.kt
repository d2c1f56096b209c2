/*
 * Works out a dpi value once, when the object is first used. A table of fixed values keyed by
 * model name, some also by manufacturer, overrides the system density, and some entries also mark
 * the device as special. Checks run in order and a later match overwrites an earlier one. With no
 * match, half the system densityDpi is used, plus a boost when AndroidUtil asks for one. It also
 * exposes the navigation bar height as the mirror height.
 */
package yo.lib

import android.os.Build
import java.util.Locale
import rs.core.android.AndroidUtil
import rs.core.android.getNavigationBarSize
import rs.lib.RsSystemContext

object DeviceProfile {
    /**
     * True only when the matched entry set exclusion; read through isSpecialDevice.
     */
    private var specialDevice = false
    @JvmStatic
    var dpi = -1
        private set
    private var cachedDpi = -1

    init {
        initDpi()
    }

    /**
     * Runs from init, so the fallback needs RsSystemContext.instance to be ready by the first
     * access.
     */
    private fun initDpi(): Int {
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        var result = -1
        var exclusion = false
        // Each check is a separate if rather than else-if, so the last matching entry wins; plain
        // == compares are case-sensitive.
        if ("HTC Incredible S" == model) {
            exclusion = true
            result = 78
        }
        if ("HTC One X" == model) {
            exclusion = true
            result = 110
        }
        if ("HTC One_M8" == model) {
            exclusion = true
            result = 310
        }
        // Sets a value without exclusion, so this device is not marked special.
        if ("ME173X" == model) result = 130
        if ("SPH-M820-BST" == model) {
            exclusion = true
            result = 80
        }
        if ("SPH-L720" == model) {
            exclusion = true
            result = 170
        }
        if ("SM-A510" == model) {
            result = 270
        }
        if ("SM-G930F" == model) result = 460
        if ("SM-P601" == model) result = 60
        if ("SM-N900" == model || "SM-N900A" == model) {
            result = 400
        }
        if ("SM-N910F" == model) result = 520
        if ("SM-N9005" == model) result = 320
        if ("SM-S890L" == model) {
            result = 130
        }
        if ("SM-T705" == model) {
            result = 175
        }
        if ("C5170" == model || "C5155" == model) {
            result = 66
        }
        if ("\u04216603" == model) result = 340
        if ("GT-I9190".equals(model, ignoreCase = true)) {
            result = 150
        }
        // A substring match: any model containing this text matches.
        if (model.indexOf("GT-I930") != -1) {
            result = 210
        }
        if ("GT-I9505".equals(model, ignoreCase = true)) {
            result = 290
        }
        if ("GT-N7000".equals(model, ignoreCase = true)) {
            result = 200
        }
        if ("GT-N7100".equals(model, ignoreCase = true)) {
            result = 170
        }
        if ("IQ238" == model) {
            exclusion = true
            result = 90
        }
        if ("M1" == model && "HT" == manufacturer) {
            result = 90
        }
        if ("ALCATEL ONE TOUCH 7047D" == model && "TCT" == manufacturer) {
            result = 100
        }
        if ("Philips W3500" == model && "Philips" == manufacturer) {
            result = 100
        }
        if ("K01A" == model && "asus" == manufacturer) {
            result = 120
        }
        if ("MT13" == model) {
            result = 190
        }
        if ("Lenovo K900_ROW".equals(model, ignoreCase = true)) {
            result = 260
        }
        if ("Lenovo A7000-a".equals(model, ignoreCase = true)) {
            result = 200
        }
        if ("A1-840FHD" == model) {
            result = 285
        }
        if ("D6653" == model) {
            result = 105
        }
        if ("D6503" == model) {
            result = 420
        }
        if ("ZTE V807" == model) {
            result = 70
        }
        if ("LG-D802" == model) {
            result = 400
        }
        if ("7043K" == model) {
            result = 100
        }
        if ("M353" == model) {
            result = 200
        }
        // An exact model match comes first; otherwise a case-insensitive substring test picks 654
        // when the model also contains the second substring, and 400 otherwise.
        if (model == "Pixel XL") {
            exclusion = true
            result = 470
        } else {
            if (model.lowercase(Locale.getDefault()).contains("Pixel".lowercase(Locale.getDefault()))) {
                if (model.lowercase(Locale.getDefault()).contains("Pro".lowercase(Locale.getDefault()))) {
                    exclusion = true
                    result = 654
                } else {
                    exclusion = true
                    result = 400
                }
            } else if (model.startsWith("Pixel")) {
                exclusion = true
                result = 400
            }
        }
        if ("Android SDK built for x86" == model) {
            exclusion = true
            result = 400
        }
        if ("Nexus 5" == model) result = 460
        // Used only when no entry matched: a densityDpi of 480 gives 240 before any boost, and
        // toInt drops any fraction.
        if (result == -1) {
            val context = RsSystemContext.instance.appContext
            result =
                (context.resources.displayMetrics.densityDpi * 0.5f).toInt()
            if (AndroidUtil.isDpiBoostNeeded(context)) {
                result += AndroidUtil.getDpiBoost(context).toInt()
            }
        }
        dpi = result
        cachedDpi = result
        specialDevice = exclusion
        return result
    }

    val isSpecialDevice: Boolean
        get() = specialDevice

    /**
     * The height in pixels of the strip at the screen's bottom (the navigation bar) that a
     * full-screen wallpaper covers and fills with the landscape's mirror.
     */
    @JvmStatic
    fun getMirrorHeight(): Float = getNavigationBarSize(RsSystemContext.instance.appContext)
}
