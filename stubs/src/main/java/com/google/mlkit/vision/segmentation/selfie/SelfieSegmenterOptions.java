/*
 * Stand-in for ML Kit's selfie segmenter options (com.google.mlkit:segmentation-selfie). The stand-in segmenter
 * ignores them; only the members the app calls are here.
 */
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    private SelfieSegmenterOptions() {
    }

    public static class Builder {
        public Builder setDetectorMode(int mode) {
            return this;
        }

        public Builder enableRawSizeMask() {
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
