package com.zenrovex.letstalkh.data.status

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["ABSTRACT_SUPER_CALL_WITH_DEFAULTS", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class StatusDao_Impl(
  __db: RoomDatabase,
) : StatusDao {
  private val db: RoomDatabase

  private val insertAdapterOfStatusEntity: EntityInsertAdapter<StatusEntity>
  init {
    this.db = __db
    this.insertAdapterOfStatusEntity = object : EntityInsertAdapter<StatusEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `statuses` (`id`,`userId`,`userName`,`userAvatarUri`,`type`,`mediaUri`,`caption`,`text`,`backgroundColor`,`fontIndex`,`doodleOverlayUri`,`isHd`,`timestamp`,`seen`,`durationSeconds`,`engagementJson`,`engagementVersion`,`publicationJson`,`sharedWithJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StatusEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.userName)
        val _tmpuserAvatarUri: String? = entity.userAvatarUri
        if (_tmpuserAvatarUri == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpuserAvatarUri)
        }
        statement.bindText(5, entity.type)
        val _tmpmediaUri: String? = entity.mediaUri
        if (_tmpmediaUri == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpmediaUri)
        }
        val _tmpcaption: String? = entity.caption
        if (_tmpcaption == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpcaption)
        }
        val _tmptext: String? = entity.text
        if (_tmptext == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmptext)
        }
        statement.bindLong(9, entity.backgroundColor)
        statement.bindLong(10, entity.fontIndex.toLong())
        val _tmpdoodleOverlayUri: String? = entity.doodleOverlayUri
        if (_tmpdoodleOverlayUri == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpdoodleOverlayUri)
        }
        val _tmp: Int = if (entity.isHd) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.timestamp)
        val _tmp_1: Int = if (entity.seen) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindLong(15, entity.durationSeconds.toLong())
        statement.bindText(16, entity.engagementJson)
        statement.bindLong(17, entity.engagementVersion.toLong())
        val _tmppublicationJson: String? = entity.publicationJson
        if (_tmppublicationJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmppublicationJson)
        }
        statement.bindText(19, entity.sharedWithJson)
      }
    }
  }

  public override suspend fun insertStatus(status: StatusEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStatusEntity.insert(_connection, status)
  }

  public override suspend fun insertAll(statuses: List<StatusEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStatusEntity.insert(_connection, statuses)
  }

  public override fun getMyStatusesFlow(): Flow<List<StatusEntity>> {
    val _sql: String = "SELECT * FROM statuses WHERE userId = 'MY_STATUS' ORDER BY timestamp ASC, id ASC"
    return createFlow(db, false, arrayOf("statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _item = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMyStatuses(): List<StatusEntity> {
    val _sql: String = "SELECT * FROM statuses WHERE userId = 'MY_STATUS' ORDER BY timestamp ASC, id ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _item = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatestOwnTimestamp(latestAllowed: Long): Long? {
    val _sql: String = "SELECT MAX(timestamp) FROM statuses WHERE userId = 'MY_STATUS' AND timestamp <= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, latestAllowed)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getRecentStatusesFlow(): Flow<List<StatusEntity>> {
    val _sql: String = "SELECT * FROM statuses WHERE userId != 'MY_STATUS' ORDER BY timestamp DESC, id ASC"
    return createFlow(db, false, arrayOf("statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _item = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getStatusesForUser(userId: String): List<StatusEntity> {
    val _sql: String = "SELECT * FROM statuses WHERE userId = ? ORDER BY timestamp ASC, id ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _item = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getStatusById(statusId: String): StatusEntity? {
    val _sql: String = "SELECT * FROM statuses WHERE id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, statusId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: StatusEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _result = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeStatus(statusId: String): Flow<StatusEntity?> {
    val _sql: String = "SELECT * FROM statuses WHERE id = ? LIMIT 1"
    return createFlow(db, false, arrayOf("statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, statusId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: StatusEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _result = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingEncryptedMedia(cutoff: Long): List<StatusEntity> {
    val _sql: String = "SELECT * FROM statuses WHERE userId != 'MY_STATUS' AND timestamp > ? AND (mediaUri LIKE 'sealed-status:%' OR doodleOverlayUri LIKE 'sealed-status:%')"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserAvatarUri: Int = getColumnIndexOrThrow(_stmt, "userAvatarUri")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfFontIndex: Int = getColumnIndexOrThrow(_stmt, "fontIndex")
        val _columnIndexOfDoodleOverlayUri: Int = getColumnIndexOrThrow(_stmt, "doodleOverlayUri")
        val _columnIndexOfIsHd: Int = getColumnIndexOrThrow(_stmt, "isHd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfEngagementJson: Int = getColumnIndexOrThrow(_stmt, "engagementJson")
        val _columnIndexOfEngagementVersion: Int = getColumnIndexOrThrow(_stmt, "engagementVersion")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfSharedWithJson: Int = getColumnIndexOrThrow(_stmt, "sharedWithJson")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserAvatarUri: String?
          if (_stmt.isNull(_columnIndexOfUserAvatarUri)) {
            _tmpUserAvatarUri = null
          } else {
            _tmpUserAvatarUri = _stmt.getText(_columnIndexOfUserAvatarUri)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpMediaUri: String?
          if (_stmt.isNull(_columnIndexOfMediaUri)) {
            _tmpMediaUri = null
          } else {
            _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          }
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          val _tmpFontIndex: Int
          _tmpFontIndex = _stmt.getLong(_columnIndexOfFontIndex).toInt()
          val _tmpDoodleOverlayUri: String?
          if (_stmt.isNull(_columnIndexOfDoodleOverlayUri)) {
            _tmpDoodleOverlayUri = null
          } else {
            _tmpDoodleOverlayUri = _stmt.getText(_columnIndexOfDoodleOverlayUri)
          }
          val _tmpIsHd: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHd).toInt()
          _tmpIsHd = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp_1 != 0
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpEngagementJson: String
          _tmpEngagementJson = _stmt.getText(_columnIndexOfEngagementJson)
          val _tmpEngagementVersion: Int
          _tmpEngagementVersion = _stmt.getLong(_columnIndexOfEngagementVersion).toInt()
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpSharedWithJson: String
          _tmpSharedWithJson = _stmt.getText(_columnIndexOfSharedWithJson)
          _item = StatusEntity(_tmpId,_tmpUserId,_tmpUserName,_tmpUserAvatarUri,_tmpType,_tmpMediaUri,_tmpCaption,_tmpText,_tmpBackgroundColor,_tmpFontIndex,_tmpDoodleOverlayUri,_tmpIsHd,_tmpTimestamp,_tmpSeen,_tmpDurationSeconds,_tmpEngagementJson,_tmpEngagementVersion,_tmpPublicationJson,_tmpSharedWithJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getExpiredMediaPaths(threshold: Long): List<String> {
    val _sql: String = """
        |
        |        WITH expired(path) AS (
        |            SELECT mediaUri FROM statuses WHERE timestamp <= ?
        |            UNION
        |            SELECT doodleOverlayUri FROM statuses WHERE timestamp <= ?
        |        )
        |        SELECT path FROM expired
        |        WHERE path LIKE '/%'
        |            AND NOT EXISTS (
        |                SELECT 1 FROM statuses AS active
        |                WHERE active.timestamp > ?
        |                    AND (active.mediaUri IN (path, 'file://' || path)
        |                        OR active.doodleOverlayUri IN (path, 'file://' || path))
        |            )
        |    
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, threshold)
        _argIndex = 2
        _stmt.bindLong(_argIndex, threshold)
        _argIndex = 3
        _stmt.bindLong(_argIndex, threshold)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun savePublication(
    id: String,
    json: String,
    peers: String,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE statuses SET publicationJson = ?, sharedWithJson = ?, engagementVersion = 2 WHERE id = ? AND userId = 'MY_STATUS'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, json)
      _argIndex = 2
      _stmt.bindText(_argIndex, peers)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateEngagement(statusId: String, value: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE statuses SET engagementJson = ? WHERE id = ? AND userId = 'MY_STATUS'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, value)
      _argIndex = 2
      _stmt.bindText(_argIndex, statusId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun cacheMedia(
    statusId: String,
    owner: String,
    source: String,
    value: String,
  ): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE statuses SET mediaUri = ? WHERE id = ? AND userId = ? AND mediaUri = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, value)
      _argIndex = 2
      _stmt.bindText(_argIndex, statusId)
      _argIndex = 3
      _stmt.bindText(_argIndex, owner)
      _argIndex = 4
      _stmt.bindText(_argIndex, source)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun cacheOverlay(
    statusId: String,
    owner: String,
    source: String,
    value: String,
  ): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE statuses SET doodleOverlayUri = ? WHERE id = ? AND userId = ? AND doodleOverlayUri = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, value)
      _argIndex = 2
      _stmt.bindText(_argIndex, statusId)
      _argIndex = 3
      _stmt.bindText(_argIndex, owner)
      _argIndex = 4
      _stmt.bindText(_argIndex, source)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markAsSeen(id: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE statuses SET seen = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteStatus(id: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearMyStatuses(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE userId = 'MY_STATUS'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteExpiredStatuses(threshold: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE timestamp <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, threshold)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteDemoStatuses(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE id LIKE 'demo_%'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
