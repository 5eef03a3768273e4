/*
 * Wipes the app's local data and keystore keys and then kills its own process, either after too
 * many failed unlocks or when the server answers a signed status or tamper report with a wipe
 * request. checkAccess first runs the local gate, which finishes any interrupted wipe, checks the
 * failed-attempt limit and checks device integrity. It reports that result to the caller on the
 * main thread, then sends a signed event and may wipe. A JSON journal in noBackupFilesDir records
 * the pending wipe and its signed receipt before deletion starts, so a wipe cut short is resumed
 * on the next check and the receipt is delivered afterwards. A mutex serializes journal access and
 * wipes, and the wiping flag short-circuits every check once deletion has begun.
 */
package com.zenrovex.letstalkh.security

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.data.network.DeviceSecurityBody
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.service.BackgroundSyncService
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SelfDestructManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val securePreferences: SecurePreferences,
    private val databaseHolder: DatabaseHolder,
    private val chats: Lazy<ChatRepository>,
    private val api: LetsTalkhApi,
    private val sodium: LazySodiumAndroid
) {
    /**
     * Set only after the server answered a device_tamper event, so later checks send status
     * instead; it lives in memory and starts false again in a new process.
     */
    private var tamperReported = false
    @Volatile private var wiping = false
    private val gson = Gson()
    private val mutex = Mutex()
    /**
     * The journal and its AtomicFile backup and temp names are kept out of the noBackupFilesDir
     * cleanup, so the journal survives the wipe it describes.
     */
    private val journalFile = AtomicFile(File(context.noBackupFilesDir, JOURNAL_NAME))

    private data class WipeJournal(
        val complete: Boolean,
        val event: DeviceSecurityBody?
    )

    /**
     * Returns the local verdict unless the server demands a wipe; onLocalCheck can therefore fire
     * twice, first with the local result and then with false.
     */
    suspend fun checkAccess(onLocalCheck: (Boolean) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        val localAllowed = checkLocalAccess()
        withContext(Dispatchers.Main.immediate) { onLocalCheck(localAllowed) }
        if (wiping) return@withContext false
        // A failed local check is reported as device_tamper once per process; every other call
        // sends a plain status event.
        val action = if (!localAllowed && !tamperReported) "device_tamper" else "status"
        val userId = securePreferences.getUserId()
        val signed = signedEvent(action)
        val wipeRequired = signed?.let { body ->
            send(body).also { if (action == "device_tamper" && it != null) tamperReported = true }
        }
        // The user id is read again after the network call, so a wipe answer is ignored if the
        // signed-in account changed meanwhile.
        if (wipeRequired == true && userId == securePreferences.getUserId()) {
            withContext(Dispatchers.Main.immediate) { onLocalCheck(false) }
            executeSelfDestruct("wipe_completed")
            return@withContext false
        }
        localAllowed
    }

    internal suspend fun checkLocalAccess(): Boolean = withContext(Dispatchers.IO) {
        if (wiping) return@withContext false
        if (finishInterruptedWipe()) return@withContext false
        if (checkAndDestroy()) return@withContext false
        !DeviceIntegrityChecker(context).checkIntegrity().isCompromised
    }

    suspend fun checkAndDestroy(): Boolean {
        // With MAX_FAILED_ATTEMPTS at 5, a stored count of 5 or more wipes immediately.
        if (securePreferences.getFailedAuthCount() >= MAX_FAILED_ATTEMPTS) {
            executeSelfDestruct()
            return true
        }
        return false
    }

    suspend fun executeSelfDestruct() = executeSelfDestruct("failed_unlock")

    private suspend fun executeSelfDestruct(action: String) = withContext(Dispatchers.IO + NonCancellable) {
        mutex.withLock {
            // An unfinished journal is reused so its already signed event is kept; a missing or
            // completed journal is replaced by a fresh one with a newly signed event.
            val journal = readJournal()
                ?.takeIf { !it.complete }
                ?: WipeJournal(false, signedEvent(action))
            // A journal write failure is only logged, and the wipe still runs without a resumable
            // record.
            try {
                persistJournal(journal)
            } catch (e: IOException) {
                Log.e(TAG, "Could not persist the pending wipe receipt", e)
            }
            wipeAndClose(journal)
        }
    }

    private suspend fun finishInterruptedWipe(): Boolean = mutex.withLock {
        val journal = readJournal()
        when {
            // An unfinished journal resumes the wipe, while a completed one only retries
            // delivering its receipt and lets the check continue.
            journal?.complete == false -> {
                withContext(Dispatchers.IO + NonCancellable) { wipeAndClose(journal) }
                true
            }
            else -> { journal?.let { deliver(it) }; false }
        }
    }

    /**
     * Only a missing file maps to null; read or JSON errors propagate to the caller.
     */
    private fun readJournal(): WipeJournal? = try {
        journalFile.openRead().bufferedReader(Charsets.UTF_8)
            .use { gson.fromJson(it, WipeJournal::class.java) }
    } catch (_: FileNotFoundException) {
        null
    }

    /**
     * finishWrite commits the new contents in one step, and failWrite discards the partial write,
     * leaving the previous journal intact.
     */
    private fun persistJournal(journal: WipeJournal) {
        val stream = journalFile.startWrite()
        try {
            stream.write(gson.toJson(journal).toByteArray(Charsets.UTF_8))
            journalFile.finishWrite(stream)
        } catch (e: Exception) {
            journalFile.failWrite(stream)
            throw e
        }
    }

    private fun signedEvent(action: String): DeviceSecurityBody? {
        val userId = securePreferences.getUserId() ?: return null
        val privateHex = securePreferences.getIdentityPrivateKeyHex() ?: return null
        // 128 hex characters decode to the 64-byte secret key that libsodium's detached signing
        // takes.
        if (privateHex.length != 128) return null
        // Status events carry the current Unix seconds, while tamper and wipe events use 0, so
        // their signed message is the same on every call.
        val timestamp = if (action == "status") System.currentTimeMillis() / 1000 else 0L
        val message = "letstalkh-device-security-v1:$userId:$action:$timestamp".toByteArray(Charsets.UTF_8)
        val signature = ByteArray(64)
        val privateKey = runCatching {
            privateHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull() ?: return null
        return try {
            if (privateKey.size != 64 ||
                !sodium.cryptoSignDetached(signature, message, message.size.toLong(), privateKey)) null
            else DeviceSecurityBody(
                userId,
                action,
                timestamp,
                sodium.toHexStr(signature).lowercase(Locale.ROOT)
            )
        } finally {
            // The decoded key copy is zeroed whether signing succeeded, failed or threw.
            privateKey.fill(0)
        }
    }

    /**
     * Yields the server's wipe_required flag, or null on a 3-second timeout, a missing body or any
     * error; cancellation is rethrown, not swallowed.
     */
    private suspend fun send(event: DeviceSecurityBody): Boolean? = withTimeoutOrNull(3_000) {
        try { api.deviceSecurity(event).body()?.wipe_required } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }

    /**
     * With no signed event there is nothing to report, so the journal is dropped; otherwise it is
     * deleted only after the server answered and stays for a later retry.
     */
    private suspend fun deliver(journal: WipeJournal) {
        val event = journal.event ?: run {
            journalFile.delete()
            return
        }
        send(event)?.let { journalFile.delete() }
    }

    private suspend fun wipeAndClose(journal: WipeJournal) {
        // Set before any deletion so that concurrent checks return false at once.
        wiping = true
        // Sync work, the chat connection and scheduled jobs are stopped before the database and
        // preferences they use are destroyed.
        val steps = listOf<() -> Unit>(
            { context.stopService(Intent(context, BackgroundSyncService::class.java)) },
            { chats.get().disconnect() },
            { context.getSystemService(JobScheduler::class.java)?.cancelAll() },
            { databaseHolder.destroy() },
            { securePreferences.wipeAll() },
            { deleteContents(File(context.applicationInfo.dataDir, "shared_prefs")) },
            { destroyKeystoreKeys() },
            { eraseDatabases() },
            { deleteContents(context.filesDir) },
            { deleteContents(context.noBackupFilesDir, setOf(JOURNAL_NAME, "$JOURNAL_NAME.bak", "$JOURNAL_NAME.new")) },
            { deleteContents(context.cacheDir) },
            { context.getExternalFilesDirs(null).forEach { deleteContents(it) } },
            { context.externalCacheDirs.forEach { deleteContents(it) } }
        )
        var complete = true
        // Each step runs in isolation; one failure marks the wipe incomplete, so the journal stays
        // unfinished and the whole wipe reruns at the next check.
        steps.forEach { step ->
            try {
                step()
            } catch (e: Exception) {
                Log.e(TAG, "App data cleanup step failed", e)
                complete = false
            }
        }
        // Only a fully successful wipe marks the journal complete and tries to deliver the
        // receipt; any throwable there still kills the process.
        if (complete) try {
            val wiped = journal.copy(complete = true)
            persistJournal(wiped)
            deliver(wiped)
        } catch (e: Throwable) {
            Process.killProcess(Process.myPid()) // SIGKILL cannot be intercepted.
            throw e
        }
        // The process is killed whether or not every step succeeded.
        Process.killProcess(Process.myPid())
    }

    private fun eraseDatabases() {
        val random = SecureRandom()
        // Despite the name, the buffer is refilled with random bytes for each chunk; a 20,000-byte
        // file is written as 8,192, 8,192 and 3,616 bytes.
        val zeros = ByteArray(8_192)
        listOf("", "-wal", "-shm", "-journal").forEach { suffix ->
            val file = context.getDatabasePath(DB_NAME + suffix)
            // Missing files and symbolic links are skipped, so no link target is overwritten.
            if (!file.isFile || Files.isSymbolicLink(file.toPath())) return@forEach
            RandomAccessFile(file, "rw").use { out ->
                var remaining = out.length()
                while (remaining > 0) {
                    random.nextBytes(zeros)
                    val chunk = min(remaining, zeros.size.toLong()).toInt()
                    out.write(zeros, 0, chunk)
                    remaining -= chunk
                }
                out.fd.sync()
            }
        }
        // After overwriting, every database the Context knows is deleted, then whatever remains in
        // the database directory.
        context.databaseList().forEach(context::deleteDatabase)
        deleteContents(context.getDatabasePath(DB_NAME).parentFile)
    }

    private fun destroyKeystoreKeys() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Every alias in the app's AndroidKeyStore is deleted, not only ones this class created.
        Collections.list(keyStore.aliases()).forEach(keyStore::deleteEntry)
    }

    private fun deleteContents(directory: File?, keep: Set<String> = emptySet()) {
        // A null or symlinked directory is left alone, so links to outside locations are not
        // followed.
        if (directory == null || Files.isSymbolicLink(directory.toPath())) return
        directory.listFiles()?.filterNot { it.name in keep }?.forEach(::deleteTree)
    }

    private fun deleteTree(file: File) {
        // A symbolic link is removed itself without recursing into its target.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory) deleteContents(file)
        Files.deleteIfExists(file.toPath())
    }

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        private const val JOURNAL_NAME = "security-wipe.json"
        private const val TAG = "SelfDestruct"
        private const val DB_NAME = "letstalkh_encrypted.db"
    }
}
