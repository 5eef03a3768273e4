/*
 * Runs a scheduled chat backup that writes an encrypted export into a folder the user picked and
 * records whether it worked. The companion's schedule registers or cancels a single periodic job
 * under id 2416 from the saved backup settings. When the system starts that job, onStartJob checks
 * the database, password and current network against the same settings, then exports on an IO
 * coroutine. The coroutine reports completion through jobFinished, and onStopJob or onDestroy
 * cancel it. Any document created for a failed or cancelled run is deleted, so no partial backup
 * stays in the folder.
 */
package com.zenrovex.letstalkh.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import com.zenrovex.letstalkh.data.ChatBackupRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ChatBackupJob : Hilt_ChatBackupJob() {
    @Inject lateinit var preferences: SecurePreferences
    @Inject lateinit var backups: ChatBackupRepository
    @Inject lateinit var holder: DatabaseHolder
    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // With no open database or no backup password, the run is reported finished with a
        // reschedule request and no work starts.
        if (!holder.isInitialized() || preferences.backupValue("password").isBlank()) {
            jobFinished(params, true)
            return false
        }
        val network = getSystemService(ConnectivityManager::class.java)!!
        val capabilities = network.getNetworkCapabilities(network.activeNetwork)
        // && binds tighter than ||, so the run is allowed when Wi-Fi is enabled and the active
        // network is Wi-Fi, or cellular is enabled and it is cellular. With the defaults, only
        // Wi-Fi qualifies.
        val allowed = capabilities != null && (
            preferences.backupValue("wifi", "true") == "true" &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            preferences.backupValue("cellular", "false") == "true" &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        )
        if (!allowed) {
            jobFinished(params, true)
            return false
        }
        // A fresh scope per run, kept in task so that onStopJob and onDestroy can cancel it.
        task = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var created: Uri? = null
            try {
                val tree = Uri.parse(preferences.backupValue("tree"))
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree),
                )
                // Colons are replaced so the file name holds none: a time such as 10:15:30 becomes
                // 10-15-30.
                val stamp = LocalDateTime.now().toString().replace(':', '-')
                val target = DocumentsContract.createDocument(
                    contentResolver,
                    parent,
                    "application/octet-stream",
                    "letstalkh-$stamp.ltbackup",
                ) ?: throw IllegalStateException("Backup folder unavailable")
                // Set only once the document exists, so each catch branch deletes it only if it
                // was actually created.
                created = target
                // The media setting is a comma-separated list with blanks dropped: "a,,b" gives
                // {a, b}, and an empty value gives an empty set.
                backups.export(
                    uri = target,
                    password = preferences.backupValue("password").toCharArray(),
                    media = preferences.backupValue("media").split(',').filter(String::isNotBlank).toSet(),
                ) { }
                preferences.saveBackupValue("last_backup", System.currentTimeMillis().toString())
                // A successful run clears any earlier failure message.
                preferences.saveBackupValue("error", "")
                jobFinished(params, false)
            } catch (cancelled: CancellationException) {
                created?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
                jobFinished(params, true)
                throw cancelled
            } catch (_: Exception) {
                preferences.saveBackupValue("error", "Automatic backup failed. Check your backup folder and try again.")
                created?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
                jobFinished(params, true)
            } catch (problem: Throwable) {
                created?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
                jobFinished(params, true)
                throw problem
            }
        }
        // The work goes on in the coroutine, which ends the job itself through jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        // Returning true asks the system to run the job again later.
        return true
    }

    override fun onDestroy() {
        task?.cancel()
        super.onDestroy()
    }

    companion object {
        fun schedule(context: Context, frequency: String) {
            val scheduler = context.getSystemService(JobScheduler::class.java)!!
            // "off", or neither network type enabled, removes any existing schedule.
            if (frequency == "off") {
                scheduler.cancel(2416)
                return
            }
            val preferences = SecurePreferences(context)
            if (preferences.backupValue("wifi", "true") != "true" &&
                preferences.backupValue("cellular", "false") != "true"
            ) {
                scheduler.cancel(2416)
                return
            }
            // Without a folder or password, any existing schedule is left as it is.
            if (preferences.backupValue("tree").isBlank() || preferences.backupValue("password").isBlank()) {
                return
            }
            // An unrecognized frequency also returns and leaves any existing schedule unchanged.
            val days = when (frequency) {
                "daily" -> 1L
                "weekly" -> 7L
                "monthly" -> 30L
                else -> return
            }
            // With cellular enabled, any network satisfies the job, and onStartJob then applies
            // the finer checks. Otherwise it waits for an unmetered network.
            val networkPreference = if (preferences.backupValue("cellular", "false") == "true") {
                JobInfo.NETWORK_TYPE_ANY
            } else {
                JobInfo.NETWORK_TYPE_UNMETERED
            }
            // The period is days in milliseconds with a one-hour flex. Weekly gives 7 × 86,400,000
            // = 604,800,000 ms.
            val info = JobInfo.Builder(2416, ComponentName(context, ChatBackupJob::class.java))
                .setPersisted(true)
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(networkPreference)
                .setPeriodic(days * 24 * 60 * 60 * 1000L, 60 * 60 * 1000L)
                .build()
            // Throws IllegalStateException when the scheduler rejects the job.
            check(scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS) {
                "Android could not schedule this backup"
            }
        }
    }
}
