package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile

/** Joins the clips of one camera recording session, such as those before and after a camera flip. */
object VideoTrimmer {
    /**
     * Joins [segments] (file URIs, in recording order) into one video in the cache and returns its
     * file URI; throws when they cannot be joined (see [InstantVideoTrimmer.mergeVideoSegments]).
     */
    suspend fun stitchVideos(context: Context, segments: List<Uri>): Uri =
        Uri.fromFile(InstantVideoTrimmer.mergeVideoSegments(context, segments.map { it.toFile() }))
}
