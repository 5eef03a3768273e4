/*
 * Writes and reads password-encrypted chat backups as a zip stream wrapped by BackupCipher. Export
 * opens one read transaction and writes a manifest, optional migration identity and hidden-chat
 * settings, then one JSON array per table, then the media files referenced by exported messages.
 * Restore first copies the source to a local file and decrypts it once in full as a check. It then
 * decrypts it again and replays the entries inside one write transaction, staging media in a cache
 * folder and moving it into place. Migration adds the key tables on both sides and is allowed only
 * before registration; copyLimited caps every stream at maxBytes.
 */
package com.zenrovex.letstalkh.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zenrovex.letstalkh.crypto.prekeys.PrivateKeyVault
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.media.OfflineMediaFiles
import com.zenrovex.letstalkh.security.BackupCipher
import com.zenrovex.letstalkh.security.HiddenChatProtection
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The database is held as a lambda and resolved on each export or restore call, not captured once.
 * keyStore may be null; code paths that touch vault-encrypted private keys then fail through
 * checkNotNull or requireNotNull.
 */
@Singleton
class ChatBackupRepository private constructor(
    private val context: Context,
    private val preferences: SecurePreferences,
    private val database: () -> LetsTalkhDatabase,
    private val keyStore: KeyStoreManager?,
) {
    /**
     * Hilt entry point; each use asks the holder for its current database.
     */
    @Inject constructor(
        @ApplicationContext context: Context,
        holder: DatabaseHolder,
        preferences: SecurePreferences,
        keyStore: KeyStoreManager,
    ) : this(context, preferences, { holder.getDatabase() }, keyStore)

    /**
     * Wraps a fixed database instance; with the default null keyStore, migration export and
     * key-table restores cannot run.
     */
    constructor(
        context: Context,
        preferences: SecurePreferences,
        database: LetsTalkhDatabase,
        keyStore: KeyStoreManager? = null,
    ) : this(context, preferences, { database }, keyStore)
    /**
     * setOf keeps insertion order, so export writes tables in this order and a migration restore
     * clears them in reverse order.
     */
    private val tables = setOf("messages", "contacts", "contact_requests", "calls", "groups", "group_members", "group_settings", "group_message_read_receipts", "group_message_receipts", "broadcast_lists")
    /**
     * Key material tables, exported only when migration is true and restored only when
     * allowMigrationCredentials is set.
     */
    private val cryptoTables = setOf(
        "ratchet_sessions",
        "local_prekeys",
        "local_signed_prekey",
        "group_sender_keys",
        "skipped_group_message_keys",
    )
    private val gson = Gson()
    /**
     * 10 × 1024³ = 10,737,418,240 bytes; this caps exported media, the copied archive, each
     * decrypt pass and the restored rows plus media together.
     */
    private val maxBytes = 10L * 1024 * 1024 * 1024
    /**
     * Runtime type that lets Gson read hidden-chats.json back into a map keyed by string.
     */
    private val hiddenChatsType = object : TypeToken<Map<String, HiddenChatProtection>>() {}.type

    /**
     * percent runs from 0 to 85 across the tables and from 85 to 99 across the media, while
     * progress receives text labels. The password array is zeroed and the destination closed even
     * when export fails.
     */
    suspend fun export(uri: Uri, password: CharArray, media: Set<String>, migration: Boolean = false, percent: ((Int) -> Unit)? = null, progress: (String) -> Unit): Unit = withContext(Dispatchers.IO) {
        // A writable handle is needed because beginTransaction below holds all table reads in one
        // consistent state.
        val db = database().openHelper.writableDatabase
        // Mode "wt" truncates any existing content at the destination before writing.
        val output = context.contentResolver.openOutputStream(uri, "wt") ?: error("Cannot open backup destination")
        try {
            // Bytes flow zip → buffer → cipher → output, and closing the zip through use flushes
            // the whole chain.
            BackupCipher.encrypt(output, password).use { encrypted -> ZipOutputStream(BufferedOutputStream(encrypted)).use { zip ->
                val manifest = JsonObject().apply {
                    // Restore compares pin and key here against the device identity, or against
                    // the expected migration identity.
                    addProperty("version", 1); addProperty("pin", preferences.getPin()); addProperty("key", preferences.getIdentityPublicKeyHex())
                    addProperty("schema", db.version); addProperty("created_at", System.currentTimeMillis())
                    // Missing preference values become empty strings, so validate() is the check
                    // that rejects an incomplete identity.
                    if (migration) {
                        checkNotNull(keyStore) { "Identity migration requires the device vault" }
                        val identity = MigrationIdentity(
                            preferences.getPin() ?: "",
                            preferences.getUserId() ?: "",
                            preferences.getIdentityPublicKeyHex() ?: "",
                            preferences.getIdentityPrivateKeyHex() ?: "",
                            preferences.getDisplayName() ?: "",
                            preferences.getProfilePicRemoteUrl(),
                            preferences.getProfilePicPrivacy(),
                        )
                        identity.validate()
                        add("migration", gson.toJsonTree(identity))
                    }
                }
                // This must be the first entry, because restore and inspectMigration both reject
                // an archive whose first entry is anything else.
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(gson.toJson(manifest).toByteArray()); zip.closeEntry()
                // Written only for migration and only when non-empty. The 1,048,576-byte cap
                // matches the 1024 × 1024 read limit that restore applies to this entry.
                if (migration) preferences.migrationHiddenChats().takeIf(Map<String, HiddenChatProtection>::isNotEmpty)?.let { chats ->
                    val bytes = gson.toJson(chats).toByteArray()
                    require(bytes.size <= 1_048_576) { "Hidden chat settings are too large to migrate" }
                    zip.putNextEntry(ZipEntry("hidden-chats.json")); zip.write(bytes); zip.closeEntry()
                }
                val exportedTables = tables + if (migration) cryptoTables else emptySet()
                // The linked set drops files referenced by several messages and keeps discovery
                // order for the media progress labels.
                val mediaFiles = linkedSetOf<File>()
                var tableIndex = 0
                // Only reads run inside this transaction; it keeps every table snapshot from the
                // same database state.
                db.beginTransaction()
                try {
                    exportedTables.forEach { table ->
                        coroutineContext.ensureActive()
                        progress("Backing up ${table.replace('_', ' ')}…")
                        // After this increment tableIndex is 1-based, so tableIndex - 1 counts the
                        // tables already finished in the percent formula.
                        tableIndex++
                        val safeMessages = " WHERE content NOT LIKE 'LOCAL_MEDIA::%'" +
                            " AND disappearAfterMs IS NULL AND expiresAtTimestamp IS NULL" +
                            " AND scheduledAt IS NULL AND deletedAt IS NULL" +
                            " AND type NOT IN ('GHOST_TEXT','GHOST_MEDIA','EPHEMERAL_REMOVED','EPHEMERAL_CONTROL','FADE_NOTICE')"
                        // Messages skip local-media content, disappearing, expiring, scheduled and
                        // deleted rows, and the listed ghost or ephemeral types. Receipts are kept
                        // only for messages that pass the same filter.
                        val filter = when (table) {
                            "messages" -> safeMessages
                            "group_message_receipts" -> " WHERE messageId IN (SELECT messageId FROM messages$safeMessages)"
                            else -> ""
                        }
                        db.query("SELECT * FROM `$table`$filter").use { cursor ->
                            zip.putNextEntry(ZipEntry("tables/$table.json")); val writer = JsonWriter(OutputStreamWriter(zip, Charsets.UTF_8))
                            // The floor of 1 avoids division by zero on an empty table; when
                            // percent is null the value is never read.
                            val rows = if (percent != null) maxOf(cursor.count, 1) else 1
                            var lastProgress = -1
                            writer.beginArray(); while (cursor.moveToNext()) {
                                coroutineContext.ensureActive(); writer.beginObject()
                                cursor.columnNames.forEachIndexed { index, name ->
                                    if (table == "messages" && name == "reportProof") return@forEachIndexed
                                    writer.name(name)
                                    when (cursor.getType(index)) {
                                        Cursor.FIELD_TYPE_NULL -> writer.nullValue(); Cursor.FIELD_TYPE_INTEGER -> writer.value(cursor.getLong(index)); Cursor.FIELD_TYPE_FLOAT -> writer.value(cursor.getDouble(index))
                                        Cursor.FIELD_TYPE_BLOB -> {
                                            val raw = cursor.getBlob(index)
                                            // These keys are vault-encrypted on this device. They
                                            // are decrypted here so the archive carries the raw 32
                                            // bytes, and restore re-encrypts them with the
                                            // destination vault.
                                            val value = if (table in setOf("local_prekeys", "local_signed_prekey") && name == "privateKey") {
                                                PrivateKeyVault.decrypt(requireNotNull(keyStore), raw)
                                            } else raw
                                            try {
                                                // Blobs are wrapped as {"blob": base64} so restore
                                                // can tell them apart from plain strings; restore
                                                // accepts that form only in the key tables.
                                                writer.beginObject().name("blob").value(Base64.getEncoder().encodeToString(value)).endObject()
                                            } finally {
                                                // Zeroes whichever buffer was encoded, either the
                                                // raw cursor blob or the decrypted private key, even
                                                // if the write throws.
                                                value.fill(0)
                                            }
                                        }
                                        else -> writer.value(cursor.getString(index))
                                    }
                                }; writer.endObject()
                                if (percent != null) {
                                    // Example: 10 tables, third table, row 50 of 100 gives
                                    // rowProgress 0.5 and ((2 + 0.5) × 85 / 10) = 21.25, reported
                                    // as 21.
                                    val rowProgress = (cursor.position + 1.0) / rows
                                    val current = (((tableIndex - 1) + rowProgress) * 85 / exportedTables.size).toInt()
                                    // Calls percent only when the whole-number value changes, not
                                    // once per row.
                                    if (current != lastProgress) {
                                        percent(current); lastProgress = current
                                    }
                                }
                                // runCatching skips any message whose content does not parse as a
                                // media payload, so ordinary text rows add no media.
                                if (table == "messages" && media.isNotEmpty()) runCatching {
                                    val content = cursor.getString(cursor.getColumnIndexOrThrow("content")).removePrefix("letstalkh-media-v1:")
                                    val payload = gson.fromJson(content, MediaMessagePayload::class.java)
                                    // View-once attachments are never backed up; other attachments
                                    // are included only when their kind is in the caller's media
                                    // set.
                                    if (!payload.viewOnce) payload.attachments.orEmpty().filter { it.kind in media }.forEach { attachment ->
                                    val sha256Hex = attachment.sha256Hex ?: ""
                                    // Only a 64-hex digest is accepted, so the name cannot form a
                                    // path outside the media folders.
                                    if (!sha256Hex.matches(Regex("[a-fA-F0-9]{64}"))) return@forEach
                                    // The encrypted offline copy is preferred; when it exists,
                                    // decrypted cache copies of the same hash are not added.
                                    val encrypted = File(File(context.noBackupFilesDir, "offline_media"), sha256Hex.lowercase())
                                    if (encrypted.isFile) {
                                        mediaFiles += encrypted; return@forEach
                                    }
                                    // Cache files named exactly the hash, or the hash plus an
                                    // extension, are collected.
                                    File(context.cacheDir, "decrypted_media").listFiles()?.filter { it.name == sha256Hex || it.name.startsWith("$sha256Hex.") }?.forEach(mediaFiles::add)
                                }
                                }
                            }
                            // The JsonWriter is flushed but not closed, because closing it would
                            // close the shared zip stream.
                            writer.endArray(); writer.flush(); zip.closeEntry()
                            // Marks the table as complete; for example, 3 of 10 tables gives 3 ×
                            // 85 / 10 = 25.
                            percent?.invoke((tableIndex * 85) / exportedTables.size)
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                var copiedMediaBytes = 0L
                // The floor of 1 keeps the media percent formula from dividing by zero when all
                // files are empty.
                val totalMediaBytes = if (percent != null) maxOf(mediaFiles.sumOf { it.length() }, 1L) else 1L
                mediaFiles.forEachIndexed { index, file ->
                    coroutineContext.ensureActive()
                    progress("Backing up media ${index + 1}/${mediaFiles.size}…")
                    // A pre-check on the file length. copyLimited below also enforces the
                    // remaining budget if the file grows while it is copied.
                    require(copiedMediaBytes + file.length() <= maxBytes) { "Selected media exceeds the 10 GB backup limit" }
                    // The entry prefix depends on the source folder: restore stages offline-media/
                    // entries as encrypted files and media/ entries as decrypted cache files.
                    zip.putNextEntry(ZipEntry((if (file.parentFile == File(context.noBackupFilesDir, "offline_media")) "offline-media" else "media") + "/" + file.name))
                    var lastMediaProgress = -1
                    // copyLimited returns the bytes actually copied, and that count becomes the
                    // running total for the next file's budget.
                    copiedMediaBytes += file.inputStream().use { input ->
                        copyLimited(input, zip, maxBytes - copiedMediaBytes, { copied ->
                            if (percent != null) {
                                val total = copiedMediaBytes + copied
                                // Example: halfway through 200 total media bytes gives 85 + 100 ×
                                // 14 / 200 = 92; the value is capped at 99, leaving 100 to the
                                // caller.
                                val current = (85 + (total * 14 / totalMediaBytes)).coerceAtMost(99).toInt()
                                if (current != lastMediaProgress) {
                                    percent(current); lastMediaProgress = current
                                }
                            }
                        }) { coroutineContext.ensureActive() }
                    }; zip.closeEntry()
                }
            } }
        } finally {
            // Also closes the destination when BackupCipher.encrypt fails before its own stream
            // takes ownership.
            password.fill('\u0000')
            output.close()
        }
    }
    /**
     * Ordinary restore. It rejects archives that carry migration credentials and returns the
     * number of rows newly inserted.
     */
    suspend fun restore(uri: Uri, password: CharArray, allowMigration: Boolean = false, progress: (String) -> Unit): Int =
        restoreArchive(uri = uri, staged = null, password = password, allowMigrationCredentials = allowMigration, expectedIdentity = null, onStage = progress).count

    /**
     * Migration import from an archive already copied to staged. The manifest identity must equal
     * identity, and the caller receives the hidden-chat settings.
     */
    internal suspend fun restoreMigration(
        uri: Uri,
        staged: File,
        password: CharArray,
        identity: MigrationIdentity,
        progress: (String) -> Unit,
    ): Map<String, HiddenChatProtection> =
        restoreArchive(uri, staged, password, true, identity, progress).hiddenChats

    /**
     * Restores chat history checked against a given identity instead of the stored preferences.
     * Key tables are not imported, and archives with a migration block are rejected.
     */
    internal suspend fun restoreRecoveredHistory(
        uri: Uri,
        password: CharArray,
        identity: MigrationIdentity,
        progress: (String) -> Unit,
    ): Int =
        restoreArchive(uri, null, password, false, identity, progress).count

    /**
     * Shared restore path. On any failure the transaction rolls back, moved media is deleted
     * unless the commit happened, and the temp copy and staging folder are removed.
     */
    private suspend fun restoreArchive(
        uri: Uri,
        staged: File?,
        password: CharArray,
        allowMigrationCredentials: Boolean,
        expectedIdentity: MigrationIdentity?,
        onStage: (String) -> Unit,
    ): RestoredArchive = withContext(Dispatchers.IO) {
        // Set only after the transaction ends successfully; the cleanup reads it to decide whether
        // moved media files are deleted.
        var committed = false
        val db = database()
        // A caller-supplied staged file is used as is and never deleted here; otherwise a temp
        // copy is made and deleted in finally.
        val archive = staged ?: File.createTempFile("restore_", ".ltbackup", context.cacheDir)
        // A random folder name keeps concurrent or leftover restores from sharing staged media.
        val stage = File(context.cacheDir, "restore_${UUID.randomUUID()}").apply { mkdirs() }
        // Records each media file moved into its final folder so the cleanup can undo the moves.
        val placed = mutableListOf<File>()
        try {
        try {
            onStage("Verifying backup…")
            // Identity imports move media before the commit, and other restores after it, as the
            // steps near the end show.
            val isIdentityImport = allowMigrationCredentials || expectedIdentity != null
            // The source is copied locally because it must be read twice, and the copy is capped
            // at maxBytes.
            if (staged == null) context.contentResolver.openInputStream(uri)!!.use { input ->
                archive.outputStream().use { copyLimited(input, it, maxBytes) { coroutineContext.ensureActive() } }
            }
            archive.inputStream().use { input ->
                BackupCipher.decrypt(input, password).use {
                    // Reads the whole archive once so a wrong password or damaged file fails before anything is changed.
                    copyLimited(it, object : OutputStream() {
                        override fun write(b: Int) = Unit
                        override fun write(b: ByteArray, off: Int, len: Int) = Unit
                    }, maxBytes) { coroutineContext.ensureActive() }
                }
            }
            val writable = db.openHelper.writableDatabase; val expected = tables + if (allowMigrationCredentials) cryptoTables else emptySet(); val columns = expected.associateWith { table -> writable.query("PRAGMA table_info(`$table`)").use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name"))) } } }
            var count = 0; var totalBytes = 0L; var hiddenChats = emptyMap<String, HiddenChatProtection>()
            // All deletes, inserts and the schema 23 status update run in this one transaction.
            writable.beginTransaction(); try {
                archive.inputStream().use { input -> BackupCipher.decrypt(input, password).use { encrypted -> ZipInputStream(BufferedInputStream(encrypted)).use { zip ->
                val first = checkNotNull(zip.nextEntry) { "Backup is empty" }; require(first.name == "manifest.json") { "Invalid backup manifest" }; val manifestBytes = readLimited(zip, 16 * 1024)
                val manifest = JsonParser.parseString(String(manifestBytes)).asJsonObject; val schema = manifest["schema"].asInt
                // Accepts the same schema, 23 on a version 24 database, or any schema from 23 up
                // to one below the current version on versions 25 to 27. For example, version 26
                // accepts schemas 23, 24, 25 and 26.
                val schemaCompatible = schema == writable.version || writable.version == 24 && schema == 23 || writable.version in 25..27 && schema in 23 until writable.version
                require(manifest["version"].asInt == 1 && schemaCompatible) { "This backup needs a compatible app database version" }
                // The pin must match exactly, while the public key comparison ignores hex letter
                // case.
                val recoveredIdentity = manifest["pin"].asString == (expectedIdentity?.pin ?: preferences.getPin()) &&
                    manifest["key"].asString.equals(expectedIdentity?.publicKey ?: preferences.getIdentityPublicKeyHex(), ignoreCase = true)
                require(recoveredIdentity) { "Recover the same LetsTalkh identity on this device before restoring its chats" }
                if (!allowMigrationCredentials) require(!manifest.has("migration")) { "Use Data Migration under Existing User to import this file" }
                if (allowMigrationCredentials) {
                    // Migration needs a migration block and an unregistered device.
                    require(manifest.has("migration") && !preferences.isRegistered()) { "Identity migration is only available before registration" }
                    // Guards against the archive differing from the identity the caller inspected
                    // before starting the import.
                    expectedIdentity?.let {
                        require(gson.fromJson(manifest["migration"], MigrationIdentity::class.java) == it) {
                            "The migration identity changed during import"
                        }
                    }
                    // The vault counts as empty when none of the expected tables has even one row.
                    val vaultEmpty = expected.none { writable.query("SELECT 1 FROM `$it` LIMIT 1").use(Cursor::moveToFirst) }
                    // A non-empty vault is still accepted when this same user id is recorded as
                    // the earlier migration import owner.
                    val registerableImport = expectedIdentity != null &&
                        preferences.backupValue("migration_import_owner") == expectedIdentity.userId
                    require(vaultEmpty || registerableImport) { "The destination vault must be empty" }
                    expectedIdentity?.let { preferences.saveBackupValue("migration_import_owner", it.userId) }
                    // Tables are cleared in reverse declaration order before any rows are
                    // inserted.
                    if (!vaultEmpty) expected.reversed().forEach { table ->
                        writable.execSQL("DELETE FROM `$table`")
                    }
                }
                // A repeated entry name aborts the whole restore.
                val entries = linkedSetOf<String>(); while (true) { val entry = zip.nextEntry ?: break; require(entries.add(entry.name)) { "Duplicate backup entry" }; when {
                    // This entry is read only during migration; in any other restore it falls
                    // through to the unknown-entry error.
                    entry.name == "hidden-chats.json" && allowMigrationCredentials -> hiddenChats = gson.fromJson(String(readLimited(zip, 1024 * 1024)), hiddenChatsType)
                    // The entry name must map exactly back to tables/<name>.json for one of the
                    // expected tables.
                    entry.name.startsWith("tables/") -> { val table = entry.name.removePrefix("tables/").removeSuffix(".json"); require(table in expected && entry.name == "tables/$table.json") { "Unknown backup table" }; onStage("Restoring ${table.replace('_', ' ')}…"); val reader = JsonReader(InputStreamReader(zip, Charsets.UTF_8)); reader.beginArray(); while (reader.hasNext()) { coroutineContext.ensureActive(); val row = JsonParser.parseReader(reader).asJsonObject
                        // Schema 23 rows lack both group receipt columns, so they default to 0.
                        if (schema == 23) {
                            if (table == "messages" && !row.has("groupReceiptSnapshot")) row.addProperty("groupReceiptSnapshot", 0)
                            if (table == "messages" && !row.has("groupReceiptVersion")) row.addProperty("groupReceiptVersion", 0)
                        }
                        // Calls from schemas before 25 default to read (1) and not a group call
                        // (0).
                        if (schema < 25 && writable.version >= 25 && table == "calls") {
                            if (!row.has("isRead")) row.addProperty("isRead", 1)
                            if (!row.has("isGroup")) row.addProperty("isGroup", 0)
                        }
                        // Export leaves report proofs out of messages, so they come back empty.
                        if (table == "messages" && !row.has("reportProof")) row.add("reportProof", JsonNull.INSTANCE)
                        // The size budget counts each row's JSON length, and count covers inserted
                        // rows only, so skipped or ignored rows do not raise it.
                        require(row.keySet() == columns[table]) { "Backup columns do not match this app" }; totalBytes += gson.toJson(row).length; require(totalBytes < maxBytes && count < 1_000_000) { "Backup is too large" }
                        // Repeats the export filter, so ghost, expiring, scheduled or disappearing
                        // messages are dropped even when a crafted archive includes them.
                        if (table == "messages" && (MessagePrivacy.isGhost(row["type"].asString) || !row["expiresAtTimestamp"].isJsonNull || !row["scheduledAt"].isJsonNull || !row["disappearAfterMs"].isJsonNull)) continue
                        // A blob value must be a {"blob"} object in a key table, and its decoded
                        // size must match the column: 32 bytes for keys, 64 bytes for signatures
                        // and signing private keys, and 2 bytes to 1 MiB for ratchet state.
                        val values = ContentValues(); row.entrySet().forEach { (name, value) -> when { value.isJsonNull -> values.putNull(name); value.isJsonObject -> { require(
                            table in cryptoTables && value.asJsonObject.keySet() == setOf("blob")
                        ) { "Unexpected binary history value" }; val decoded = Base64.getDecoder().decode(value.asJsonObject["blob"].asString); val allowed = when (table to name) {
                            "ratchet_sessions" to "ratchetState" -> decoded.size in 2..1024 * 1024
                            "ratchet_sessions" to "identityKeyPublic", "local_prekeys" to "publicKey", "local_prekeys" to "privateKey", "local_signed_prekey" to "publicKey", "local_signed_prekey" to "privateKey" -> decoded.size == 32
                            "group_sender_keys" to "chainKey", "group_sender_keys" to "signingPublicKey", "skipped_group_message_keys" to "messageKey" -> decoded.size == 32
                            "local_signed_prekey" to "signature", "group_sender_keys" to "signingPrivateKey" -> decoded.size == 64
                            else -> throw IllegalStateException("Unexpected migration key column")
                        }; require(allowed) { "Invalid migration key size" }; val stored = if (table in setOf("local_prekeys", "local_signed_prekey") && name == "privateKey") PrivateKeyVault.encrypt(requireNotNull(keyStore), decoded) else decoded; values.put(name, stored); if (stored !== decoded) decoded.fill(0) }
                        // Numbers are stored from their string form, booleans as 1 or 0, and
                        // anything else as a string.
                        value.asJsonPrimitive.isNumber -> values.put(name, value.asNumber.toString()); value.asJsonPrimitive.isBoolean -> values.put(name, if (value.asBoolean) 1 else 0); else -> values.put(name, value.asString)
                    } }
                    // With CONFLICT_IGNORE, rows whose keys already exist are kept, and only newly
                    // inserted rows are counted.
                    if (writable.insert(table, SQLiteDatabase.CONFLICT_IGNORE, values) != -1L) count++ }
                    reader.endArray() }
                    // Offline media is staged under stage/encrypted, and the length of the
                    // retained file is charged against the remaining byte budget.
                    entry.name.startsWith("offline-media/") -> {
                        val name = entry.name.removePrefix("offline-media/")
                        require(name.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid offline media name" }
                        totalBytes += OfflineMediaFiles(File(stage, "encrypted"))
                            .retain(name, zip, maxBytes - totalBytes).length()
                    }
                    entry.name.startsWith("media/") -> {
                        val name = entry.name.removePrefix("media/")
                        // The name is a 64-hex digest with an optional extension of 1 to 10
                        // letters or digits.
                        require(name.matches(Regex("[a-fA-F0-9]{64}(\\.[A-Za-z0-9]{1,10})?"))) { "Invalid backup media name" }
                        File(stage, name).outputStream().use { totalBytes += copyLimited(zip, it, maxBytes - totalBytes) { coroutineContext.ensureActive() } }
                    }
                    else -> error("Unknown backup entry")
                }; zip.closeEntry() }
                // Schema 23 backups carry no group receipt table; their sent group messages marked as
                // delivered or partially read fall back to SENT.
                val required = if (schema == 23) expected - "group_message_receipts" else expected
                // Every required table file must have appeared, even if its array was empty.
                require(entries.containsAll(required.map { "tables/$it.json" })) { "Backup is incomplete" }
                // The status update also applies to matching rows that were already on the device
                // before the restore.
                if (schema == 23) writable.execSQL(
                    "UPDATE messages SET status = 'SENT' WHERE isSentByMe = 1 AND groupReceiptSnapshot = 0 " +
                        "AND status IN ('DELIVERED', 'PARTIAL_READ') " +
                        "AND (peerId GLOB 'group_*' OR peerId IN (SELECT groupId FROM groups))"
                )
            } } }
            // For identity imports a failed media move throws before setTransactionSuccessful, so
            // the database changes roll back too.
            if (isIdentityImport) placeMedia(stage, placed)
            coroutineContext.ensureActive(); writable.setTransactionSuccessful() } finally { writable.endTransaction() }
            committed = true
            // Here media moves after the commit; committed is already true, so files moved before
            // a failure stay in place.
            if (!isIdentityImport) placeMedia(stage, placed)
            // The inserts bypass Room's DAOs, so observers are asked to recheck the changed
            // tables.
            db.invalidationTracker.refreshVersionsAsync()
            RestoredArchive(count, hiddenChats)
        } catch (e: AEADBadTagException) { throw IllegalArgumentException("Wrong backup password or damaged backup") } catch (error: IOException) { throw IllegalArgumentException("Could not read the backup. Check its password and file.", error) } } finally { password.fill('\u0000'); if (!committed) placed.forEach(File::delete); if (staged == null) archive.delete(); stage.deleteRecursively() }
    }

    /**
     * Moves staged decrypted files into the decrypted_media cache and staged encrypted files into
     * offline_media. A name that already exists at the target is skipped, and the staged copy is
     * discarded with the stage folder.
     */
    private fun placeMedia(stage: File, placed: MutableList<File>) {
        listOf(
            stage to File(context.cacheDir, "decrypted_media"),
            File(stage, "encrypted") to File(context.noBackupFilesDir, "offline_media"),
        ).forEach { (source, target) -> target.mkdirs(); source.listFiles()?.filter(File::isFile)?.forEach { entry ->
            val destination = File(target, entry.name)
            if (destination.exists()) return@forEach
            // A failed rename aborts the restore, and the files already placed are removed by the
            // caller's cleanup unless the commit happened.
            if (!entry.renameTo(destination)) error("Could not restore backup media")
            placed += destination
        } }
    }

    /**
     * Public form that always copies from the uri first.
     */
    suspend fun inspectMigration(uri: Uri, password: CharArray): MigrationIdentity =
        inspectMigration(uri, null, password)

    /**
     * Reads only the manifest and returns the migration identity once it is valid and matches the
     * manifest's own pin and key. It clears the password, so callers need a fresh array for the
     * later restore.
     */
    internal suspend fun inspectMigration(uri: Uri?, staged: File?, password: CharArray): MigrationIdentity = withContext(Dispatchers.IO) {
        val archive = staged ?: File.createTempFile("restore_", ".ltbackup", context.cacheDir)
        try {
            if (staged == null) context.contentResolver.openInputStream(requireNotNull(uri))!!.use { input ->
                archive.outputStream().use { copyLimited(input, it, maxBytes) { coroutineContext.ensureActive() } }
            }
            archive.inputStream().use { input -> BackupCipher.decrypt(input, password).use { encrypted -> ZipInputStream(encrypted.buffered()).use { zip ->
                val first = requireNotNull(zip.nextEntry) { "Backup is empty" }
                require(first.name == "manifest.json")
                val bytes = readLimited(zip, 16 * 1024)
                val manifest = JsonParser.parseString(String(bytes)).asJsonObject
                require(manifest["version"].asInt == 1 && manifest.has("migration")) { "This backup does not contain migration credentials" }
                val identity = gson.fromJson(manifest["migration"], MigrationIdentity::class.java)
                identity.validate()
                // Unlike restoreArchive, this key comparison is case-sensitive.
                require(identity.pin == manifest["pin"].asString && identity.publicKey == manifest["key"].asString) { "Migration backup is inconsistent" }
                identity
            } } }
        } catch (e: AEADBadTagException) { throw IllegalArgumentException("Wrong backup password or damaged backup") }
        catch (error: IOException) { throw IllegalArgumentException("Could not read the backup. Check its password and file.", error) }
        finally { password.fill('\u0000'); if (staged == null) archive.delete() }
    }

    /**
     * Checks for cancellation before each read and fails with IllegalArgumentException once the
     * running total passes limit. The check runs before the write, so output never receives more
     * than limit bytes. onChunk receives the cumulative count.
     */
    @Throws(IOException::class)
    private fun copyLimited(
        input: InputStream,
        output: OutputStream,
        limit: Long,
        onChunk: ((Long) -> Unit)? = null,
        checkCancellation: () -> Unit = {},
    ): Long {
        val buffer = ByteArray(65536); var total = 0L
        while (true) {
            checkCancellation()
            val read = input.read(buffer); if (read < 0) break
            total += read; require(total <= limit) { "Backup exceeds the supported size" }
            output.write(buffer, 0, read); onChunk?.invoke(total)
        }
        return total
    }

    /**
     * Buffers at most limit bytes in memory; larger input fails instead of being truncated.
     */
    @Throws(IOException::class)
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream(); copyLimited(input, output, limit.toLong()); return output.toByteArray()
    }

    /**
     * Restore result: rows inserted and any hidden-chat settings read from a migration archive.
     */
    private data class RestoredArchive(val count: Int, val hiddenChats: Map<String, HiddenChatProtection>)

    private companion object { const val hiddenChatsLimit = 1024 * 1024 }
}
