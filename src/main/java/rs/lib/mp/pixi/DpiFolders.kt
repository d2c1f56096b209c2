package rs.lib.mp.pixi

/**
 * The density buckets 0..5 (see DensityBucket) as Android names their resource folders, and the
 * scale of each against mdpi.
 */
object DpiFolders {

    private val labels = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    private val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)

    @JvmStatic
    fun folders(): Array<String> = labels

    @JvmStatic
    fun dpiLabel(dpi: Int): String = labels[dpi]

    @JvmStatic
    fun scaleFor(dpi: Int): Float = scales[dpi]
}
