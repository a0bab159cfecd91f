/*
 * Draws the ARCore camera image as a full-screen background quad, using an external OES texture
 * and a GLES 3.0 shader program. createOnGlThread must run first on the GL thread: it creates the
 * texture, builds the program through ShaderUtil, and records a vertex array holding a position
 * buffer and a texture-coordinate buffer. Each draw refreshes the texture coordinates from the
 * Frame when its display geometry changes, then draws the quad as a triangle strip. release
 * deletes the vertex array, buffers and program, but not the texture.
 */
package cubi.casa.cubicapture.ui.renderer

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class BackgroundRenderer {
    /**
     * Stays -1 until createOnGlThread stores the generated texture name; the private setter keeps
     * changes inside this class.
     */
    var cameraTextureId = -1
        private set

    /**
     * positionBuffer is the input to transformCoordinates2d and textureCoordsBuffer receives its
     * output, which is then uploaded to the second buffer object.
     */
    private var positionBuffer: FloatBuffer? = null
    private var textureCoordsBuffer: FloatBuffer? = null

    private var cameraShaderProgramId = 0

    private var positionAttributeLocation = 0
    private var textureCoordAttributeLocation = 0
    private var cameraTextureUniformLocation = 0

    /**
     * A single vertex array records both attribute bindings; index 0 of vertexBufferObjects holds
     * positions and index 1 holds texture coordinates.
     */
    private val vertexArrayObject = IntArray(1)
    private val vertexBufferObjects = IntArray(2)

    companion object {
        private const val CAMERA_VERTEX_SHADER_NAME = "shaders/camera_background.vert"
        private const val CAMERA_FRAGMENT_SHADER_NAME = "shaders/camera_background.frag"

        private const val POSITION_COORDS_PER_VERTEX = 2
        private const val TEXTURE_COORDS_PER_VERTEX = 2
        private const val FLOAT_SIZE = 4
        // Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
        // top-right), so four vertices cover the whole viewport.
        private val DEFAULT_POSITION_COORDS = floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f)
        // Initial texture coordinates, one pair per corner above; replaced by
        // updateTextureCoordinates once a frame reports a geometry change.
        private val DEFAULT_TEXTURE_COORDS = floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f)
    }

    @Throws(IOException::class)
    fun createOnGlThread(context: Context?) {
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        cameraTextureId = textures[0]
        setupTextureParameters()

        // Load the shader and initialize program-related locations
        loadCameraShader(context)

        // Initialize vertex buffer data and set up vertex attributes
        setupBuffers()
    }

    private fun setupTextureParameters() {
        // Camera images use the external OES target rather than GL_TEXTURE_2D; edges are clamped
        // and filtering is linear, with no mipmaps.
        val textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES30.glBindTexture(textureTarget, cameraTextureId)
        GLES30.glTexParameteri(textureTarget, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(textureTarget, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(textureTarget, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(textureTarget, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glBindTexture(textureTarget, 0)
    }

    private fun loadCameraShader(context: Context?) {
        // context!! throws NullPointerException on null, so createOnGlThread needs a non-null
        // context despite its nullable parameter.
        val vertexShader = ShaderUtil.loadGLShader(context!!, GLES30.GL_VERTEX_SHADER, CAMERA_VERTEX_SHADER_NAME)
        val fragmentShader = ShaderUtil.loadGLShader(context, GLES30.GL_FRAGMENT_SHADER, CAMERA_FRAGMENT_SHADER_NAME)

        val program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        GLES30.glUseProgram(program)
        cameraShaderProgramId = program

        // Once attached and linked, the shaders can be flagged for deletion; GL frees them only
        // when the program is deleted.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)

        // These lookups need the linked program; a name the shaders do not use yields -1.
        positionAttributeLocation = GLES30.glGetAttribLocation(cameraShaderProgramId, "a_Position")
        textureCoordAttributeLocation = GLES30.glGetAttribLocation(cameraShaderProgramId, "a_TexCoord")
        cameraTextureUniformLocation = GLES30.glGetUniformLocation(cameraShaderProgramId, "sTexture")
    }

    private fun setupBuffers() {
        GLES30.glGenVertexArrays(1, vertexArrayObject, 0)
        GLES30.glGenBuffers(2, vertexBufferObjects, 0)

        // The vertex array is bound before any pointer setup so that the attribute pointers and
        // enables below are recorded into it.
        GLES30.glBindVertexArray(vertexArrayObject[0])

        // Position buffer
        positionBuffer = createFloatBuffer(DEFAULT_POSITION_COORDS)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferObjects[0])
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            DEFAULT_POSITION_COORDS.size * FLOAT_SIZE,
            positionBuffer,
            GLES30.GL_STATIC_DRAW
        )
        // Offset 0 and stride 0 refer to the buffer bound to GL_ARRAY_BUFFER at this moment, so
        // the bind just above must come first.
        GLES30.glVertexAttribPointer(
            positionAttributeLocation,
            POSITION_COORDS_PER_VERTEX,
            GLES30.GL_FLOAT,
            false,
            0,
            0
        )
        GLES30.glEnableVertexAttribArray(positionAttributeLocation)

        // Texture buffer
        textureCoordsBuffer = createFloatBuffer(DEFAULT_TEXTURE_COORDS)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferObjects[1])
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            DEFAULT_TEXTURE_COORDS.size * FLOAT_SIZE,
            textureCoordsBuffer,
            GLES30.GL_STATIC_DRAW
        )
        GLES30.glVertexAttribPointer(
            textureCoordAttributeLocation,
            TEXTURE_COORDS_PER_VERTEX,
            GLES30.GL_FLOAT,
            false,
            0,
            0
        )
        GLES30.glEnableVertexAttribArray(textureCoordAttributeLocation)

        // The array-buffer binding is not part of vertex array state, so unbinding it after the
        // vertex array leaves the recorded attribute sources intact.
        GLES30.glBindVertexArray(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    private fun createFloatBuffer(array: FloatArray): FloatBuffer {
        // GL reads native memory, so the buffer is direct and in native byte order; eight floats
        // take 8 × 4 = 32 bytes.
        val buffer = ByteBuffer.allocateDirect(array.size * FLOAT_SIZE)
        buffer.order(ByteOrder.nativeOrder())
        val floatBuffer = buffer.asFloatBuffer()
        floatBuffer.put(array)
        // Rewinds so that GL and ARCore read from the first float.
        floatBuffer.position(0)
        return floatBuffer
    }

    fun draw(frame: Frame) {
        // The coordinate update runs before the timestamp check, so a geometry change is applied
        // even on a frame that is not drawn.
        if (frame.hasDisplayGeometryChanged()) {
            updateTextureCoordinates(frame)
        }
        // A zero timestamp is treated as a frame without a camera image yet, so nothing is drawn.
        if (frame.timestamp == 0L) {
            return
        }
        drawBackground()
    }

    private fun updateTextureCoordinates(frame: Frame) {
        // Rewinds so that the transformed coordinates are written from index 0.
        textureCoordsBuffer?.position(0)
        // ARCore maps each of the four corner positions to texture coordinates for the current
        // display rotation and aspect, writing eight floats.
        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            positionBuffer,
            Coordinates2d.TEXTURE_NORMALIZED,
            textureCoordsBuffer
        )

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferObjects[1])
        // Overwrites all 32 bytes of the second buffer in place; the vertex array already points
        // at it, so no attribute setup is repeated.
        GLES30.glBufferSubData(
            GLES30.GL_ARRAY_BUFFER,
            0,
            DEFAULT_TEXTURE_COORDS.size * FLOAT_SIZE,
            textureCoordsBuffer
        )
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    private fun drawBackground() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)

        GLES30.glUseProgram(cameraShaderProgramId)
        // The sampler reads texture unit 0, the unit made active above.
        GLES30.glUniform1i(cameraTextureUniformLocation, 0)

        GLES30.glBindVertexArray(vertexArrayObject[0])
        // Four strip vertices form two triangles that fill the viewport.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glBindVertexArray(0)
    }

    fun release() {
        GLES30.glDeleteVertexArrays(1, vertexArrayObject, 0)
        GLES30.glDeleteBuffers(2, vertexBufferObjects, 0)
        GLES30.glDeleteProgram(cameraShaderProgramId)
    }
}
