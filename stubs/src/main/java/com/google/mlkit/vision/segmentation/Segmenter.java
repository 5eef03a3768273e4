/*
 * Stand-in for ML Kit's Segmenter client (com.google.mlkit:segmentation-selfie). Only the members the app calls
 * are here.
 */
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

public interface Segmenter extends Closeable {
    Task<SegmentationMask> process(InputImage image);

    @Override
    void close();
}
