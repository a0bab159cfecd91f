// Stand-in for GLSurfaceView's GL render thread (there is no GL here): while resumed it runs
// the renderer as the platform does, onSurfaceCreated, onSurfaceChanged with the view's size,
// then onDrawFrame about 30 times a second on its own thread, until onPause or detach.
package cubi.casa.cubicapture.stubs

import android.opengl.GLSurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView
    private var renderer: GLSurfaceView.Renderer? = null
    private var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    private var surfaceCreated = false

    @Volatile
    private var running = false
    private var thread: Thread? = null

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
    }

    @Implementation
    protected fun setRenderMode(renderMode: Int) {
        this.renderMode = renderMode
    }

    @Implementation
    protected fun getRenderMode(): Int = renderMode

    @Implementation
    protected fun onResume() {
        val renderer = renderer ?: return
        if (running) return
        running = true
        thread = Thread({
            if (!surfaceCreated || !view.preserveEGLContextOnPause) renderer.onSurfaceCreated(null, null)
            surfaceCreated = true
            // 480x640 while the view is not measured
            renderer.onSurfaceChanged(null, view.width.takeIf { it > 0 } ?: 480, view.height.takeIf { it > 0 } ?: 640)
            // The view may attach after it is resumed; it stops drawing once detached.
            var attached = false
            var nextFrame = System.nanoTime()
            while (running && !(attached && !view.isAttachedToWindow)) {
                attached = attached || view.isAttachedToWindow
                // This draws on every pass even under RENDERMODE_WHEN_DIRTY, where the platform
                // draws only after requestRender. Null also stands here where the platform passes
                // its GL10.
                renderer.onDrawFrame(null)
                // Frames keep to the clock, however long drawing took.
                nextFrame += FRAME_NANOS
                Thread.sleep(maxOf(0L, (nextFrame - System.nanoTime()) / 1_000_000))
            }
            running = false
        }, "GLThread stand-in").apply { start() }
    }

    @Implementation
    protected fun onPause() {
        running = false
        // As on the platform, the call returns once the render thread has stopped drawing.
        thread?.takeIf { it != Thread.currentThread() }?.join(JOIN_MILLIS)
        thread = null
    }

    private companion object {
        const val FRAME_NANOS = 1_000_000_000L / 30
        const val JOIN_MILLIS = 2000L
    }
}
