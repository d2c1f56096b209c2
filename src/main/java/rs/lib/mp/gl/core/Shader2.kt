package rs.lib.mp.gl.core

import android.opengl.GLES20
import rs.core.severe

/**
 * A GL program built from one .glsl source that holds both stages: the vertex stage is compiled
 * with VERTEX defined and the fragment stage with FRAGMENT, each after one #define line per macro.
 * It compiles on the first [bind]. Uniforms are addressed by name, or by their index in the order
 * the source declares them. Samplers take the texture units in the order the source first declares
 * them (the callers bind each texture to its unit and set no sampler uniform).
 */
class Shader2(val path: String, val macros: Set<String>, private val source: String) {

    var programId = 0
        private set

    val isCompiled: Boolean
        get() = programId != 0

    private val uniformNames: List<String> = UNIFORM.findAll(source).map { it.groupValues[1] }.toList()
    private val locations = HashMap<String, Int>()

    private fun stageSource(stage: String): String {
        val defines = StringBuilder("#define $stage\n")
        for (macro in macros) defines.append("#define ").append(macro).append('\n')
        // #version must stay the first line of the source.
        val version = VERSION.find(source)
        return if (version == null) defines.toString() + source
        else source.substring(0, version.range.last + 1) + "\n" + defines + source.substring(version.range.last + 1)
    }

    private fun compileStage(type: Int, stage: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, stageSource(stage))
        GLES20.glCompileShader(id)
        val status = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            severe("Shader2 $path, $stage: ${GLES20.glGetShaderInfoLog(id)}")
            GLES20.glDeleteShader(id)
            return 0
        }
        return id
    }

    fun compile(): Boolean {
        if (isCompiled) return true
        val vertex = compileStage(GLES20.GL_VERTEX_SHADER, "VERTEX")
        val fragment = compileStage(GLES20.GL_FRAGMENT_SHADER, "FRAGMENT")
        if (vertex == 0 || fragment == 0) {
            if (vertex != 0) GLES20.glDeleteShader(vertex)
            if (fragment != 0) GLES20.glDeleteShader(fragment)
            return false
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            severe("Shader2 $path, link: ${GLES20.glGetProgramInfoLog(program)}")
            GLES20.glDeleteProgram(program)
            return false
        }
        programId = program
        locations.clear()
        GLES20.glUseProgram(program)
        SAMPLER.findAll(source).map { it.groupValues[1] }.distinct().forEachIndexed { unit, name -> GLES20.glUniform1i(location(name), unit) }
        return true
    }

    fun bind() {
        if (compile()) GLES20.glUseProgram(programId)
    }

    private fun location(name: String): Int = locations.getOrPut(name) { GLES20.glGetUniformLocation(programId, name) }

    private fun location(index: Int): Int = location(uniformNames[index])

    /** [count] 4x4 matrices. */
    fun setUniformMatrix(name: String, value: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(location(name), count, false, value, 0)
    }

    fun setUniformMatrix(index: Int, value: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(location(index), count, false, value, 0)
    }

    /** [count] vectors whose size is value.size / count, from 1 (float) to 4 (vec4). */
    fun setUniform(name: String, value: FloatArray, count: Int) {
        setVector(location(name), value, count)
    }

    fun setUniformArray(index: Int, value: FloatArray, count: Int) {
        setVector(location(index), value, count)
    }

    fun setUniform1f(name: String, value: Float) {
        GLES20.glUniform1f(location(name), value)
    }

    fun setUniformInt(name: String, value: Int) {
        GLES20.glUniform1i(location(name), value)
    }

    private fun setVector(location: Int, value: FloatArray, count: Int) {
        when (value.size / count) {
            1 -> GLES20.glUniform1fv(location, count, value, 0)
            2 -> GLES20.glUniform2fv(location, count, value, 0)
            3 -> GLES20.glUniform3fv(location, count, value, 0)
            else -> GLES20.glUniform4fv(location, count, value, 0)
        }
    }

    /** Forgets the program without deleting it, as when the GL context is gone. */
    fun reset() {
        programId = 0
        locations.clear()
    }

    fun dispose() {
        if (programId != 0) GLES20.glDeleteProgram(programId)
        reset()
    }

    companion object {
        private val UNIFORM = Regex("""uniform\s+(?:(?:lowp|mediump|highp)\s+)?\w+\s+(\w+)""")
        private val SAMPLER = Regex("""uniform\s+(?:(?:lowp|mediump|highp)\s+)?sampler\w*\s+(\w+)""")
        private val VERSION = Regex("""^\s*#version[^\n]*""")
    }
}
