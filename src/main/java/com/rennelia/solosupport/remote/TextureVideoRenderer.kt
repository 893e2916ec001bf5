/*
 * Draws WebRTC video frames into a TextureView through an EglRenderer, which can show nothing
 * until it has both an init call with a shared EGL context and an available SurfaceTexture. Those
 * two can arrive in either order, so init and onSurfaceTextureAvailable both call
 * attachEglSurfaceIfReady, and whichever runs second creates the EGL surface. Every state flag is
 * read and written under rendererLock. Release is final: later init calls return without effect.
 */
package com.rennelia.solosupport.remote

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

class TextureVideoRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), RemoteVideoRenderer, TextureView.SurfaceTextureListener {

    private val eglRenderer = EglRenderer("SoLoTextureVideoRenderer")
    private val drawer = GlRectDrawer()
    private val rendererLock = Any()
    private var initialized = false
    private var released = false
    /**
     * True while the EGL surface exists; it blocks a second createEglSurface and tells
     * onSurfaceTextureDestroyed whether to wait.
     */
    private var hasEglSurface = false
    /**
     * Stored even before init, so init can pass the last requested value on to the renderer.
     */
    private var mirror = false

    init {
        surfaceTextureListener = this
        isOpaque = true
    }

    override fun init(sharedContext: EglBase.Context) {
        synchronized(rendererLock) {
            if (initialized || released) return
            eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, drawer, false)
            eglRenderer.setMirror(mirror)
            initialized = true
            // The view's size may still be zero here; setLayoutAspectRatio then does nothing, and
            // the texture callbacks set the ratio later.
            setLayoutAspectRatio(width, height)
            // If the texture became available before init, attach now; otherwise
            // onSurfaceTextureAvailable attaches it.
            surfaceTexture?.let { attachEglSurfaceIfReady(it) }
        }
    }

    override fun release() {
        val wasInitialized: Boolean
        synchronized(rendererLock) {
            if (released) return
            // The flags flip first, so onFrame, setMirror and clearImage calls made during
            // shutdown return early.
            released = true
            wasInitialized = initialized
            initialized = false
            hasEglSurface = false
        }
        if (wasInitialized) {
            // Runs after the lock is dropped, and only if init had set the renderer up.
            eglRenderer.release()
        }
        drawer.release()
    }

    override fun setMirror(mirror: Boolean) {
        synchronized(rendererLock) {
            this.mirror = mirror
            if (!initialized || released) return
            eglRenderer.setMirror(mirror)
        }
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        setLayoutAspectRatio(width, height)
    }

    override fun clearImage() {
        synchronized(rendererLock) {
            if (!initialized || released) return
            eglRenderer.clearImage()
        }
    }

    override fun onFrame(frame: VideoFrame) {
        synchronized(rendererLock) {
            if (!initialized || released) return
            eglRenderer.onFrame(frame)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        synchronized(rendererLock) {
            setDefaultBufferSize(surface, width, height)
            setLayoutAspectRatio(width, height)
            attachEglSurfaceIfReady(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        synchronized(rendererLock) {
            setDefaultBufferSize(surface, width, height)
            setLayoutAspectRatio(width, height)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The latch lets this callback wait for the render thread; with no EGL surface it is
        // counted down at once, so the wait ends immediately.
        val latch = CountDownLatch(1)
        synchronized(rendererLock) {
            if (initialized && hasEglSurface && !released) {
                eglRenderer.releaseEglSurface { latch.countDown() }
            } else {
                latch.countDown()
            }
            // Cleared so that a later onSurfaceTextureAvailable can create a fresh EGL surface.
            hasEglSurface = false
        }
        // Give the render thread a short time to drop the EGL surface before the texture goes away.
        latch.await(500, TimeUnit.MILLISECONDS)
        // Returning true tells TextureView the SurfaceTexture may be freed; this happens even if
        // the 500 ms wait timed out.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    private fun attachEglSurfaceIfReady(surface: SurfaceTexture) {
        // Both callers hold rendererLock; hasEglSurface keeps it to one EGL surface per texture.
        if (!initialized || released || hasEglSurface) return
        eglRenderer.createEglSurface(surface)
        hasEglSurface = true
    }

    private fun setDefaultBufferSize(surface: SurfaceTexture, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        surface.setDefaultBufferSize(width, height)
    }

    private fun setLayoutAspectRatio(width: Int, height: Int) {
        // The ratio is width over height, so 1080 by 1920 gives 0.5625; zero sizes, and calls made
        // before init or after release, are skipped.
        if (!initialized || width <= 0 || height <= 0 || released) return
        eglRenderer.setLayoutAspectRatio(width.toFloat() / height.toFloat())
    }
}
