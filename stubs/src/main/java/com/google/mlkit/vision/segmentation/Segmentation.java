/*
 * Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie), which is not served here and
 * whose model runs in native TFLite code. The segmenter it returns reports itself unavailable: every process()
 * task fails with MlKitException.UNAVAILABLE, so no mask is ever produced.
 */
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public final class Segmentation {
    private Segmentation() {
    }

    public static Segmenter getClient(SelfieSegmenterOptions options) {
        return new Segmenter() {
            @Override
            public Task<SegmentationMask> process(InputImage image) {
                return Tasks.forException(new MlKitException(
                        "Selfie segmentation is not available on this device", MlKitException.UNAVAILABLE));
            }

            @Override
            public void close() {
            }
        };
    }
}
