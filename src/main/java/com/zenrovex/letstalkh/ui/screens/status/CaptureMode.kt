/*
 * Lists the five kinds of content a status capture can produce.
 */
package com.zenrovex.letstalkh.ui.screens.status

enum class CaptureMode {
    PHOTO, VIDEO, GIF, TEXT, VOICE
}
