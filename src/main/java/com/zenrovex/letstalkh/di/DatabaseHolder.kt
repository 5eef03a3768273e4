package com.zenrovex.letstalkh.di

import android.content.Context
import com.zenrovex.letstalkh.crypto.db.PreKeyDao
import com.zenrovex.letstalkh.crypto.db.SessionDao
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyDao
import com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyDao
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptDao
import com.zenrovex.letstalkh.data.group.GroupSettingsDao
import com.zenrovex.letstalkh.data.status.StatusDao
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holder for database instance that can be initialized with session-specific password.
 * This allows Room database to be created after PIN verification.
 * Also holds the onDatabaseInitialized callback outside of the database instance.
 */
@Singleton
class DatabaseHolder @Inject constructor(
    @ApplicationContext private val context: Context
) {
    @Volatile
    private var database: LetsTalkhDatabase? = null

    /**
     * This is volatile so a callback set on one thread is seen by whichever thread calls
     * initialize().
     */
    @Volatile
    private var _onDatabaseInitialized: (() -> Unit)? = null

    /**
     * Callback to invoke when database is initialized.
     * Set this before database initialization.
     */
    var onDatabaseInitialized: (() -> Unit)?
        get() = _onDatabaseInitialized
        set(value) {
            // If the database is already open, the callback runs at once on the setter's thread.
            _onDatabaseInitialized = value
            // If database is already initialized, trigger callback immediately
            if (isInitialized() && value != null) {
                value.invoke()
            }
        }

    /**
     * Initializes database with session password.
     * Should be called after successful PIN verification.
     */
    fun initialize(dbPassword: ByteArray) {
        // The callback fires on every call, including repeat calls after the database is already
        // open.
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    // Only the first password is used. Later calls keep the existing instance and
                    // never check the password they pass.
                    database = LetsTalkhDatabase.getInstance(context, dbPassword)

                    // Trigger callback on first initialization
                    _onDatabaseInitialized?.invoke()
                }
            }
        } else {
            // Database already initialized, trigger callback
            _onDatabaseInitialized?.invoke()
        }
    }

    /**
     * Gets database instance.
     * Throws if database not initialized yet.
     */
    fun getDatabase(): LetsTalkhDatabase {
        // This throws both before initialize() and after destroy().
        return database ?: throw IllegalStateException(
            "Database not initialized. User must authenticate first."
        )
    }

    // DAO accessors
    fun messageDao(): MessageDao = getDatabase().messageDao()
    /**
     * Each DAO accessor goes through getDatabase(). Calling one before the PIN is verified throws
     * IllegalStateException.
     */
    fun sessionDao(): SessionDao = getDatabase().sessionDao()
    fun preKeyDao(): PreKeyDao = getDatabase().preKeyDao()
    fun contactDao(): ContactDao = getDatabase().contactDao()
    fun contactRequestDao(): ContactRequestDao = getDatabase().contactRequestDao()
    fun callDao(): CallDao = getDatabase().callDao()

    // Group DAO accessors
    fun groupDao(): GroupDao = getDatabase().groupDao()
    fun groupSettingsDao(): GroupSettingsDao = getDatabase().groupSettingsDao()
    fun groupSenderKeyDao(): GroupSenderKeyDao = getDatabase().groupSenderKeyDao()
    fun skippedGroupMessageKeyDao(): SkippedGroupMessageKeyDao =
        getDatabase().skippedGroupMessageKeyDao()
    fun groupMessageReadReceiptDao(): GroupMessageReadReceiptDao =
        getDatabase().groupMessageReadReceiptDao()

    // Status DAO accessor
    fun statusDao(): StatusDao = getDatabase().statusDao()

    // Broadcast DAO accessor
    fun broadcastDao(): BroadcastDao = getDatabase().broadcastDao()

    /**
     * Closes database connection.
     */
    fun destroy() {
        // The callback is left in place. A later initialize() opens a fresh instance and invokes
        // it again.
        database?.close()
        database = null
    }

    /**
     * Checks if database is initialized.
     */
    fun isInitialized(): Boolean = database != null
}
