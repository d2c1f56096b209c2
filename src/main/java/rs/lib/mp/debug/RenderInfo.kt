/*
 * Builds a plain-text diagnostic report about the app and the current OpenGL ES context, and maps
 * a GPU renderer string to a row of year, pixel rate and GFLOPS figures. buildReport reads the
 * GLES20 strings, picks an ES 2 or ES 3 list of extension checks from the version text, then hands
 * the renderer name to lookupGpuSpec. lookupGpuSpec turns the vendor-specific renderer name into a
 * table key and returns a GpuSpec only on an exact key match. The GLES20 calls are only meaningful
 * with a GL context current on the calling thread.
 */
package rs.lib.mp.debug

import android.opengl.GLES20
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil

object RenderInfo {
    /**
     * Each line ends in "\n" and sections are nested, so a null version or extension string cuts
     * the report short after the render header.
     */
    fun buildReport(): String {
        var s = ""
        // Read once and reused for both the GPU line and the spec lookup below.
        val gpuRenderer = GLES20.glGetString(GLES20.GL_RENDERER)
        s += "============= App =============\n"
        s += "Version: ${DeviceInfo.getVersionCodeString()}\n"
        s += "System time: ${TimeUtil.formatTime(TimeUtil.currentTime())}\n"
        s += "========= Render info =========\n"
        // Kotlin string templates print a null vendor or renderer as the text "null" rather than
        // failing.
        s += "GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} $gpuRenderer\n"
        s += "${GLES20.glGetString(GLES20.GL_VERSION)}\n"
        s += "${GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)}\n"
        // The version is queried again here; if it is null, the capability lines, max texture size
        // and GPU info section are all skipped.
        val version = GLES20.glGetString(GLES20.GL_VERSION)
        if (version != null) {
            // Only text containing "OpenGL ES 3." counts as 3: "OpenGL ES 3.2 ..." gives 3, while
            // "OpenGL ES 2.0" or any other format falls back to 2.
            val glType = if (version.contains("OpenGL ES 3.")) 3 else 2
            val ext = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            if (ext != null) {
                if (glType == 2) {
                    // Each check is a plain substring test on the whole space-separated extension
                    // list, so any extension name containing the fragment counts; `or` on Booleans
                    // evaluates both sides.
                    s += "3D textures: ${if (ext.contains("texture3D") or ext.contains("texture_3D")) "yes" else "no"}\n"
                    s += "F16 attribs: ${if (ext.contains("OES_vertex_half_float") ) "yes" else "no"}\n"
                    s += "F16 support: ${if (ext.contains("OES_texture_half_float") ) "yes" else "no"}\n"
                    s += "F32 textures: ${if (ext.contains("OES_texture_float")) "yes" else "no"}\n"
                    s += "Instancing: ${if (ext.contains("EXT_draw_instanced")) "yes" else "no"}\n"
                    s += "VAO: ${if (ext.contains("OES_vertex_array_object")) "yes" else "no"}\n"
                } else {
                    s += "F16 attribs: ${if (ext.contains("OES_vertex_half_float")) "yes" else "no"}\n"
                    // "color_buffer_half_float" does not contain "color_buffer_float", so these
                    // two lines test separate extensions.
                    s += "Render to float: ${if (ext.contains("color_buffer_float")) "yes" else "no"}\n"
                    s += "Render to half float: ${if (ext.contains("color_buffer_half_float")) "yes" else "no"}\n"

                }
                // A one-element array serves as the out parameter for glGetIntegerv, which writes
                // at offset 0.
                val maxTexSize = IntArray(1)
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexSize, 0)
                s += "Max texture size: ${maxTexSize[0]}\n"
                // The GPU info section appears only when version, extensions and renderer are
                // non-null and the lookup finds a table row.
                if (gpuRenderer != null) {
                    val gpuInfo = lookupGpuSpec(gpuRenderer)
                    if (gpuInfo != null) {
                        s += "========= GPU info =========\n"
                        s += "Year: ${gpuInfo.year}\n"
                        s += "GP/s: ${gpuInfo.pixelRate}\n"
                        s += "GFLOPS: ${gpuInfo.gflops}\n"
                    }
                }
            }
        }
        return s
    }

    /**
     * Queries the renderer again on each access; null when the renderer string is null or has no
     * table row.
     */
    val gpuSpec: GpuSpec?
        get() {
            val gpuRenderer = GLES20.glGetString(GLES20.GL_RENDERER)
            return if (gpuRenderer != null) lookupGpuSpec(gpuRenderer) else null
        }

    // Table values: year, pixel rate (GP/s), GFLOPS
    fun lookupGpuSpec(name: String): GpuSpec? {
        // The key starts as the full name and each vendor branch strips it down; branches are
        // tried in order Mali/Immortalis, Adreno, PowerVR, NVIDIA Tegra, and any other name leaves
        // data null so the result is null.
        var key = name
        var data: Map<String, List<Any>>? = null
        if (name.contains("Mali-") || name.contains("Immortalis-")) {
            // clean up name
            key = key.replaceBefore("Mali-", "").replaceBefore("Immortalis-", "")
            // Trace: "Mali-T880 MP" keeps "Mali-T880 MP" after replaceBefore, becomes "T880 MP"
            // after removePrefix, is unchanged by replaceAfter since it has no ')', and ends as
            // "T880" after removeSuffix.
            key = key.removePrefix("Mali-").removePrefix("Immortalis-")
            // Keeps the text up to and including the first ')'; a name with no ')' is unchanged.
            key = key.replaceAfter(')', "")
            key = key.removeSuffix(" MP")

            // Each row is year (Int), pixel rate and GFLOPS (Float), in that order, because the
            // casts at the end read them by index and type.
            data = hashMapOf<String, List<Any>>(
                "55" to listOf<Any>(2005, 0.1f, 5.0f),
                "110" to listOf<Any>(2005, 0.1f, 5.0f),
                "200" to listOf<Any>(2007, 0.2f, 5.0f),
                "300" to listOf<Any>(2010, 0.5f, 5.0f),
                "400" to listOf<Any>(2008, 0.5f, 5.4f),
                "450" to listOf<Any>(2012, 2.6f, 11.9f),
                "470" to listOf<Any>(2015, 0.65f, 20.8f),

                "T604" to listOf<Any>(2010, 0.533f, 17.0f),
                "T658" to listOf<Any>(2011, 0.533f, 17.0f),
                "T622" to listOf<Any>(2013, 0.533f, 8.5f),
                "T624" to listOf<Any>(2012, 0.533f, 19.2f),
                "T628" to listOf<Any>(2012, 0.533f, 23.7f),
                "T678" to listOf<Any>(2012, 0.533f, 23.7f),
                "T720" to listOf<Any>(2013, 5.2f, 11.9f),
                "T760" to listOf<Any>(2013, 10.4f, 26.2f),
                "T820" to listOf<Any>(2015, 2.6f, 10.2f),
                "T830" to listOf<Any>(2015, 2.6f, 32.3f),
                "T860" to listOf<Any>(2015, 10.4f, 23.8f),
                "T880" to listOf<Any>(2016, 13.6f, 34.0f),

                "G31" to listOf<Any>(2018, 1.3f, 10.4f),
                "G51" to listOf<Any>(2016, 3.9f, 10.4f),
                "G71" to listOf<Any>(2016, 27.2f, 28.9f),
                "G52" to listOf<Any>(2018, 6.8f, 40.8f),
                "G72" to listOf<Any>(2017, 27.2f, 37.72f),
                "G76" to listOf<Any>(2018, 27.2f, 57.6f),
                "G57" to listOf<Any>(2019, 92.0f, 121.6f),
                "G77" to listOf<Any>(2019, 92.0f, 108.76f),
                "G68" to listOf<Any>(2020, 92.0f, 97.15f),
                "G78" to listOf<Any>(2020, 92.0f, 97.15f),
                "G310" to listOf<Any>(2021, 92.0f, 97.15f),
                "G510" to listOf<Any>(2021, 92.0f, 97.15f),
                "G610" to listOf<Any>(2021, 92.0f, 97.15f),
                "G710" to listOf<Any>(2021, 92.0f, 164.8f),
                "G615" to listOf<Any>(2022, 92.0f, 164.8f),
                "G715" to listOf<Any>(2022, 92.0f, 164.8f)

                )
        } else if (name.contains("Adreno ")) {
            // Trace: "Adreno (TM) 640" becomes "(TM) 640" after the first line and "640" after the
            // next.
            key = key.replaceBefore("Adreno ", "").removePrefix("Adreno ")
            key = key.removePrefix("(TM) ")
            key = key.replaceAfter(')', "")
            // Only a single trailing "L" is dropped, so "505L" looks up "505".
            key = key.removeSuffix("L")
            // Products such as 128f*3 are computed when the map is built, giving 384.0.
            data = hashMapOf<String, List<Any>>(
                "100" to listOf<Any>(2006, 0.133f, 1.2f),
                "110" to listOf<Any>(2006, 0.133f, 1.2f),
                "120" to listOf<Any>(2006, 0.133f, 1.2f),
                "130" to listOf<Any>(2006, 0.133f, 1.2f),
                "200" to listOf<Any>(2009, 0.245f, 3.92f),
                "220" to listOf<Any>(2011, 0.532f, 17.0f),
                "203" to listOf<Any>(2012, 0.294f, 9.4f),
                "205" to listOf<Any>(2011, 0.266f, 8.51f),
                "225" to listOf<Any>(2012, 0.8f, 25.6f),
                "320" to listOf<Any>(2012, 2.7f, 86.4f),
                "304" to listOf<Any>(2014, 0.8f, 19.2f),
                "305" to listOf<Any>(2012, 0.8f, 21.6f),
                "330" to listOf<Any>(2013, 4.624f, 147.9f),
                "405" to listOf<Any>(2015, 4.6f, 52.8f),
                "418" to listOf<Any>(2014, 4.6f, 153.6f),
                "306" to listOf<Any>(2013, 0.8f, 19.2f),
                "308" to listOf<Any>(2016, 1.0f, 24.0f),
                "420" to listOf<Any>(2013, 4.8f, 153.6f),
                "430" to listOf<Any>(2014, 6.6f, 332.8f),
                "504" to listOf<Any>(2018, 6.7f, 43.2f),
                "505" to listOf<Any>(2015, 6.7f, 43.2f),
                "506" to listOf<Any>(2017, 6.7f, 124.8f),
                "512" to listOf<Any>(2017, 6.7f, 217.6f),
                "508" to listOf<Any>(2017, 6.7f, 166.4f),
                "509" to listOf<Any>(2017, 6.7f, 184.3f),
                "510" to listOf<Any>(2015, 6.7f, 153.6f),
                "530" to listOf<Any>(2016, 8.1f, 334.3f),
                "540" to listOf<Any>(2016, 8.1f, 567.5f),
                "605" to listOf<Any>(2020, 8.1f, 273.0f),
                "608" to listOf<Any>(2019, 8.1f, 273.0f),
                "610" to listOf<Any>(2019, 8.1f, 273.0f),
                "612" to listOf<Any>(2019, 8.1f, 216.3f),
                "615" to listOf<Any>(2019, 8.1f, 358.4f),
                "616" to listOf<Any>(2019, 8.1f, 128f*3),
                "618" to listOf<Any>(2019, 8.1f, 128f*3.3f),
                "619" to listOf<Any>(2019, 8.1f, 536.0f),
                "620" to listOf<Any>(2019, 8.1f, 288f*2),
                "630" to listOf<Any>(2019, 8.1f, 727f),
                "640" to listOf<Any>(2019, 9.4f, 1036.8f),
                "642" to listOf<Any>(2019, 9.4f, 906.6f),
                "643" to listOf<Any>(2019, 9.4f, 906.6f),
                "650" to listOf<Any>(2019, 14.0f, 1202.1f),
                "660" to listOf<Any>(2019, 14.0f, 1853.4f),
                "675" to listOf<Any>(2019, 14.0f, 1585.9f),
                "680" to listOf<Any>(2019, 14.0f, 1843.2f),
                "685" to listOf<Any>(2019, 14.0f, 1812.4f),
                "690" to listOf<Any>(2019, 14.0f, 2088.9f),
                "702" to listOf<Any>(2021, 22.0f, 2764.8f),
                "730" to listOf<Any>(2022, 22.0f, 2764.8f)

            )
        } else if (name.contains("PowerVR")) {
            // Trace: "PowerVR Rogue GE8320" becomes "Rogue GE8320" after trim and then "GE8320";
            // removePrefix changes nothing when "PowerVR" is not at the very start.
            key = key.removePrefix("PowerVR").trim()
                .removePrefix("Rogue").trim()
            // Rows use the same year, pixel rate, GFLOPS order as the other tables.
            data = hashMapOf(
                "SGX520" to listOf(2005, 0.1f, 0.8f),
                "SGX530" to listOf(2005, 0.2f, 1.6f),
                "SGX531" to listOf(2006, 0.2f, 1.6f),
                "SGX535" to listOf(2007, 0.4f, 1.6f),
                "SGX540" to listOf(2007, 0.4f, 3.2f),
                "SGX545" to listOf(2010, 0.4f, 3.2f),
                "GE8100" to listOf(2017, 0.65f, 10.4f),
                "GE8200" to listOf(2016, 1.3f, 10.4f),
                "GE8300" to listOf(2016, 2.6f, 20.8f),
                "GE8310" to listOf(2016, 2.6f, 20.8f),
                "GE8430" to listOf(2017, 5.2f, 83.2f),
                "GE8320" to listOf(2017, 2.6f, 41.6f),
                "GE8325" to listOf(2017, 2.6f, 41.6f),
                "GE8340" to listOf(2017, 2.6f, 83.2f),
                "GE9000" to listOf(2017, 0.65f, 10.4f),
                "GE9100" to listOf(2017, 1.3f, 10.4f),
                "GE9115" to listOf(2018, 1.3f, 20.8f),
                "GE9210" to listOf(2017, 2.6f, 20.8f),
                "GE9215" to listOf(2018, 2.6f, 20.8f),
                "GE9420" to listOf(2017, 2.6f, 20.8f),
                "GM9220" to listOf(2017, 2.6f, 41.6f),
                "GM9240" to listOf(2017, 2.6f, 83.2f)
            )
        } else if (name.contains("NVIDIA Tegra")) {
            // Trace: "NVIDIA Tegra 3" becomes "Tegra 3", then " 3", is unchanged by replaceAfter
            // since it has no "(", and trims to "3".
            key = key.replaceBefore("Tegra", "").removePrefix("Tegra").replaceAfter("(", "").trim()
            data = hashMapOf(
                "2" to listOf(2010, 1.6f, 4.8f),
                "3" to listOf(2011, 4.16f, 4.8f),
                "4" to listOf(2013, 2.688f, 97.0f),
                "K1" to listOf(2014, 3.8f, 365.0f),
                "X1" to listOf(2015, 16.0f, 512.0f),
                "X2" to listOf(2016, 23.4f, 750.0f),
                "Xavier" to listOf(2018, 22.0f, 845.0f),
                "Orin" to listOf(2022, 128.0f, 5320.0f),
            )
        }
        // A new GpuSpec is built on each match; name keeps the unmodified renderer string, not the
        // stripped key.
        return if (data == null) null else if (data.containsKey(key)) {
            val values = data.getValue(key)
            GpuSpec().apply {
                this.name = name
                // These casts depend on each row holding an Int followed by two Floats; any other
                // element type would throw ClassCastException.
                year = values[0] as Int
                pixelRate = values[1] as Float
                gflops = values[2] as Float
            }
        } else null
    }

    /**
     * A mutable holder whose fields keep their empty or zero defaults until lookupGpuSpec fills
     * them.
     */
    class GpuSpec {
        var name = ""
        var year = 0
        /**
         * Pixel rate is in GP/s, matching the "GP/s" label in the report.
         */
        var pixelRate = 0f
        var gflops = 0f
    }
}
