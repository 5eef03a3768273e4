package com.zenrovex.letstalkh.data

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION", "LocalVariableName", "RemoveExplicitTypeArguments", "NoUnusedImports", "unused"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase = __db
  public override suspend fun storeGroupReactions(id: String, encoded: String) {
    val _stmtSql: String = "UPDATE messages SET peerReaction = ? WHERE messageId = ?"
    // The arguments mean a write, not read-only, run inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, encoded)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        // The statement is closed even when bind or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun removePendingIdentityShare(chatId: String, prefix: String) {
    val _stmtSql: String =
        "DELETE FROM messages WHERE peerId = ? AND type = 'EPHEMERAL_CONTROL' AND scheduledAt IS NOT NULL AND instr(content, ?) = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun retryBroadcastText(ids: List<String>, now: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET status = 'SCHEDULED', scheduledAt = ? WHERE messageId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Only this user's FAILED TEXT or LOCATION rows are requeued. Any other id in the list is
    // ignored.
    _stringBuilder.append(") AND isSentByMe = 1 AND type IN ('TEXT','LOCATION') AND status = 'FAILED'")
    val _stmtSql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        // now goes at 1 and the ids from 2 onward, matching the placeholder order in the text.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storeTranscript(
    messageId: String,
    expectedOriginal: String,
    transcript: String,
  ): Int {
    // A compare-and-set: the transcript is written only while content still equals
    // expectedOriginal and no translatedContent exists yet, so only the first transcript wins.
    // Returns 0 otherwise, or for disappearing, expiring, scheduled or deleted rows.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = ? WHERE messageId = ? AND content = ? AND type IN ('MEDIA','AUDIO') AND deletedAt IS NULL AND disappearAfterMs IS NULL AND expiresAtTimestamp IS NULL AND scheduledAt IS NULL AND translatedContent IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, transcript)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 3
        _stmt.bindText(_argIndex, expectedOriginal)
        _stmt.step()
        // This reads the change count of the statement just stepped, before the connection runs
        // anything else.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearVisibleThread(
    aliases: List<String>,
    now: Long,
    since: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // This soft-deletes by stamping deletedAt. Scheduled and EPHEMERAL_CONTROL rows stay, as do
    // rows older than since.
    _stringBuilder.append("UPDATE messages SET deletedAt = ? WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The text and the binds below must keep the same order: now, then the aliases, then since.
    _stringBuilder.append(") AND deletedAt IS NULL AND scheduledAt IS NULL AND type != 'EPHEMERAL_CONTROL' AND timestamp >= ")
    _stringBuilder.append("?")
    val _stmtSql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        for (_item: String in aliases) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The index is recomputed after the loop. With 3 aliases, now goes to 1, the aliases to 2
        // to 4, and since to 5.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, since)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyReaction(
    messageId: String,
    emoji: String?,
    timestamp: Long,
    local: Boolean,
    now: Long,
  ): Int {
    // Every ? is positional, so local and timestamp are each bound once per occurrence, at 1, 3,
    // 5, 7 and 11 and at 6, 8, 12 and 14. When local is true, only myReaction and myReactionAt
    // change, and only if the stored myReactionAt is older. Example: stored 90, timestamp 100
    // updates the row; timestamp 80 leaves it and returns 0. When local is false, the same applies
    // to the peer columns.
    val _stmtSql: String =
        "UPDATE messages SET myReaction = CASE WHEN ? THEN ? ELSE myReaction END, peerReaction = CASE WHEN ? THEN peerReaction ELSE ? END, myReactionAt = CASE WHEN ? THEN ? ELSE myReactionAt END, peerReactionAt = CASE WHEN ? THEN peerReactionAt ELSE ? END WHERE messageId = ? AND type IN ('TEXT','MEDIA','AUDIO') AND scheduledAt IS NULL AND deletedAt IS NULL AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > ?) AND ((? AND myReactionAt < ?) OR (NOT ? AND peerReactionAt < ?))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        // SQLite has no boolean type, so flags are bound as 1 or 0.
        val _tmp: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // A null emoji stores NULL, which clears the reaction on whichever side is written.
        if (emoji == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, emoji)
        }
        _argIndex = 3
        val _tmp_1: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 4
        if (emoji == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, emoji)
        }
        _argIndex = 5
        val _tmp_2: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 7
        val _tmp_3: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_3.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 9
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 10
        _stmt.bindLong(_argIndex, now)
        _argIndex = 11
        val _tmp_4: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_4.toLong())
        _argIndex = 12
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 13
        val _tmp_5: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_5.toLong())
        _argIndex = 14
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
        // Returns 0 when the message is missing, stale, expired, deleted, scheduled or of another
        // type.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePendingMediaContent(messageId: String, content: String): Int {
    // Returns 0 for deleted rows and for types other than MEDIA or GHOST_MEDIA.
    val _stmtSql: String =
        "UPDATE messages SET content = ? WHERE messageId = ? AND deletedAt IS NULL AND type IN ('MEDIA', 'GHOST_MEDIA')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storeTranslation(
    messageId: String,
    expectedOriginal: String,
    translation: String?,
  ) {
    // Guarded on content like storeTranscript, but it may overwrite an existing translation, and
    // it reports no row count.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = ? WHERE messageId = ? AND content = ? AND type = 'TEXT' AND deletedAt IS NULL AND disappearAfterMs IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        if (translation == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, translation)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 3
        _stmt.bindText(_argIndex, expectedOriginal)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAutoTranslations(
    chatId: String,
    safeSenderAlias: String,
  ) {
    // This matches either identifier for the chat, and only received TEXT rows that do not
    // disappear.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = NULL WHERE (peerId = ? OR peerId = ?) AND type = 'TEXT' AND isSentByMe = 0 AND disappearAfterMs IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, safeSenderAlias)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun eraseEphemeral(messageId: String) {
    // This matches on messageId alone, and also clears reply, forward, schedule and reportProof,
    // which claimGhost leaves in place.
    val _stmtSql: String =
        "UPDATE messages SET content = '', type = 'EPHEMERAL_REMOVED', status = 'READ', myReaction = NULL, peerReaction = NULL, isStarred = 0, translatedContent = NULL, generatedVoiceUri = NULL, replyToId = NULL, forwardedFrom = NULL, scheduledAt = NULL, reportProof = NULL WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun claimGhost(messageId: String): Int {
    // The type guard makes the claim single-use. After the first call the row is
    // EPHEMERAL_REMOVED, so later calls return 0.
    val _stmtSql: String =
        "UPDATE messages SET content = '', type = 'EPHEMERAL_REMOVED', status = 'READ', myReaction = NULL, peerReaction = NULL, isStarred = 0, translatedContent = NULL, generatedVoiceUri = NULL WHERE messageId = ? AND type IN ('GHOST_TEXT', 'GHOST_MEDIA')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rescheduleMessage(messageId: String, sendAt: Long): Int {
    // timestamp moves along with scheduledAt. Rows in PREPARING or PREPARATION_INTERRUPTED, or no
    // longer scheduled, are untouched and return 0.
    val _stmtSql: String =
        "UPDATE messages SET scheduledAt = ?, timestamp = ?, status = 'SCHEDULED' WHERE messageId = ? AND scheduledAt IS NOT NULL AND status NOT IN ('PREPARING', 'PREPARATION_INTERRUPTED')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sendAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sendAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prepareScheduledMedia(messageId: String, content: String): Int {
    // This turns a scheduled row into MEDIA. Rows with scheduledAt NULL return 0.
    val _stmtSql: String =
        "UPDATE messages SET content = ?, type = 'MEDIA', status = 'SCHEDULED' WHERE messageId = ? AND scheduledAt IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageStatus(messageId: String, newStatus: String) {
    val _stmtSql: String = "UPDATE messages SET status = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newStatus)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageContent(messageId: String, newContent: String) {
    val _stmtSql: String = "UPDATE messages SET content = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newContent)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyMessageEdit(
    messageId: String,
    content: String,
    editedAt: Long,
    fromMe: Boolean,
    now: Long,
    expectedType: String,
    reportProof: String?,
  ): Int {
    // editedAt is bound twice (2 and 7), so only a strictly newer edit replaces the content.
    // Translation and generated voice are cleared because they derive from the old content.
    val _stmtSql: String =
        "UPDATE messages SET content = ?, editedAt = ?, translatedContent = NULL, generatedVoiceUri = NULL, reportProof = ? WHERE messageId = ? AND isSentByMe = ? AND type = ? AND deletedAt IS NULL AND (editedAt IS NULL OR editedAt < ?) AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindLong(_argIndex, editedAt)
        _argIndex = 3
        if (reportProof == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reportProof)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 5
        // The sender side must match, so an edit cannot change a row sent by the other party.
        val _tmp: Int = if (fromMe) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, expectedType)
        _argIndex = 7
        _stmt.bindLong(_argIndex, editedAt)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
        // Returns 0 for a missing, deleted, expired, older-edited, wrong-type or wrong-sender row.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTranslatedContent(messageId: String,
      translatedContent: String) {
    val _stmtSql: String = "UPDATE messages SET translatedContent = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, translatedContent)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateGeneratedVoiceUri(messageId: String,
      generatedVoiceUri: String) {
    val _stmtSql: String = "UPDATE messages SET generatedVoiceUri = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generatedVoiceUri)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
