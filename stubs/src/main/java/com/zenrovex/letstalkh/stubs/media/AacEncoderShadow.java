/*
 * Stand-in for a device's AAC encoder, which Robolectric's MediaCodec lacks: its fallback codec has 512-byte
 * buffers, too small for the call recorder's 10 ms chunks. This shadow (src/test/resources/robolectric.properties)
 * gives MediaCodec.createEncoderByType("audio/mp4a-latm") room for them and passes the PCM through unencoded;
 * Robolectric's MediaMuxer writes it out as the track's samples.
 */
package com.zenrovex.letstalkh.stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class AacEncoderShadow extends ShadowMediaCodec {
    // Robolectric clears its codecs after each test, so the encoder is added for each codec made.
    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }
}
