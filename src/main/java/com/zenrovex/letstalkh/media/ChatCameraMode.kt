/*
 * Two capture modes for the chat camera: a still photo or a video.
 */
package com.zenrovex.letstalkh.media

enum class ChatCameraMode { PHOTO, VIDEO }
