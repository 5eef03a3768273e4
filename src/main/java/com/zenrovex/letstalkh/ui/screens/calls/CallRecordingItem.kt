/*
 * Pairs a recording file with ready-made name, size and date text; the extensions give its title
 * and a "date · size" detail line.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import java.io.File

data class CallRecordingItem(
    val file: File,
    val name: String,
    val sizeText: String,
    val dateText: String
)

val CallRecordingItem.displayTitle: String get() = name
val CallRecordingItem.displayDetail: String get() = "$dateText · $sizeText"
