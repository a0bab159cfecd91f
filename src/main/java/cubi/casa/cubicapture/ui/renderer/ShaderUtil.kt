/*
 * Builds GL shader objects from asset files: reads the named asset as text, creates a shader of
 * the given type, compiles it, and throws if compilation fails. Calls need a current GL context on
 * the calling thread.
 */
package cubi.casa.cubicapture.ui.renderer

import android.content.Context
import android.opengl.GLES30

object ShaderUtil {
    fun loadGLShader(context: Context, type: Int, resName: String): Int {
        val shaderCode = readShaderFileFromResources(context, resName)
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        checkCompileErrors(shader)
        return shader
    }

    private fun readShaderFileFromResources(context: Context, resName: String): String {
        return context.assets.open(resName).bufferedReader().use { it.readText() }
    }

    private fun checkCompileErrors(shader: Int) {
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        // A status of 0 means the compile failed; the info log is read before the shader is
        // deleted, so the exception keeps the compiler's message.
        if (compileStatus[0] == 0) {
            val infoLog = GLES30.glGetShaderInfoLog(shader)
            GLES30.glDeleteShader(shader)
            throw RuntimeException("Shader compile failed: $infoLog")
        }
    }
}
