// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** An EGL context holder that owns no EGL objects: there is no GPU on the JVM. */
public interface EglBase {
    /** The same attribute list as the real one: RGB 888, OpenGL ES 2 renderable, EGL_NONE. */
    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

    /** Shared between renderers and codec factories; only its identity matters here. */
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
