package rs.lib.mp.gl.ui

/** The font family of labels that set none of their own. */
class LabelStyle private constructor() {
    var fontName = "sans-serif"

    companion object {
        private val instance = LabelStyle()

        @JvmStatic
        fun getInstance(): LabelStyle = instance

        /** The labels' font family. */
        val defaultFont: String
            get() = instance.fontName
    }
}
