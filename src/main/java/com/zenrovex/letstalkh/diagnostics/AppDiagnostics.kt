/*
 * Keeps a bounded on-disk crash log of exception class names and stack frames, then turns it into
 * a plain-text report for export. recordCrash and importLegacyCrash append to the same file under
 * the object's lock, writing only stackSummary output or filtered frame lines, so exception
 * messages never reach it. createReport reads that log back and adds build and device details,
 * plus process-exit records on API 30 and above. It then overwrites a single report file in the
 * cache directory.
 */
package com.zenrovex.letstalkh.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.util.Collections
import java.util.IdentityHashMap

object AppDiagnostics {
    private const val LIMIT = 128 * 1024
    private fun crashFile(context: Context): File = File(context.filesDir, "diagnostics/crashes.txt")
    internal fun reportFile(context: Context): File = File(context.cacheDir, "diagnostic_exports/letstalkh-diagnostics.txt")

    /**
     * Walks the cause chain for at most 6 throwables, writing each class name and up to 32 frames.
     * The identity set stops the walk when a cause loops back to one already written. The whole
     * text is then cut to 24 × 1024 = 24576 characters.
     */
    internal fun stackSummary(error: Throwable): String = buildString {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        for (depth in 0 until 6) {
            val item = current ?: break
            if (!seen.add(item)) break
            append(item.javaClass.name).append('\n')
            item.stackTrace.take(32).forEach { frame ->
                append("  at ").append(frame.className).append('.').append(frame.methodName)
                    .append('(').append(frame.fileName).append(':').append(frame.lineNumber).append(')')
                    .append('\n')
            }
            current = item.cause
        }
    }.take(24 * 1024)

    /**
     * runCatching swallows write failures, so recording a crash cannot raise a second exception.
     * Once the file passes LIMIT (131072 bytes) it is emptied before the next append, so it
     * exceeds the limit by at most one entry.
     */
    @Synchronized
    fun recordCrash(context: Context, error: Throwable) {
        runCatching {
            val file = crashFile(context).apply { parentFile?.mkdirs() }
            if (file.length() > LIMIT) file.writeText("")
            file.appendText("${System.currentTimeMillis()} 0.1.35\n" +
                "${stackSummary(error)}\n")
        }
    }

    @Synchronized
    fun importLegacyCrash(context: Context) {
        runCatching {
            val legacy = File(context.getExternalFilesDir(null), "crash_letstalkh.txt")
            if (!legacy.isFile) return@runCatching
            // Reads only the last min(length, LIMIT) bytes. For example, a 200000-byte file is
            // sought to offset 68928 and 131072 bytes are read.
            val tail = RandomAccessFile(legacy, "r").use { file ->
                val size = minOf(file.length(), LIMIT.toLong()).toInt()
                file.seek(file.length() - size)
                ByteArray(size).also(file::readFully).toString(Charsets.UTF_8)
            }
            // Only stack frame lines are kept from the legacy file.
            val sanitized = tail.lineSequence()
                .filter { it.startsWith("\tat ") }
                .map { it.take(256) }
                .toList()
                .takeLast(64)
                .joinToString("\n")
            if (sanitized.isNotBlank()) {
                val consent = crashFile(context).apply { parentFile?.mkdirs() }
                if (consent.length() > LIMIT) consent.writeText("")
                consent.appendText("Legacy crash locations\n$sanitized\n")
            }
            // The legacy file is deleted even when no frame line survived, but an exception
            // earlier in the block skips the deletion.
            legacy.delete()
        }
    }

    fun createReport(context: Context): File {
        val report = buildString {
            append("LetsTalkh diagnostic report\n")
            append("Version: ").append("0.1.35").append(" (")
                .append(36).append(")\n")
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("; Android ").append(Build.VERSION.RELEASE).append("; API ")
                .append(Build.VERSION.SDK_INT).append('\n')
            append("Generated: ").append(System.currentTimeMillis()).append('\n')
            if (Build.VERSION.SDK_INT >= 30) {
                val manager = context.getSystemService(ActivityManager::class.java)!!
                // A pid of 0 asks for records from any process of this package, limited to 12
                // entries.
                manager.getHistoricalProcessExitReasons(context.packageName, 0, 12)
                    .forEach { reason ->
                        append("Exit: time=").append(reason.timestamp)
                            .append(" reason=").append(reason.reason)
                            .append(" status=").append(reason.status)
                            .append(" pssKiB=").append(reason.pss).append('\n')
                    }
            }
            val collected = crashFile(context)
            if (collected.isFile) {
                collected.bufferedReader().use { it.readText().takeLast(LIMIT) }
                    .also { append(it).append('\n') }
            }
            append("Report excludes message contents, account identifiers, credentials and ")
            append("exception messages.\n")
        }
        return reportFile(context).apply {
            parentFile?.mkdirs()
            writeText(report)
        }
    }
}
