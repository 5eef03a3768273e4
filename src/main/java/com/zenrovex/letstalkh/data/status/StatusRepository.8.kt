package com.zenrovex.letstalkh.data.status

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    private val statusDao: StatusDao,
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    private val securePreferences: SecurePreferences,
    @ApplicationContext private val context: Context,
    private val database: LetsTalkhDatabase,
    private val gson: Gson
) {
    suspend fun savePublication(status: StatusEntity, dto: StatusUpdateDto, contacts: List<ContactEntity>, forcePeer: String? = null) {
        val payload = gson.toJson(dto)
        // Statuses below engagement version 2 ignore any stored recipient list, so every eligible
        // contact is sent the update again.
        val sharedWith: MutableSet<String> = if (status.engagementVersion < 2) {
            mutableSetOf()
        } else {
            // A missing or unparsable recipient list falls back to empty, which resends to all
            // eligible contacts rather than failing.
            runCatching { gson.fromJson(status.sharedWithJson, Array<String>::class.java).toMutableSet() }
                .getOrDefault(mutableSetOf())
        }
        // forcePeer receives the update even if it is already in the recipient list.
        contacts.filter { contact ->
            StatusProtocol.canShare(securePreferences, contact) && (contact.userId !in sharedWith || contact.userId == forcePeer)
        }.forEach { contact ->
            // Control message expires one day after the status timestamp
            val message = StatusProtocol.control(contact.userId, "STATUS_UPDATE", status.id, "STATUS_UPDATE::$payload", status.timestamp + 86400000L, status.timestamp.coerceAtMost(System.currentTimeMillis()))
            // An existing message with the same id is left alone, so repeated calls do not insert
            // duplicates.
            if (database.messageDao().getMessageById(message.messageId) == null) database.messageDao().insertMessage(message)
            sharedWith += contact.userId
        }
        // The merged recipient list is stored so the next call reaches only contacts not yet sent
        // this update.
        statusDao.savePublication(status.id, payload, gson.toJson(sharedWith))
    }

    private suspend fun broadcastStatusDeletion(statusId: String) {
        withContext(Dispatchers.IO) {
            try {
                val contacts = contactDao.getAllContacts()
                contacts.forEach { contact ->
                    // Use userId if available, fall back to pin
                    val targetPin = if (contact.userId.isNotBlank()) contact.userId else contact.pin
                    if (targetPin.isNotBlank()) {
                        // Failures are caught per contact, so one bad send does not stop the
                        // others.
                        try {
                            chatRepository.sendStatusDeletion(targetPin, contact.publicKeyHex, statusId)
                        } catch (e: Exception) {
                            android.util.Log.e("StatusRepo", "Failed to broadcast status deletion to $targetPin", e)
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("StatusRepo", "Error broadcasting status deletion", e)
            }
        }
    }

    /** Copies picked media into app-private storage; returns the source URI string if copying fails. */
    suspend fun saveMediaToCache(sourceUri: Uri, extension: String): String = withContext(Dispatchers.IO) {
        try {
            copyStatusFile(sourceUri, extension).absolutePath
        } catch (e: Exception) {
            Log.w("StatusRepo", "Could not copy status media", e)
            sourceUri.toString()
        }
    }

    private fun copyStatusFile(sourceUri: Uri, extension: String): File {
        val dir = File(context.filesDir, "statuses")
        dir.mkdirs()
        val target = File(dir, "status_${System.currentTimeMillis()}_${UUID.randomUUID()}.$extension")
        try {
            // A URI with no scheme is read as a plain file path.
            val input = if (sourceUri.scheme == "file" || sourceUri.scheme == null) {
                FileInputStream(File(sourceUri.path ?: sourceUri.toString()))
            } else {
                context.contentResolver.openInputStream(sourceUri)
            } ?: error("Could not read status media. Select it again and retry.")
            input.use { source -> target.outputStream().use { dest -> source.copyTo(dest) } }
            // A zero-length copy counts as a failure, so the caller falls back to the source URI.
            if (target.length() <= 0L) error("The status media file is empty. Select it again and retry.")
            return target
        } catch (e: Exception) {
            // The partial target file is removed before rethrowing, leaving no orphaned file.
            target.delete()
            throw e
        }
    }
}
