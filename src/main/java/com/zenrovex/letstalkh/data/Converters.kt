package com.zenrovex.letstalkh.data

import androidx.room.TypeConverter
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus

/**
 * The call log's enums are stored by name, which the literal matches in CallDao's queries and the
 * migrations' defaults (e.g. 'AUDIO_ONLY') rely on.
 */
class Converters {
    @TypeConverter
    fun fromCallDirection(value: CallDirection): String = value.name

    @TypeConverter
    fun toCallDirection(value: String): CallDirection = CallDirection.valueOf(value)

    @TypeConverter
    fun fromCallStatus(value: CallStatus): String = value.name

    @TypeConverter
    fun toCallStatus(value: String): CallStatus = CallStatus.valueOf(value)

    @TypeConverter
    fun fromCallMediaType(value: CallMediaType): String = value.name

    @TypeConverter
    fun toCallMediaType(value: String): CallMediaType = CallMediaType.valueOf(value)
}
