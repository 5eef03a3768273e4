/*
 * Stand-in for WebRTC's EglBase (stream-webrtc-android): the real one opens an EGL display, which needs
 * WebRTC's GPU set-up. Here an EglBase only hands out a Context token and can be released; nothing is
 * drawn. Only the members the app calls are here (create(), getEglBaseContext(), release(), Context, CONFIG_PLAIN).
 */
package org.webrtc;

public interface EglBase {
    /** EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_RENDERABLE_TYPE EGL_OPENGL_ES2_BIT, EGL_NONE. */
    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

    interface Context {
        long NO_CONTEXT = 0;

        long getNativeEglContext();
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = () -> Context.NO_CONTEXT;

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
