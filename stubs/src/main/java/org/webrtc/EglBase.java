/*
 * Stand-in for WebRTC's EglBase (stream-webrtc-android): the real one opens an EGL display, which needs
 * WebRTC's GPU set-up. Here an EglBase only hands out a Context token and can be released; nothing is
 * drawn. Only the members the app calls are here (create(), getEglBaseContext(), release(), Context).
 */
package org.webrtc;

public interface EglBase {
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
