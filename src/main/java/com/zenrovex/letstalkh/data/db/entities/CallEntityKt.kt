/*
 * Detects incoming calls marked MISSED that ended without ever connecting.
 */
@file:JvmName("CallEntityKt")

package com.zenrovex.letstalkh.data.db.entities

fun CallEntity.isMissedCall(): Boolean = direction == CallDirection.INCOMING &&
    status == CallStatus.MISSED && endedAt != null && connectedAt == null
