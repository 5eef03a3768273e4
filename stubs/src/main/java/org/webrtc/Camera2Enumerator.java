/*
 * Stand-in for WebRTC's Camera2Enumerator (stream-webrtc-android). The cameras and their facing are read
 * from the system's CameraManager, as the real one reads them; its capturers open no camera and deliver no
 * frame: they tell their observer that capture started or stopped, and switch between the listed cameras.
 * Only the members the app calls are here.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;

public class Camera2Enumerator implements CameraEnumerator {
    final Context context;
    final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public java.util.List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // The real enumerator lists each camera's sizes and frame-rate ranges; this one always
        // lists none.
        return java.util.Collections.emptyList();
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new StandInCapturer(deviceName, eventsHandler);
    }

    private int facing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing == null ? -1 : facing;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return -1;
        }
    }

    private final class StandInCapturer implements CameraVideoCapturer {
        private final CameraEventsHandler eventsHandler;
        private final Handler main = new Handler(Looper.getMainLooper());
        private String deviceName;
        private CapturerObserver observer;
        private boolean capturing;
        private boolean disposed;

        StandInCapturer(String deviceName, CameraEventsHandler eventsHandler) {
            if (!Arrays.asList(getDeviceNames()).contains(deviceName)) {
                throw new IllegalArgumentException("Camera name " + deviceName + " does not match any known camera device.");
            }
            this.deviceName = deviceName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            this.observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            // Unlike the real capturer, which throws when initialize() was not called first, this
            // one starts anyway; with no observer the start is simply not reported.
            if (disposed) throw new IllegalStateException("Capturer is disposed.");
            if (capturing) return;
            capturing = true;
            // Both callbacks run on the caller's thread before startCapture returns, whereas the
            // real capturer makes them from its camera thread once the camera session opens.
            if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
            if (observer != null) observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            if (observer != null) observer.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        }

        /**
         * Ignored here; the real capturer restarts capture with the new format.
         */
        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public synchronized void dispose() {
            stopCapture();
            disposed = true;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            String[] names = getDeviceNames();
            int index = Arrays.asList(names).indexOf(deviceName);
            if (names.length < 2) {
                reportSwitchError(switchEventsHandler, "No camera to switch to.");
                return;
            }
            switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
            if (!Arrays.asList(getDeviceNames()).contains(cameraName)) {
                reportSwitchError(switchEventsHandler, "Attempted to switch to unknown camera device " + cameraName);
                return;
            }
            deviceName = cameraName;
            boolean front = isFrontFacing(cameraName);
            // The real capturer answers on its camera thread, after the switch.
            if (switchEventsHandler != null) main.post(() -> switchEventsHandler.onCameraSwitchDone(front));
        }

        private void reportSwitchError(CameraSwitchHandler handler, String error) {
            if (handler != null) main.post(() -> handler.onCameraSwitchError(error));
        }
    }
}
