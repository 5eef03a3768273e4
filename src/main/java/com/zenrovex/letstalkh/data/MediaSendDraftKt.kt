/*
 * Declares the shared prefix constant and pins its Java facade class name to MediaSendDraftKt.
 */
@file:JvmName("MediaSendDraftKt")

package com.zenrovex.letstalkh.data

const val LOCAL_MEDIA_PREFIX = "LOCAL_MEDIA::"
