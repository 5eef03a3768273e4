/*
 * Pairs caption text with an integer index; equality compares both fields.
 */
package com.zenrovex.letstalkh.data

data class AttachmentCaption(val index: Int, val text: String)
