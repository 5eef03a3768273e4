/*
 * Wraps SQLCipher's open helper factory so each helper owns a private copy of the password. Before
 * the first open, the helper runs legacy key recovery, and on a key mismatch it runs a repair. The
 * password copy is wiped when the helper closes or when creation fails. Once a database has
 * opened, later opens go straight to the delegate.
 */
package com.zenrovex.letstalkh.data

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

class OwnedSqlCipherOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
	/**
	 * This private copy stays valid even if the caller clears its own array, and it is zeroed on
	 * close.
	 */
	private val ownedPassword = password.copyOf()
	private var helperCreated = false

	@Synchronized
	override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
		// A second helper would share a password that the first helper's close zeroes.
		check(!helperCreated) { "Each encrypted database helper requires its own password owner" }
		helperCreated = true
		val delegate = try {
			SupportOpenHelperFactory(ownedPassword).create(configuration)
		} catch (error: Throwable) {
			ownedPassword.fill(0)
			throw error
		}
		return object : SupportSQLiteOpenHelper {
			@Volatile private var opened = false

			override val databaseName: String? get() = delegate.databaseName

			override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
				delegate.setWriteAheadLoggingEnabled(enabled)
			}

			override val writableDatabase: SupportSQLiteDatabase get() = openDatabase(true)

			override val readableDatabase: SupportSQLiteDatabase get() = openDatabase(false)

			private fun openDatabase(writable: Boolean): SupportSQLiteDatabase {
				if (opened) return if (writable) delegate.writableDatabase else delegate.readableDatabase
				// The lock on the shared repair object serialises recovery and repair across
				// helpers. opened is checked again inside because another thread may have finished
				// the open first.
				return synchronized(LegacySqlCipherKeyRepair) {
					val file = configuration.name?.let { configuration.context.getDatabasePath(it) }
					if (!opened && file != null) {
						LegacySqlCipherKeyRepair.recoverInterrupted(file, ownedPassword)
					}
					try {
						if (writable) delegate.writableDatabase else delegate.readableDatabase
					} catch (error: SQLiteException) {
						// A key mismatch may be repairable; retry once after a successful repair.
						if (error.message?.contains("file is not a database") != true ||
							file == null ||
							!LegacySqlCipherKeyRepair.repair(file, ownedPassword)
						) throw error
						if (writable) delegate.writableDatabase else delegate.readableDatabase
					}.also { opened = true }
				}
			}

			override fun close() {
				try {
					delegate.close()
				} finally {
					ownedPassword.fill(0)
				}
			}
		}
	}
}
