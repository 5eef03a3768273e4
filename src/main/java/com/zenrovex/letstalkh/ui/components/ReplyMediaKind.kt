/*
 * The media categories a reply preview can tag its quoted message with.
 */
package com.zenrovex.letstalkh.ui.components

enum class ReplyMediaKind {
    PHOTO,
    VIDEO,
    VOICE,
    FILE,
    LOCATION
}
