/*
 * Two checks on a MessageEntity's sender flag, deletion time, peer id and type string decide
 * whether a message may be unsent or have a deletion applied.
 */
package com.zenrovex.letstalkh.data

/**
 * Rules for unsending own messages and applying a peer's deletion.
 */
object MessageDeletion {
  fun canUnsend(message: MessageEntity): Boolean =
    message.isSentByMe &&
      message.deletedAt == null &&
      message.type !in setOf(
        "EPHEMERAL_REMOVED",
        "EPHEMERAL_CONTROL",
        "FADE_NOTICE",
        "STATUS_UPDATE"
      )

  /**
   * Only messages received under one of the given aliases qualify, and the STATUS_UPDATE and
   * EPHEMERAL_REMOVED types are not excluded here.
   */
  fun canApply(target: MessageEntity, aliases: Set<String>): Boolean =
    !target.isSentByMe &&
      target.peerId in aliases &&
      target.type !in setOf("EPHEMERAL_CONTROL", "FADE_NOTICE")
}
