package com.zenrovex.letstalkh.data.status

import android.content.Context

import com.zenrovex.letstalkh.data.network.appBackendEndpoint

import java.io.File
import java.net.URI

fun remoteStatusMediaUrl(reference: String?): String? =
    appBackendEndpoint.mediaUrl(reference)?.toString()

/**
 * Any parse or file-system error gives null. Canonicalising resolves ".." and symlinks before the
 * parent check, so "dir/../x" is rejected.
 */
fun localStatusMediaFile(directory: File, reference: String?): File? =
    reference?.let { value ->
        runCatching {
            when {
                value.startsWith("/") -> File(value)
                value.startsWith("file:/") ->
                    URI(value).takeIf {
                        it.rawAuthority == null && it.rawQuery == null && it.rawFragment == null
                    }?.let(::File)
                else -> null
            }?.let { file ->
                val canonical = file.canonicalFile
                // Only regular files placed directly inside the given directory are accepted.
                if (canonical.parentFile == directory.canonicalFile && canonical.isFile) {
                    canonical
                } else {
                    null
                }
            }
        }.getOrNull()
    }

fun cachedContactStatusFile(
    directory: File,
    statusId: String,
    reference: String?,
): File? = localStatusMediaFile(directory, reference)?.takeIf {
    // The trailing underscore keeps ids apart: id "ab" does not match "status_cached_abc_1.jpg".
    it.name.startsWith("status_cached_${statusId}_")
}

fun statusMediaSource(context: Context, status: StatusEntity, reference: String?): String? =
    // Own statuses may use any file in the status directory; contact statuses
    // only their cached copy. Otherwise fall back to the remote media URL.
    (
        if (status.userId == "MY_STATUS") {
            localStatusMediaFile(File(context.filesDir, "statuses"), reference)
        } else {
            cachedContactStatusFile(File(context.filesDir, "statuses"), status.id, reference)
        }
        )?.absolutePath ?: remoteStatusMediaUrl(reference)
