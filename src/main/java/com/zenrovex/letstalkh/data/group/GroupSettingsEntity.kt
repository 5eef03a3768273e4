/*
 * Describes one group_settings row keyed by groupId; by default only sending messages is allowed,
 * and screenshotMode is "without_media".
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "group_settings")
data class GroupSettingsEntity(
    @PrimaryKey
    val groupId: String,
    val allowScreenshot: Boolean = false,
    val allowScreenshotVideoCall: Boolean = false,
    val allowRecordCall: Boolean = false,
    val allowSendMessages: Boolean = true,
    val allowEditGroupSettings: Boolean = false,
    val screenshotMode: String = "without_media"
)
